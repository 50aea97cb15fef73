package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.InputStream;

/**
 * Shows a decoded GIF by redrawing every 400 ms. Each onDraw advances one frame.
 */
public final class GifView extends View implements Runnable {
    volatile Thread thread = null;//渲染线程
    private Paint paint = new Paint();//画笔
    volatile boolean bAnim = true;//线程标志
    private GifDecoder decode = new GifDecoder();//GIF解码器
    private Bitmap bitmap;//要绘制的Bitmap
    int index;//当前帧标志
    private int gifCount;//图像数

    public GifView(Context context, InputStream is) {
        super(context);
        decode.read(is);//解码GIF图像
        index = 0;
        gifCount = decode.getFrameCount();
        bitmap = decode.getFrame(index);//取得要显示的关键图像,生成实例
    }


    public void start() {
        // Stopping first keeps at most one render thread alive.
        stop();
        if (bitmap != null && gifCount > 0) {
            thread = new Thread(this);
            bAnim = true;
            thread.start();
        }
    }


    public void stop() {
        if (thread != null) {
            bAnim = false;
            thread.interrupt();
            thread = null;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Any redraw advances a frame, including ones not caused by the render thread.
            bitmap = decode.next();//取得下一帧
        }
    }


    public void run() {
        // A thread that start or stop has replaced ends, even if bAnim is set again.
        while (bAnim && thread == Thread.currentThread()) {
            try {
                postInvalidate();  //重绘图像
                // An interrupt during the sleep is caught, and the loop then exits on its check.
                Thread.sleep(400);//延时
            } catch (Exception e) {
            }
        }
    }

}
