package jp.co.dalrizo.fox.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.weltedex.f23a266.AppTestCase;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class AdTrackingTest extends AppTestCase {
	private static final List PARAMS = Collections.singletonList(new BasicNameValuePair("p", "a,b"));

	@Test
	public void queryStringIsEmptyWithoutAppIdAndCarriesTheDeviceData() {
		AdParams params = new AdParams();
		params.setModel("Pixel 9");
		// Without an app ID the query string is empty, even when other fields are set.
		assertEquals("", params.toQueryString());

		params.setAppId("app-1");
		params.setCountry("JP");
		// Nine comma-joined fields, unset ones empty and spaces as +: app ID, model, three empty,
		// country, three empty.
		assertEquals("app-1,Pixel+9,,,,JP,,,", params.toQueryString());
	}

	@Test
	public void requestAnsweredWith200IsMarkedSent() {
		new AdRequestTask(new ArrayList(), PARAMS).execute((Object[]) new String[] { server.url("ad") });
		idle();

		assertEquals("a,b", server.adRequests.get(0).get("p"));
		assertTrue(TrackingManager.adParams.isSent());
	}

	@Test
	public void requestWithoutAnswerKeepsTheListForResend() throws Exception {
		// Binding to port 0 and closing at once gives a local port with nothing listening, so the
		// request cannot connect.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		List callback = new ArrayList();

		new AdRequestTask(callback, PARAMS).execute((Object[]) new String[] { "http://127.0.0.1:" + socket.getLocalPort() + "/ad" });
		idle();

		// The failure keeps the callback list itself for resending.
		assertSame(callback, TrackingManager.pendingList);
	}
}
