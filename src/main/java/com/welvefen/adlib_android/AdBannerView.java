/*
 * Builds a clickable ad banner from a FetchedAd. At construction it loads the ad image over HTTP,
 * either directly or through a proxy chosen by AdClient.connectionState, and falls back to a
 * bundled logo asset; it then adds a GifView or ImageView, the ad text, a hidden spinner and a
 * branding label. onSizeChanged paints bitmap backgrounds for the normal, pressed and focused
 * states, which setPressed and onFocusChanged swap in. Touch, key and trackball input drive
 * setPressed and click; click pulses the image and runs the ad's click action after a delay, while
 * clickInProgress blocks repeat clicks.
 */
package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * An AdBannerView draws an ad from its AdContent provider.  It handles its
 * own events and animates when it is clicked.
 */
final class AdBannerView extends RelativeLayout implements
        Animation.AnimationListener, FetchedAd.NetworkListener {
    /**
     * Branding label text, drawn at the bottom right; init adds it only when the ad text is not
     * empty.
     */
    private static final String ADS_BY_WELVEFEN = "Ads by Adnova";

    private static final int NUM_MILLIS_IN_SECS = 1000;
    private static final int TIME_OUT = 5 * NUM_MILLIS_IN_SECS;

    private static final Typeface AD_FONT = Typeface.create(
            Typeface.SANS_SERIF, Typeface.BOLD);
    private static final float AD_FONT_SIZE = 16;
    private static final float AD_FONT_SIZE_SMALL = 14;
    public static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    /**
     * Stored with full alpha by setBackgroundColor. It feeds only the generated default and
     * focused bitmaps, so a change shows after the next onSizeChanged.
     */
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    /**
     * Stored with full alpha by setTextColor and restored to the text views when a press ends.
     */
    private int textColor = DEFAULT_TEXT_COLOR;

    private static final Typeface ADS_BY_WELVEFEN_FONT = Typeface.create(
            Typeface.SANS_SERIF, Typeface.NORMAL);
    private static final float ADS_BY_WELVEFEN_FONT_SIZE = 10;

    private static final int PADDING_DEFAULT = 6;

    private TextView adTextView;
    private TextView welvefenBrandingTextView;
    private GifView gifView = null;
    private ImageView imageView = null;

    private ProgressBar activityIndicator;
    private Drawable defaultBackground;
    private Drawable pressedBackground;
    private Drawable focusedBackground;
    private Drawable lastBackground;
    private int padding;

    /**
     * Source of the text and image URL, and the target of handleClick.
     */
    private FetchedAd adMeta;

    // controls for the focus ring
    private static final int FOCUS_COLOR = 0xFFEE7F27;
    private static final float FOCUS_WIDTH = 3;
    // controls for the highlight
    private static final int HIGHLIGHT_TEXT_COLOR = Color.BLACK;
    private static final int HIGHLIGHT_BACKGROUND_COLOR = 0xFFEE7F27;
    private static final int HIGHLIGHT_COLOR = 0xFFFFB400;
    // controls for the click animation
    private static final float PULSE_ANIMATION_DURATION = 0.5f;
    /**
     * The grow phase as a fraction of the pulse: 0.2 s of 0.5 s gives 0.4.
     */
    private static final float PULSE_GROW_KEY_TIME = 0.2f / PULSE_ANIMATION_DURATION;
    private static final float PULSE_GROWN_SCALE = 1.2f;
    private static final float PULSE_INITIAL_SCALE = 1.f;
    /**
     * Shrinks the image to 0.001 of its size, which is nearly invisible, at the end of the pulse.
     */
    private static final float PULSE_SHRUNKEN_SCALE = 1.f / 1000;
    private static final int GRADIENT_BACKGROUND_COLOR = Color.WHITE;
    private static final float FOCUS_CORNER_ROUNDING = 3;
    /**
     * The gradient covers the top 7/16 of the height, and plain colour fills the rest.
     */
    private static final double GRADIENT_STOP = 7.0d / 16;
    /**
     * 0x7F is about half opacity, so the fill colour shows through at the top of the gradient.
     */
    private static final int GRADIENT_TOP_ALPHA = 0x7F;

    /** This is set to true when a click triggers an ad load. */
    private boolean clickInProgress;

    /**
     * isPopWindow must be set before init, because init reads it for margins and for the branding
     * colour.
     */
    public AdBannerView(FetchedAd adMeta, Context context,
                        boolean isPopWindow, int mWidth, int mHeight) {
        super(context);
        this.isPopWindow = isPopWindow;
        init(adMeta, context, mWidth, mHeight);
    }

    /**
     * Frees the state bitmaps and detaches the image views' backgrounds. After this the banner has
     * no state backgrounds until onSizeChanged builds new ones.
     */
    public void recycleAll() {
        recycleBG();
        if (gifView != null) {
            if (gifView.getBackground() != null) {
                gifView.getBackground().setCallback(null);
                gifView.setBackgroundDrawable(null);
            }
        }
        if (imageView != null) {
            if (imageView.getBackground() != null) {
                imageView.getBackground().setCallback(null);
                imageView.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Recycles the bitmaps behind the state drawables and clears the fields, so that no recycled
     * bitmap is drawn again. The casts hold for drawables made by generateBackgroundDrawable.
     */
    private void recycleBG() {
        if (defaultBackground != null)
            ((BitmapDrawable) defaultBackground).getBitmap().recycle();
        if (focusedBackground != null)
            ((BitmapDrawable) focusedBackground).getBitmap().recycle();
        if (pressedBackground != null)
            ((BitmapDrawable) pressedBackground).getBitmap().recycle();
        defaultBackground = null;
        pressedBackground = null;
        focusedBackground = null;

        if (lastBackground != null)
            ((BitmapDrawable) lastBackground).getBitmap().recycle();
        lastBackground = null;
    }

    /**
     * GifView.start stops any running frame thread first, so repeated calls keep only one thread.
     */
    public void startGIFShow() {
        if (gifView != null) {
            gifView.start();
        }
    }

    /**
     * Clearing gifView means later start calls do nothing. A click then skips the pulse unless an
     * ImageView exists.
     */
    public void stopGIFShow() {
        if (gifView != null) {
            gifView.stop();
            if (gifView.getBackground() != null) {
                gifView.getBackground().setCallback(null);
                gifView.setBackgroundDrawable(null);
            }
            gifView = null;
        }
    }

    /**
     * In pop-window mode the margins are tighter, no background bitmaps are generated, and the
     * branding keeps ImpressionAdView's text colour.
     */
    private boolean isPopWindow;

    /**
     * Performs bulk initialization.
     */
    private void init(FetchedAd content, Context context, int mWidth, int mHeight) {
        // Registering this view as the network listener lets the ad's network callbacks show and
        // hide the spinner.
        this.adMeta = content;
        content.setNetworkListener(this);
        defaultBackground = null;
        pressedBackground = null;
        focusedBackground = null;
        activityIndicator = null;
        clickInProgress = false;
        // Opened by one branch below and closed in the finally block, whatever happens.
        InputStream iis = null;
        if (content != null) {
            setFocusable(true);
            setClickable(true);
            RelativeLayout.LayoutParams gparams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Text length drives the layout. With 0 the image gets no margins and the branding is
            // left out; with 16 or more the text uses the 14 sp font and is cut with an ellipsis.
            int len = content.getText().length();
            try {
                String imgURL = content.getImgURL();

                if (imgURL != null) {
                    try {
                        URL temp = new URL(imgURL);
                        // If no known connection state matches, iis stays null and no image view
                        // is added.
                        if (AdClient.connectionState == AdClient.stateDirect) {
                            HttpURLConnection conn = (HttpURLConnection) temp
                                    .openConnection();
                            conn.setDoInput(true);
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.connect();
                            iis = conn.getInputStream();
                        } else if (AdClient.connectionState == AdClient.stateInternal
                                || AdClient.connectionState == AdClient.stateInternalAlt) {
                            // All proxied branches use plain HTTP on port 80 with the same 5 s
                            // timeouts as the direct branch.
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                                    "10.0.0.172", 80));
                            HttpURLConnection conn = (HttpURLConnection) temp
                                    .openConnection(proxy);
                            conn.setDoInput(true);
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.connect();
                            iis = conn.getInputStream();

                        } else if (AdClient.connectionState == AdClient.stateProxy) {
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                                    "10.0.0.200", 80));
                            HttpURLConnection conn = (HttpURLConnection) temp
                                    .openConnection(proxy);
                            conn.setDoInput(true);
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.connect();
                            iis = conn.getInputStream();
                        }
                    } catch (Exception e) {
                        // fall back to the bundled logo
                        iis = getContext().getAssets().open("logo.png");
                    }
                    // If the logo asset also cannot be opened, that exception reaches the outer
                    // catch, and the banner shows text only.
                    if (iis != null) {
                        gparams.addRule(ALIGN_PARENT_LEFT);
                        if (len <= 0)
                            gparams.setMargins(0, 0, 0, 0);
                        else if (isPopWindow)
                            gparams.setMargins(1, 1, 0, 2);
                        else
                            gparams.setMargins(4, 4, 0, 4);

                        // The substring test matches ".gif" anywhere in the URL, but only in
                        // all-lowercase or all-uppercase.
                        if (imgURL.contains(".gif") || imgURL.contains(".GIF")) {
                            // GifView decodes the whole stream in its constructor, and
                            // decodeStream also reads it fully, so closing the stream in the
                            // finally block is safe.
                            gifView = new GifView(context, iis);
                            gifView.setLayoutParams(gparams);
                            addView(gifView);
                        } else {
                            imageView = new ImageView(context);
                            imageView.setLayoutParams(gparams);
                            imageView.setBackgroundDrawable(new BitmapDrawable(
                                    BitmapFactory.decodeStream(iis)));
                            addView(imageView);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (iis != null)
                        iis.close();
                } catch (IOException e) {
                }
            }
            // The text starts 45 px from the left, beside the image, and is mWidth - 50 wide:
            // mWidth 320 gives 270.
            if (len > 15) {
                adTextView = new TextView(context);
                adTextView.setText(content.getText());
                adTextView.setTypeface(AD_FONT);
                adTextView.setTextColor(textColor);
                adTextView.setTextSize(AD_FONT_SIZE_SMALL);
                adTextView.setEllipsize(TextUtils.TruncateAt.END);
                adTextView.setSingleLine(true);
                RelativeLayout.LayoutParams adTVP = new RelativeLayout.LayoutParams(
                        mWidth - 50, LayoutParams.WRAP_CONTENT);

                if (isPopWindow)
                    adTVP.setMargins(45, 2, 6, 6);
                else
                    adTVP.setMargins(45, 6, 0, 0);

                adTextView.setLayoutParams(adTVP);
                addView(adTextView);
            } else {
                adTextView = new TextView(context);
                adTextView.setText(content.getText());
                adTextView.setTypeface(AD_FONT);
                adTextView.setTextColor(textColor);
                adTextView.setTextSize(AD_FONT_SIZE);
                adTextView.setSingleLine(true);
                RelativeLayout.LayoutParams adTVP = new RelativeLayout.LayoutParams(
                        mWidth - 50, LayoutParams.WRAP_CONTENT);
                if (isPopWindow)
                    adTVP.setMargins(45, 2, 0, 0);
                else
                    adTVP.setMargins(45, 6, 0, 0);
                adTextView.setLayoutParams(adTVP);
                addView(adTextView);
            }

            // A 48x48 spinner, hidden at first and shown by onNetworkActivityStart during ad
            // network activity.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(48,
                    48);
            params.setMargins(padding, padding, 0, padding);
            activityIndicator = new ProgressBar(context);
            activityIndicator.setIndeterminate(true);
            activityIndicator.setLayoutParams(params);
            activityIndicator.setVisibility(View.INVISIBLE);
            addView(activityIndicator);

            welvefenBrandingTextView = new TextView(context);
            welvefenBrandingTextView.setTypeface(ADS_BY_WELVEFEN_FONT);
            if (isPopWindow)
                welvefenBrandingTextView.setTextColor(ImpressionAdView.getTextColor());
            else
                welvefenBrandingTextView.setTextColor(textColor);
            welvefenBrandingTextView.setTextSize(ADS_BY_WELVEFEN_FONT_SIZE);
            welvefenBrandingTextView.setText(ADS_BY_WELVEFEN);

            RelativeLayout.LayoutParams bTVP = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // The top margin pushes the label to the bottom edge: mHeight 48 gives 30 in a normal
            // banner and 24 in a pop window.
            if (isPopWindow)
                bTVP.setMargins(0, mHeight - 24, 6, 6);
            else
                bTVP.setMargins(0, mHeight - 18, 6, 6);
            bTVP.addRule(ALIGN_PARENT_RIGHT);
            welvefenBrandingTextView.setLayoutParams(bTVP);
            if (len > 0)
                addView(welvefenBrandingTextView);
        }
        // Applies the default colours through the setters, which force full alpha and update both
        // text views.
        int backgroundColor = DEFAULT_BACKGROUND_COLOR;
        int textColor = DEFAULT_TEXT_COLOR;
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);
    }

    /**
     * Forces alpha to opaque: 0x336699 becomes 0xFF336699. This needs the text views that init
     * creates before calling it.
     */
    public void setTextColor(int textColor) {
        this.textColor = 0xFF000000 | textColor;
        adTextView.setTextColor(this.textColor);
        if (!isPopWindow) {
            welvefenBrandingTextView.setTextColor(this.textColor);
        }
        postInvalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Stores the color used for the generated backgrounds.
     */
    @Override
    public void setBackgroundColor(int newColor) {
        // Only records the colour and does not call the superclass, so the view's drawn background
        // changes only when onSizeChanged regenerates the bitmaps.
        this.backgroundColor = 0xFF000000 | newColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Gets the Ad this view is encapsulating.
     */
    protected FetchedAd getAd() {
        return adMeta;
    }

    /**
     * Called when the view's size changes; hides the branding when the ad
     * text does not fit and redraws the backgrounds for the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: if the text measures 300 px and w - 2 * padding is 280, the branding becomes
        // GONE.
        super.onSizeChanged(w, h, oldw, oldh);
        // 0 equals View.VISIBLE. The width check starts from VISIBLE on every size, so a wider
        // size shows the branding again. In a pop window its visibility is never changed here.
        int visibility = 0;
        if (visibility == View.VISIBLE) {
            Typeface tf = adTextView.getTypeface();
            String text = adMeta.getText();
            if (text != null) {
                Paint paint = new Paint();
                paint.setTypeface(tf);
                float textSize = adTextView.getTextSize();
                paint.setTextSize(textSize);
                float textWidth = paint.measureText(text);
                float availableWidth = w - padding * 2;
                if (textWidth > availableWidth) {
                    visibility = View.GONE;
                }
            }
        }

        if (!isPopWindow)
            welvefenBrandingTextView.setVisibility(visibility);

        // Prepare the background drawables matching the viewport size
        if (w != 0 && h != 0) {
            if (!isPopWindow) {
                Rect rect = new Rect(0, 0, w, h);
                // Frees the bitmaps sized for the old dimensions before making new ones.
                recycleBG();
                // The default look is a white fill under a gradient of the background colour; the
                // pressed look uses the highlight colours.
                defaultBackground = generateBackgroundDrawable(rect,
                        GRADIENT_BACKGROUND_COLOR, backgroundColor);
                pressedBackground = generateBackgroundDrawable(rect,
                        HIGHLIGHT_BACKGROUND_COLOR, HIGHLIGHT_COLOR);
                focusedBackground = generateBackgroundDrawable(rect,
                        GRADIENT_BACKGROUND_COLOR, backgroundColor, true);
                // This replaces any focused background until the next focus change.
                setBackgroundDrawable(defaultBackground);
            }
        }
    }

    /**
     * Draws the background to the given canvas: a solid fill, a gradient of
     * the given color over the upper part and the plain color below it.
     *
     * @param canvas          Canvas to draw on.
     * @param rect            Rectangle to draw in.
     * @param backgroundColor Color of the solid fill.
     * @param color           Color of the gradient and of the lower part.
     */
    private static void drawBackground(Canvas canvas, Rect rect,
                                       int backgroundColor, int color) {

        // draw the solid background
        Paint paint = new Paint();
        // Fills the whole rectangle first, so the half-transparent top of the gradient blends with
        // this colour.
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        canvas.drawRect(rect, paint);

        // draw the gradient over the upper part

        int topColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(color),
                Color.green(color), Color.blue(color));
        int[] gradientColors = {topColor, color};

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradientColors);

        // Example: a height of 48 with top 0 gives y = (int) (48 * 0.4375) = 21.
        int y = (int) (rect.height() * GRADIENT_STOP) + rect.top;
        gradient.setBounds(rect.left, rect.top, rect.right, y);

        gradient.draw(canvas);

        Rect underRect = new Rect(rect.left, y, rect.right, rect.bottom);
        Paint underPaint = new Paint();
        underPaint.setColor(color);
        canvas.drawRect(underRect, underPaint);
    }

    /**
     * Creates a Drawable background of the rectangle's size, in the given style.
     *
     * @param rect            Rectangle to draw in.
     * @param backgroundColor Color of the solid fill.
     * @param color           Color of the gradient and of the lower part.
     */
    private Drawable generateBackgroundDrawable(Rect rect,
                                                int backgroundColor, int color) {

        return generateBackgroundDrawable(rect, backgroundColor, color, false);
    }

    /**
     * Creates a Drawable background of the rectangle's size, in the given style.
     *
     * @param rect            Rectangle to draw in.
     * @param backgroundColor Color of the solid fill.
     * @param color           Color of the gradient and of the lower part.
     * @param addFocusRing    the drawable should have a focus ring.
     */
    private Drawable generateBackgroundDrawable(Rect rect,
                                                int backgroundColor, int color, boolean addFocusRing) {
        // Callers pass only non-zero sizes, because createBitmap rejects zero width or height.
        Bitmap result = Bitmap.createBitmap(rect.width(), rect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        if (!isPopWindow)
            drawBackground(canvas, rect, backgroundColor, color);

        if (addFocusRing) {
            drawFocusRing(canvas, rect);
        }

        BitmapDrawable drawable = new BitmapDrawable(result);
        return drawable;
    }

    @Override
    public void onNetworkActivityEnd() {
        // post runs the Runnable on the UI thread; the Thread object only serves as that Runnable.
        // The steps share one try block, so a step that throws skips the steps after it.
        post(new Thread() {
            @Override
            public void run() {
                try {
                    activityIndicator.setVisibility(View.INVISIBLE);
                    gifView.setVisibility(View.VISIBLE);
                    clickInProgress = false;
                } catch (Exception e) {
                }
            }

            ;
        });
    }

    @Override
    public void onNetworkActivityStart() {
        post(new Thread() {
            @Override
            public void run() {
                try {
                    activityIndicator.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }

            ;
        });

    }

    /**
     * The 3 px stroke is centred on the rectangle's edge, so half of it falls outside the bitmap
     * and is clipped.
     */
    private static void drawFocusRing(Canvas canvas, Rect p) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(FOCUS_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FOCUS_WIDTH);
        paint.setPathEffect(new CornerPathEffect(FOCUS_CORNER_ROUNDING));

        Path path = new Path();
        RectF rect = new RectF(p);
        path.addRoundRect(rect, FOCUS_CORNER_ROUNDING, FOCUS_CORNER_ROUNDING,
                Path.Direction.CW);

        canvas.drawPath(path, paint);
    }

    /**
     * Enter and DPAD center press the ad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter or DPAD center presses on key down; the click happens on key up.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            this.setPressed(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // click needs the pressed state, so it must run before the pressed state is cleared
            // below.
            this.click();
        }

        this.setPressed(false);

        return super.onKeyUp(keyCode, event);
    }

    /**
     * This allows us to detect click events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A move outside the view drops the pressed state, so lifting the finger outside does not
        // click.
        int action = event.getAction();
        // see if the user lifted on this ad
        if (action == MotionEvent.ACTION_DOWN) {
            this.setPressed(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
            // The event's coordinates are the view's own, so the bounds start at 0, 0.
            int left = 0;
            int top = 0;
            int right = this.getWidth();
            int bottom = this.getHeight();

            if (x < left || x > right || y < top || y > bottom) {
                this.setPressed(false);
            } else {
                this.setPressed(true);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (this.isPressed()) {
                click();
            }

            this.setPressed(false);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            this.setPressed(false);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * This allows us to detect trackball click events.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // see if the user lifted on this ad
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A trackball release clicks only when the view has focus and the press is still
            // active.
            if (hasFocus()) {
                click();
            }

            this.setPressed(false);
        }

        return super.onTrackballEvent(event);
    }

    /**
     * When focus changes, the background image needs to change to indicate
     * that the user has focus.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!isPopWindow) {
            if (gainFocus) {
                // Before the first onSizeChanged these fields are null, which leaves the view with
                // no background.
                this.setBackgroundDrawable(focusedBackground);
            } else {
                this.setBackgroundDrawable(defaultBackground);
            }
        }
    }

    /**
     * When pressed, the ad flashes a different background and font color, to
     * indicate clickability.
     */
    @Override
    public void setPressed(boolean isPressed) {
        // ensure that nothing happens if the user has clicked but the ad is
        // preparing for an animation
        if (isPressed && this.clickInProgress) {
            return;
        }

        // ensure only to do work if it's a state change
        if (this.isPressed() == isPressed) {
            // Repeat calls with the same state return here, so lastBackground is never overwritten
            // with the pressed background.
            return;
        }

        int textColor = this.textColor;

        // background
        Drawable defaultBackground = this.defaultBackground;
        Drawable newBackground;

        // figure out what the state change will look like
        if (isPressed) {
            // Remembers the focused or default background so that releasing restores the same one.
            lastBackground = this.getBackground();
            newBackground = pressedBackground;
            textColor = HIGHLIGHT_TEXT_COLOR;
        } else {
            newBackground = lastBackground;
        }

        // change the background
        this.setBackgroundDrawable(newBackground);

        // change the text colors
        if (adTextView != null) {
            adTextView.setTextColor(textColor);
        }

        if (welvefenBrandingTextView != null) {
            // A pop window's branding goes back to ImpressionAdView's colour on release.
            welvefenBrandingTextView.setTextColor(isPopWindow && !isPressed ? ImpressionAdView.getTextColor() : textColor);
        }

        // The superclass state is updated last, so the isPressed() test above still sees the old
        // state.
        super.setPressed(isPressed);

        invalidate();
    }

    /**
     * Called when the user clicks the ad; the image pulses and the ad's
     * click action runs.
     */
    private void click() {
        // An ad with no content, or a press already cancelled by moving away, does nothing.
        if (adMeta == null || !isPressed()) {
            return;
        }

        // Unpressing first restores the normal colours before the animation starts.
        this.setPressed(false);

        // ensure that the user is not currently in the middle of switching to
        // the ad
        if (clickInProgress) {
            return;
        } else {
            clickInProgress = true;
        }

        // Without an image there is nothing to pulse, so the click action runs at once.
        if (gifView == null && imageView == null) {
            adMeta.handleClick();
            clickInProgress = false;
            return;
        }

        // Timeline: growth from 1.0 to 1.2 over 0 to 200 ms, then shrinking to 0.001 over 200 to
        // 499 ms. The click action runs at 0.5 * 1000 = 500 ms, just after the pulse ends.
        long animationDelay = 200;

        float pivotX = 20;
        float pivotY = 20;
        AnimationSet set = new AnimationSet(true);
        // init creates at most one of the two image views, so the pivot is the centre of whichever
        // exists.
        if (gifView != null) {
            pivotX = gifView.getWidth() / 2.0f;
            pivotY = gifView.getHeight() / 2.0f;
            // Stopping the frame thread keeps the GIF on one frame during the pulse.
            gifView.stop();
        }
        if (imageView != null) {
            pivotX = imageView.getWidth() / 2.0f;
            pivotY = imageView.getHeight() / 2.0f;
        }

        // grow the image, then shrink it almost to nothing
        ScaleAnimation sizeUp = new ScaleAnimation(PULSE_INITIAL_SCALE,
                PULSE_GROWN_SCALE, PULSE_INITIAL_SCALE, PULSE_GROWN_SCALE,
                pivotX, pivotY);
        sizeUp.setDuration(animationDelay);
        set.addAnimation(sizeUp);
        ScaleAnimation sizeDown = new ScaleAnimation(PULSE_GROWN_SCALE,
                PULSE_SHRUNKEN_SCALE, PULSE_GROWN_SCALE, PULSE_SHRUNKEN_SCALE,
                pivotX, pivotY);
        sizeDown.setDuration(299);
        sizeDown.setStartOffset(animationDelay);
        sizeDown.setAnimationListener(this);

        set.addAnimation(sizeDown);
        // postDelayed runs on the UI thread, and clearing clickInProgress there allows presses
        // again.
        this.postDelayed(new Thread() {
            public void run() {
                // Launch the ad
                adMeta.handleClick();
                clickInProgress = false;
            }
        }, (long) (PULSE_ANIMATION_DURATION * NUM_MILLIS_IN_SECS));

        if (gifView != null)
            gifView.startAnimation(set);
        if (imageView != null)
            imageView.startAnimation(set);
    }

    /**
     * These callbacks are required by AnimationListener and do nothing here.
     */
    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

}
