package jp.weltedex.f23a266.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.weltedex.f23a266.AppTestCase;
import jp.weltedex.f23a266.activity.MainActivity;

import org.junit.Test;

public class GcmHelperTest extends AppTestCase {
	@Test
	public void registrationIsStoredWhenTheServerAccepts() {
		GcmHelper helper = new GcmHelper(context);
		helper.registerInBackground();
		idle();

		// The stored ID is the token the server received.
		assertEquals(server.deviceTokens.values().iterator().next(), helper.getRegistrationId());
	}

	@Test
	public void registrationIsNotStoredWhenTheServerIsUnreachable() {
		// With the server stopped, registration fails and nothing is stored.
		server.stop();
		GcmHelper helper = new GcmHelper(context);
		helper.registerInBackground();
		idle();

		assertEquals("", helper.getRegistrationId());
	}

	@Test
	public void noRegistrationIdWhenNoneIsStoredOrItIsOfAnotherAppVersion() {
		GcmHelper helper = new GcmHelper(context);
		assertEquals("", helper.getRegistrationId());

		// An ID saved under another app version, 99, counts as none, so MainActivity registers
		// again after a version change.
		assertTrue(context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
				.putString("registration_id", "old-id").putInt("app_version", 99).commit());
		assertEquals("", helper.getRegistrationId());
	}
}
