/*
 * Sends JNIApp.httpRequest calls to local HttpServer and HttpsServer instances and checks the
 * nativeOnRequestDone calls recorded in Engine. A request that runs in the background is reported
 * only when app.update runs on the test thread, so updateUntil keeps calling update until enough
 * reports have arrived. Each server binds port 0, so the system picks a free port. The plain
 * server is started before each test and stopped after it.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norterel.android.citypooltw.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class JNIHttpHubTest {
	private HttpServer server;
	private String base;
	private JNIApp app;

	/** Answers each path with its name as the body. */
	private static final HttpHandler PATH_NAME = new HttpHandler() {
		@Override
		public void handle(HttpExchange exchange) throws java.io.IOException {
			// Drops the leading slash, so /high is answered with high and each report names its
			// own request.
			byte[] body = exchange.getRequestURI().getPath().substring(1).getBytes();
			// A positive length gives a fixed-length body; an empty path would give 0, which this
			// API takes to mean a chunked body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}
	};

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", PATH_NAME);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		MainActivity activity = Host.launch().get();
		Host.frames(activity, 0);
		app = activity.mMainApp;
		// Setup calls are cleared so the tests count only request reports.
		Engine.clear();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void updateUntil(int count) throws Exception {
		// At most 500 rounds of 10 ms, about five seconds, before the caller's assertion is left
		// to fail.
		for (int i = 0; i < 500 && Engine.find("nativeOnRequestDone").size() < count; i++) {
			Thread.sleep(10);
			app.update();
		}
	}

	@Test
	public void queuedRequestsComeBackOnUpdateHighestPriorityFirst() throws Exception {
		// With the workers stopped, both wait in the queue; one worker then takes them in turn.
		app.mHttpHub.freeThreads();
		// The second argument comes back as the first argument of the report; the third ranks the
		// request, and the expected order shows that 5 is served before 1.
		app.httpRequest(base + "low", 11, 1, 1, 0);
		app.httpRequest(base + "high", 12, 5, 1, 0);
		app.mHttpHub.initThread(1);
		updateUntil(2);
		assertEquals("[nativeOnRequestDone(12, 200, high), nativeOnRequestDone(11, 200, low)]",
				Engine.find("nativeOnRequestDone").toString());
		// A further update must not report the same requests again.
		app.update();
		assertEquals(2, Engine.find("nativeOnRequestDone").size());
	}

	@Test
	public void httpsRequestComesBackOnUpdate() throws Exception {
		// The key in https.p12 is the one surefire makes the JVM trust (pom.xml).
		char[] pass = "testpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// https.p12 is read from the test classpath.
		try (InputStream in = getClass().getResourceAsStream("/https.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", PATH_NAME);
		https.start();
		try {
			// The same hub handles the request as in the plain HTTP tests; only the scheme and the
			// server differ.
			app.httpRequest("https://127.0.0.1:" + https.getAddress().getPort() + "/rank", 61, 1, 1, 0);
			updateUntil(1);
			assertEquals("[nativeOnRequestDone(61, 200, rank)]", Engine.find("nativeOnRequestDone").toString());
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void refusedConnectionIsReportedFailed() throws Exception {
		// Binding port 0 and closing the socket at once yields a port that nothing is likely to
		// listen on, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		app.httpRequest("http://127.0.0.1:" + port + "/x", 13, 0, 1, 0);
		updateUntil(1);
		// A failure is reported with status -1 and an empty body, which record prints as nothing
		// after the last comma.
		assertEquals("[nativeOnRequestDone(13, -1, )]", Engine.find("nativeOnRequestDone").toString());
	}

	@Test
	public void syncRequestIsDoneWhenHttpRequestReturns() throws Exception {
		// With the fourth argument 0, the request is complete when httpRequest returns, and the
		// returned Request already holds the status and the body.
		JNIHttpHub.Request request = (JNIHttpHub.Request) app.httpRequest(base + "now", 14, 0, 0, 0);
		assertEquals(200, request.status);
		assertArrayEquals("now".getBytes(), request.data);
		// Even so, the engine hears of it only on the next update.
		assertTrue(Engine.find("nativeOnRequestDone").isEmpty());
		app.update();
		assertEquals("[nativeOnRequestDone(14, 200, now)]", Engine.find("nativeOnRequestDone").toString());
	}
}
