/*
 * Checks WelvefenAdView two ways: inflated from the example layout, where its refresh timer
 * fetches the first ad and a manual request swaps in the next with a Rotate3dAnimation, and built
 * in code, where an overlapping request is dropped and out-of-range intervals are refused. checkAd
 * reads one AdBannerView's children to confirm its text, colour and image against what the server
 * builds.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvefen.example.ExampleActivity;
import com.welvefen.example.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelvefenAdViewTest {
	/**
	 * 32 lowercase hex characters, which pass the server's publisher check; AdClientTest and
	 * ImpressionAdViewTest reuse it.
	 */
	static final String PID = "0123456789abcdef0123456789abcdef";

	@Test
	public void bannerFromLayoutShowsAdsAndSwapsTheNextInWithRotation() throws Exception {
		Host.start();
		AdClient.setInTestMode(false);
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// The system reports the window shown; Robolectric's window manager does not.
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		WelvefenAdView banner = controller.get().findViewById(R.id.banner);
		Host.await(banner::hasAd); // the refresh timer's first request
		View first = banner.getChildAt(0);
		// Kept to compare with the kind of image in the next ad.
		String firstImage = checkAd((AdBannerView) first);

		banner.requestFreshAd(320, 48);
		// Waiting for a single child that differs from the first shows the old banner was removed,
		// not kept beside the new one.
		Host.await(() -> banner.getChildCount() == 1 && banner.getChildAt(0) != first);
		assertTrue(banner.getAnimation() instanceof Rotate3dAnimation);
		// the server alternates PNG and GIF campaigns
		assertNotEquals(firstImage, checkAd((AdBannerView) banner.getChildAt(0)));
		controller.pause().stop().destroy();
	}

	/** Checks the ad's text and colour from the layout, and returns which image it shows. */
	private static String checkAd(AdBannerView ad) {
		String image = null;
		TextView text = null;
		for (int i = 0; i < ad.getChildCount(); i++) {
			View v = ad.getChildAt(i);
			if (v instanceof GifView) {
				GifDecoder decoder = ReflectionHelpers.getField(v, "decode");
				Set<Integer> colours = new HashSet<Integer>();
				for (int f = 0; f < decoder.getFrameCount(); f++) {
					// (19,19) lies inside the server's 38x38 square, and its GIF rotates the three
					// colours through three frames, so one pixel per frame collects all three.
					colours.add(decoder.getFrame(f).getPixel(19, 19));
				}
				assertEquals(Set.of(0xFFFF0000, 0xFF00FF00, 0xFF0000FF), colours);
				assertNotNull(((GifView) v).thread);
				image = "gif";
			} else if (v instanceof ImageView) {
				// The server's PNG is a 38-pixel square.
				assertEquals(38, ((BitmapDrawable) v.getBackground()).getBitmap().getWidth());
				image = "png";
			} else if (text == null && v instanceof TextView) {
				text = (TextView) v;
			}
		}
		// The server builds "Ad n for model m" from the request's mi field, so this also checks
		// the request carried 7.
		assertTrue(text.getText().toString().matches("Ad \\d+ for model 7"));
		assertEquals(0xFFFFEE00, text.getCurrentTextColor());
		// Fails when the banner holds neither a GIF nor an image view.
		assertNotNull(image);
		return image;
	}

	@Test
	public void programmaticBannerFetchesTestAdsAndRefusesIntervalsOutOfRange() throws Exception {
		Application app = Host.start();
		WelvefenAdView banner = new WelvefenAdView(app, PID, 0, 0xFFFFFF, true, 30, 0, 2);
		banner.requestFreshAd(320, 48);
		banner.requestFreshAd(320, 48); // while the first fetch runs: dropped
		Host.await(banner::hasAd);
		// A further second of waiting and an idle lets any late reply land; one child then shows
		// the dropped request added nothing.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, banner.getChildCount());
		// Relies on the text being the banner's second child.
		TextView text = (TextView) ((AdBannerView) banner.getChildAt(0)).getChildAt(1);
		// The server writes "Test ad" text only on its test path, so this shows the banner asked
		// there.
		assertTrue(text.getText().toString().startsWith("Test ad"));
		// AdClient's mode is static, so it is set back before the later constructors and tests.
		AdClient.setInTestMode(false);
		// 30 is accepted above, while 19 and 601 each throw, one on each side of it.
		assertThrows(IllegalArgumentException.class, () -> new WelvefenAdView(app, PID, 0, 0, false, 19, 0, 2));
		assertThrows(IllegalArgumentException.class, () -> new WelvefenAdView(app, PID, 0, 0, false, 601, 0, 2));
	}
}
