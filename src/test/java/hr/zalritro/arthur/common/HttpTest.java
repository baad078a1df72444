/*
 * Runs HttpCallback requests against a local HTTP server and checks three things: the readyState
 * sequence the engine receives, what the server got, and the response accessors. Before each test
 * a fresh server starts on a free port, and after each test it stops. answer records every request
 * in seen. states() waits for the callback's send thread, then picks out the dispatchState lines
 * of one callback id from Start.engineLog(). The cases cover basic auth, custom headers, error
 * status, abort, a bad URL, a proxy and forced mobile data.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	HttpServer server;
	String base;
	/** What the server got, a request a line. */
	final List<String> seen = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** /missing answers 404 "nope"; any other path 201 "hello" with the header Multi twice. */
	void answer(HttpExchange x) throws java.io.IOException
	{
		// Each entry reads method, URI, Authorization, X-token and body, with absent headers
		// printed as null so the tests can assert that no header was sent.
		seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Authorization") + " "
				+ x.getRequestHeaders().getFirst("X-token") + " " + new String(x.getRequestBody().readAllBytes()));
		boolean missing = x.getRequestURI().getPath().equals("/missing");
		byte[] body = (missing ? "nope" : "hello").getBytes();
		// Two values under one name, to test how the callback joins them.
		x.getResponseHeaders().add("Multi", "a=1");
		x.getResponseHeaders().add("Multi", "b=2");
		// Sending the exact body length makes the server send a Content-length header.
		x.sendResponseHeaders(missing ? 404 : 201, body.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Lets the request the engine sent finish and returns what reached the engine for self. */
	static List<String> states(HttpCallback http, long self) throws InterruptedException
	{
		// _sendThread is null if nothing was sent; the join gives up after 10 s.
		Thread t = http._sendThread;
		if (t != null)
		{
			t.join(10000);
		}
		// Keeps one id's lines, including earlier requests, and cuts up to after the first ", ",
		// so "dispatchState(self=7, state=1, buffer=null, len=0)" becomes "state=1, buffer=null,
		// len=0)".
		return Start.engineLog().stream().filter(s -> s.startsWith("dispatchState(self=" + self + ",")).map(s -> s.substring(s.indexOf(',') + 2))
				.collect(Collectors.toList());
	}

	@Test
	public void requestWithAuthHeaderAndBodyReachesTheEngineStateByState() throws Exception
	{
		// The id 7 is what the engine log carries as self.
		HttpCallback http = (HttpCallback) HttpCallback.create(7);
		assertTrue(http.open("POST", base + "/ok", true, "a", "b"));
		assertTrue(http.setRequestHeader("X-Token: a:b"));
		http.send("x=1");
		// States run 1, 2, then 3 with the body and its length, then 4 with the status code 201 in
		// len.
		assertEquals(Arrays.asList("state=1, buffer=null, len=0)", "state=2, buffer=null, len=0)", "state=3, buffer=hello, len=5)",
				"state=4, buffer=null, len=201)"), states(http, 7));
		// Base64 of "user:pass" as the code uses it: "a:b" gives "YTpi"; a header value keeps its colon.
		assertEquals(Arrays.asList("POST /ok Basic YTpi a:b x=1"), seen);
		assertEquals("Created", http.getStatusText());
		// Values join with ';' in the order the platform lists them (the JDK's is reversed).
		String multi = http.getResponseHeader("Multi");
		assertTrue(multi, multi.equals("a=1;b=2") || multi.equals("b=2;a=1"));
		// Names are looked up as the server sends them, here Content-length; an absent header
		// gives an empty string.
		assertEquals("5", http.getResponseHeader("Content-length"));
		assertEquals("", http.getResponseHeader("Absent"));
		String all = http.getAllResponseHeaders();
		// Prefixing a CRLF lets the Multi line match even when it comes first; every header line
		// ends with CRLF.
		assertTrue(all, ("\r\n" + all).contains("\r\nMulti: " + multi + "\r\n") && all.contains("Content-length: 5\r\n") && all.endsWith("\r\n"));
	}

	@Test
	public void errorStatusAbortBadUrlAndProxy() throws Exception
	{
		HttpCallback http = (HttpCallback) HttpCallback.create(8);
		// Null user and password send no Authorization, as the first seen entry shows.
		http.open("GET", base + "/missing", true, null, null);
		http.send(null);
		// Waits for the first request to end before abort.
		states(http, 8);
		assertEquals("Not Found", http.getStatusText());
		// Abort after completion adds state 4 with len 0, then state 0, and clears headers and
		// status text.
		http.abort();
		assertNull(http.getAllResponseHeaders());
		assertEquals("", http.getStatusText());
		// An unparsable URL makes open fail and adds no state to the log.
		assertFalse(http.open("GET", "no url", true, "", ""));
		// Through a proxy the request line carries the whole URL, so the host need not resolve.
		http.setProxy("127.0.0.1", server.getAddress().getPort());
		// Empty user and password also send no Authorization.
		http.open("GET", "http://arthur.invalid/p", true, "", "");
		http.send("");
		// The list holds every state for id 8 since the test began: the first request, the abort,
		// then the proxied one.
		assertEquals(Arrays.asList("state=1, buffer=null, len=0)", "state=2, buffer=null, len=0)", "state=3, buffer=nope, len=4)",
				"state=4, buffer=null, len=404)", "state=4, buffer=null, len=0)", "state=0, buffer=null, len=0)",
				"state=1, buffer=null, len=0)", "state=2, buffer=null, len=0)", "state=3, buffer=hello, len=5)",
				"state=4, buffer=null, len=201)"), states(http, 8));
		assertEquals(Arrays.asList("GET /missing null null ", "GET http://arthur.invalid/p null null "), seen);
	}

	@Test
	public void forcedDataOnADeviceWithoutMobileNetworkStaysOnWifi() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network exists, while Wi-Fi is connected and enabled.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		HttpCallback http = (HttpCallback) HttpCallback.create(9);
		// Forcing mobile data on such a device still completes the request with the usual four
		// states.
		http.forceData(true);
		http.open("GET", base + "/ok", true, null, null);
		http.send(null);
		assertEquals(Arrays.asList("state=1, buffer=null, len=0)", "state=2, buffer=null, len=0)", "state=3, buffer=hello, len=5)",
				"state=4, buffer=null, len=201)"), states(http, 9));
	}
}
