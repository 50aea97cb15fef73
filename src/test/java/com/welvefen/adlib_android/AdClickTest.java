/*
 * Drives banner ads end to end through the local ad server: each test builds a view or a
 * FetchedAd, triggers its click and waits for the result on the main looper with Host.await. The
 * first test follows one publisher through every click type in the server's rotation and compares
 * the started Intent's action, data and extra; the second passes a hand-built reply straight to
 * FetchedAd and checks that a click still ends the network-activity callbacks.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
	@Test
	public void clickOnEachAdTypeSendsItsIntent() throws Exception {
		Application app = Host.start();
		AdClient.setInTestMode(false);
		AdClient.setPublisherId("c11c4c11c4c11c4c11c4c11c4c11c4c1"); // a new publisher: campaigns from the first
		// The server counts ads per publisher id, so an id it has not seen starts at campaign 0
		// and walks TYPES in order; e.g. the second ad has type 8 and click target "5550101",
		// which becomes the tel: URI.
		String[] expected = {
			"android.intent.action.VIEW http://shop.example/landing/0 null",
			"android.intent.action.DIAL tel:5550101 null",
			"android.intent.action.VIEW http://maps.google.com/maps?q=39.9042,116.4074(Shop 2)&z=22 null",
			"android.intent.action.WEB_SEARCH null shoes 3",
			"android.intent.action.SENDTO smsto:5550104 Reply to ad 4",
			"android.intent.action.SEND null Hello from ad 5",
			"android.intent.action.VIEW http://shop.example/page/6 null"};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String want : expected) {
			AdBannerView view = new AdBannerView(AdClient.requestAd(app), app, false, 320, 48);
			FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(320, 48);
			below.topMargin = 100;
			// Each pass builds a fresh view and replaces the content, so only one banner is
			// attached at a time.
			activity.setContentView(view, below); // a view posts its click once it is in a window
			shadowOf(Looper.getMainLooper()).idle();
			long now = SystemClock.uptimeMillis();
			// A down, a small move and an up at the same timestamp form one tap inside the 320x48
			// banner.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 12, 11, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, 11, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the pulse, then the click
			Intent[] sent = new Intent[1];
			// The array lets the lambda keep the Intent it polled, since getNextStartedActivity
			// takes it off Robolectric's list.
			Host.await(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
			Intent i = sent[0];
			// Each click type sets at most one of these three extras; the first non-null one is
			// compared, e.g. the search query "shoes 3", and "null" when none is set.
			String extra = i.getStringExtra(SearchManager.QUERY);
			extra = extra != null ? extra : i.getStringExtra("sms_body");
			extra = extra != null ? extra : i.getStringExtra(Intent.EXTRA_TEXT);
			assertEquals(want, i.getAction() + " " + i.getDataString() + " " + extra);
		}
	}

	@Test
	public void malformedClickUrlStillEndsTheNetworkActivity() throws Exception {
		// A reply in the same byte layout AdServer.adReply writes, handed to FetchedAd without any
		// fetch.
		byte[] dialAd = {20, 10, 1, 20, 0, 9, -6, 0, 2, 'A', 'd', 8, 0, 1, 'x'};
		FetchedAd ad = FetchedAd.create(RuntimeEnvironment.getApplication(), dialAd);
		AtomicBoolean ended = new AtomicBoolean();
		ad.setNetworkListener(new FetchedAd.NetworkListener() {
			public void onNetworkActivityStart() {
			}

			public void onNetworkActivityEnd() {
				ended.set(true);
			}
		});
		ad.handleClick();
		// Host.await fails after about ten seconds of polling if onNetworkActivityEnd never runs.
		Host.await(ended::get);
	}
}
