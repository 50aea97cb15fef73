package com.welvefen.adlib_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the device gives the app under Robolectric: the ad server stand-in and the network. */
final class Host {
	/** Starts the ad server stand-in and grants INTERNET, as installing the app would. */
	static Application start() throws Exception {
		adserver.AdServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		return app;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		boolean held = false;
		for (int i = 0; i < 500 && !(held = condition.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(held);
	}
}
