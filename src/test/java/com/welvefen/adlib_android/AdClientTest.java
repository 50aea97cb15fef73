/*
 * Checks how AdClient turns its static settings and the SIM into a request query, the language and
 * screen codes for a configured device, the model lookup in UserAgentConfig, FetchedAd's handling
 * of replies that lack fields, and the null result of an error reply. The query test compares one
 * exact string, so it pins both the order of the fields and each value.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdClientTest {
	@Test
	public void requestQueryCarriesTheSettingsAndTheSimOperatorAndArea() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before AdClient.initialize, so whatever initialize reads from the device already
		// includes this serial.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8986001202");
		AdClient.initialize(app);
		AdClient.setPlacementId("1");
		AdClient.setMobileId(7);
		AdClient.setPublisherId(WelvefenAdViewTest.PID);
		AdClient.setUserId("u1");
		AdClient.setMobileLabel("2");
		AdClient.setAccessPointName("com.welvefen.example");
		AdClient.setMediaId(3);
		assertEquals("pit=1&ifm=4&mi=7&bs=7&pid=" + WelvefenAdViewTest.PID + "&csdk=15&sdk=v1.0&uid=u1"
				+ "&on=5&so=1&ac=03&ml=2&apn=com.welvefen.example&mid=3", AdClient.buildRequestQuery());
		// getSIMDetail maps a serial straight to the same three fields, shown here for two other
		// serials.
		assertEquals("on=11&so=15&ac=03", AdClient.getSIMDetail("8986010010022"));
		assertEquals("on=12&so=17&ac=20", AdClient.getSIMDetail("8986030030755"));
	}

	@Test
	@Config(qualifiers = "ja-w200dp-mdpi")
	public void languageAndScreenSizeCodes() {
		// Both codes follow from the @Config qualifiers: Japanese locale, 200dp width, mdpi
		// density.
		assertEquals("4", AdClient.getLanguageCode(RuntimeEnvironment.getApplication()));
		assertEquals("3", AdClient.getScreenSizeCode(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void userAgentConfigFindsTheModelInUaProperties() {
		UserAgentConfig config = UserAgentConfig.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(7, config.getValue(Build.MODEL));
		// A model absent from the properties gives -1.
		assertEquals(-1, config.getValue("Unknown phone"));
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr")); // its upper case of i is a dotted I
		try {
			// Repeating the lookup under that locale shows the match does not depend on the
			// default locale's case rules; finally restores the locale for later tests.
			assertEquals(7, config.getValue(Build.MODEL));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void replyWithoutTextOrImageField() {
		byte[] imageOnly = {20, 10, 1, 20, 0, 8, -5, 0, 5, 'h', 't', 't', 'p', ':'};
		// A reply with only an image field still makes an ad, with empty text, while one whose
		// only field is empty text makes none.
		assertEquals("", FetchedAd.create(RuntimeEnvironment.getApplication(), imageOnly).getText());
		byte[] emptyTextOnly = {20, 10, 1, 20, 0, 3, -6, 0, 0};
		assertNull(FetchedAd.create(RuntimeEnvironment.getApplication(), emptyTextOnly));
	}

	@Test
	public void sevenByteErrorReplyGivesNoAd() throws Exception {
		Application app = Host.start();
		AdClient.setInTestMode(false);
		// The server accepts only 32 lowercase letters or digits, so this upper-case id gets the
		// seven-byte error reply: the four header bytes, a length of one, and the error code.
		AdClient.setPublisherId("0123456789ABCDEF0123456789ABCDEF"); // 32 characters, unknown to the server
		assertNull(AdClient.requestAd(app));
		assertTrue(ShadowLog.getLogsForTag("Welvefen SDK").stream()
				.anyMatch(log -> log.msg.equals("Welvefen_PID does not exist")));
	}
}
