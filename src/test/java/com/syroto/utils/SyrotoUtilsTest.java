/*
 * Tests SyrotoUtils under Robolectric by comparing its results with values the test works out
 * itself or serves locally. All tests share the one instance that getInstance returns, so a test
 * that changes a field, as the URL test does with URL_APP_IP, restores it in a finally block. The
 * version and network tests change the shadow package manager and the shadow connectivity state.
 */
package com.syroto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyrotoUtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * getInstance returns the same object each time, so any field set here is seen by every later
	 * test.
	 */
	private final SyrotoUtils utils = SyrotoUtils.getInstance();

	@Test
	public void getInstanceIsSharedAndNamesTheModel() {
		assertSame(utils, SyrotoUtils.getInstance());
		assertEquals(Build.MODEL.toLowerCase(), utils.deviceAgent);
	}

	@Test
	public void getMacAddressReadsEth0() throws Exception {
		// The expected MAC is rebuilt from eth0 directly; if the interface or its address is
		// missing, both expected strings stay empty.
		NetworkInterface eth0 = NetworkInterface.getByName("eth0");
		byte[] bytes = eth0 == null ? null : eth0.getHardwareAddress();
		String mac = "";
		String digits = "";
		for (int i = 0; bytes != null && i < bytes.length; i++) {
			// Each byte becomes two lowercase hex digits joined by colons, while the digits string
			// joins the unsigned decimal values; bytes 0x0a and 0x01 give "0a:01" and "101".
			mac += (i > 0 ? ":" : "") + String.format("%02x", bytes[i]);
			digits += bytes[i] & 0xff;
		}
		assertEquals(mac, utils.getMacAddress(ctx, utils.MAC_TYPE_STRING));
		// A type code that matches neither constant falls back to the colon-separated string form.
		assertEquals(mac, utils.getMacAddress(ctx, 99));
		// Long.parseLong drops leading zeros, so bytes 0 and 5 give "05" and then "5"; with no
		// bytes the integer form is expected to be "0".
		assertEquals(digits.isEmpty() ? "0" : "" + Long.parseLong(digits), utils.getMacAddress(ctx, utils.MAC_TYPE_INTEGER));
	}

	@Test
	public void getURLBuildsEachAddress() {
		assertEquals("http://203.0.113.10/app/xm/syroto/brolife/commonly_used_number/index.htm", utils.GetURL(utils.APP, ctx));
		assertEquals("http://203.0.113.10/app/xm/syroto/brolife/index.htm", utils.GetURL(utils.APP_BACK_URL, ctx));
		assertEquals("http://203.0.113.10:12080/ott-auth/user/authoriry?stbid=" + utils.getMacAddress(ctx, utils.MAC_TYPE_STRING), utils.GetURL(utils.AUTH, ctx));
		assertEquals("http://203.0.113.10/update/Syroto_Brolife_ChangYongHaoMa/version.json", utils.GetURL(utils.UPDATE_VERSION, ctx));
		assertEquals("http://203.0.113.10/update/Syroto_Brolife_ChangYongHaoMa/Syroto_Brolife_ChangYongHaoMa.apk", utils.GetURL(utils.UPDATE_APPNAME, ctx));
		assertEquals("http://203.0.113.10:9080", utils.GetURL(utils.PROXY_IP_PORT, ctx));
		assertEquals("http://203.0.113.10:20080", utils.GetURL(utils.PT_IP_PORT, ctx));
		// A code that names no address yields only the scheme prefix.
		assertEquals("http://", utils.GetURL(0, ctx));

		String ip = utils.URL_APP_IP;
		// Only the four addresses checked below are expected to follow the changed IP.
		utils.URL_APP_IP = "127.0.0.1";
		try {
			assertEquals("http://127.0.0.1/app/xm/syroto/brolife/commonly_used_number/index.htm", utils.GetURL(utils.APP, ctx));
			assertEquals("http://127.0.0.1/app/xm/syroto/brolife/index.htm", utils.GetURL(utils.APP_BACK_URL, ctx));
			assertEquals("http://127.0.0.1:9080", utils.GetURL(utils.PROXY_IP_PORT, ctx));
			assertEquals("http://127.0.0.1:20080", utils.GetURL(utils.PT_IP_PORT, ctx));
		} finally {
			utils.URL_APP_IP = ip;
		}
	}

	@Test
	public void getJSONDataReadsEachLine() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from
		// server.getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.json", exchange -> {
			byte[] body = "{\"verCode\":2,\r\n\"verName\":\"1.1\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The served body uses a CRLF line break, but the expected text ends each line with a
			// single \n, including the last line.
			assertEquals("{\"verCode\":2,\n\"verName\":\"1.1\"}\n",
					utils.getJSONData("http://127.0.0.1:" + server.getAddress().getPort() + "/version.json"));
		} finally {
			server.stop(0);
		}

		int port;
		// The socket is closed right after the port is read, so nothing listens there and the
		// request should fail, giving an empty string and no exception.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertEquals("", utils.getJSONData("http://127.0.0.1:" + port + "/version.json"));
	}

	@Test
	public void getVersionComesFromTheManifest() {
		assertEquals(1, utils.getVerCode(ctx));
		assertEquals("1.0", utils.getVerName(ctx));

		// With the package gone, the lookup fails and the methods return -1 and an empty string.
		shadowOf(ctx.getPackageManager()).removePackage(SyrotoUtils.PACKAGENAME);
		assertEquals(-1, utils.getVerCode(ctx));
		assertEquals("", utils.getVerName(ctx));
	}

	@Test
	public void isNetworkAvailableFollowsTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default shadow state reports a connected active network.
		assertTrue(utils.isNetworkAvailable(ctx));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(utils.isNetworkAvailable(ctx));

		// A null active network counts as unavailable and does not throw.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(utils.isNetworkAvailable(ctx));
	}
}
