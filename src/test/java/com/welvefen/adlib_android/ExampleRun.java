/*
 * Starts the example activity against the local ad server, waits until its layout banner has an ad
 * and the impression popup is up, then prints both view trees depth-first with class, text, image
 * size and visibility. It checks nothing beyond Host.await's own assertion, and ends by taking the
 * activity through pause, stop and destroy.
 */
package com.welvefen.adlib_android;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvefen.example.ExampleActivity;
import com.welvefen.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Runs the example app against the ad server stand-in and prints what its views hold. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		Host.start();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Without this call the window is never reported visible under Robolectric.
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		WelvefenAdView banner = controller.get().findViewById(R.id.banner);
		Host.await(() -> banner.hasAd() && ImpressionAdView.adView.isShowing());
		System.out.println("Banner from res/layout/example.xml:");
		print(banner, "  ");
		System.out.println("Popup from ImpressionAdView.show:");
		print(ImpressionAdView.frame, "  ");
		controller.pause().stop().destroy();
	}

	private static void print(View v, String indent) {
		String line = indent + v.getClass().getSimpleName();
		if (v instanceof TextView) {
			line += " \"" + ((TextView) v).getText() + "\"";
		}
		if (v instanceof GifView) {
			// GifView keeps its decoder in a private field named decode, read here by reflection;
			// frame 0's size is printed as the size of every frame.
			GifDecoder decoder = ReflectionHelpers.getField(v, "decode");
			line += " animated GIF, " + decoder.getFrameCount() + " frames of "
					+ decoder.getFrame(0).getWidth() + "x" + decoder.getFrame(0).getHeight();
		} else if (v.getBackground() instanceof BitmapDrawable) {
			BitmapDrawable image = (BitmapDrawable) v.getBackground();
			line += " bitmap " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
		}
		// Any view not VISIBLE is marked hidden, whether it is INVISIBLE or GONE.
		System.out.println(line + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Each child is indented two more spaces than its parent.
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
