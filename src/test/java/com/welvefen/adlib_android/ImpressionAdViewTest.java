/*
 * Opens the impression popup through both forms of show and closes it by its button and by
 * ImpressionAdView.close. The popup, its frame and the close bitmap are static fields, so every
 * check reads ImpressionAdView.adView as it stands after the latest show.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.welvefen.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionAdViewTest {
	@Test
	public void showInBothFormsOpensThePopupAndCloseDismissesIt() throws Exception {
		Host.start();
		AdClient.setInTestMode(false);
		// The example calls the form that reads Welvefen_PID and Market_ID from the manifest.
		Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Host.await(() -> ImpressionAdView.adView.isShowing());
		// The popup frame's first child is the ad banner.
		assertTrue(ImpressionAdView.frame.getChildAt(0) instanceof AdBannerView);
		// The close button is looked up by its view id, 2.
		ImageButton close = ImpressionAdView.frame.findViewById(2);
		assertSame(ImpressionAdView.closebmp, close.getBackground());
		assertEquals(44, ((BitmapDrawable) close.getBackground()).getBitmap().getWidth()); // btn.png
		close.performClick();
		assertFalse(ImpressionAdView.adView.isShowing());

		// The explicit form is passed the publisher id directly and anchored on the activity's
		// decor view.
		ImpressionAdView.show(activity, WelvefenAdViewTest.PID, activity.getWindow().getDecorView(),
				0, 100, 48, 0, false, 0, 2);
		Host.await(() -> ImpressionAdView.adView.isShowing());
		// Showing again replaces the popup that is still up.
		ImpressionAdView shown = ImpressionAdView.adView;
		ImpressionAdView.show(activity, WelvefenAdViewTest.PID, activity.getWindow().getDecorView(),
				0, 100, 48, 0, false, 0, 2);
		// The earlier popup is dismissed as soon as show returns, before the new one is up, so the
		// await below waits for the replacement.
		assertFalse(shown.isShowing());
		Host.await(() -> ImpressionAdView.adView.isShowing());
		ImpressionAdView.close();
		assertFalse(ImpressionAdView.adView.isShowing());
	}
}
