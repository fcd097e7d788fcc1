/*
 * Robolectric tests of FacebookPlatform and its graph tasks, checked through the engine calls that
 * Engine.find returns. They check that a login result reaches the engine once however often update
 * runs. They check that profile and friends requests give empty results without a token or
 * network. They also check that names and picture URLs keep '+' and '%' when parsed from a local
 * HTTP server's JSON.
 */
package com.norterel.android.citypooltw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.norterel.android.facebook.FacebookPlatform;
import com.norterel.android.facebook.ReqFLTask;
import com.norterel.android.facebook.ReqIFTask;
import com.norterel.android.facebook.ReqUPTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * The read permissions passed to every login.
	 */
	private static final String[] READ = {"public_profile"};

	@Test
	public void loginReachesTheEngineOnce() throws Exception {
		FacebookPlatform fb = Host.launch().get().mFacebookPlatform;
		fb.login(READ);
		fb.update();
		// A second update must not deliver the same login result again.
		fb.update();
		// The next login is cancelled, which the engine must see as nativeOnLoginDone(0).
		LoginManager.getInstance().setNextOutcome(LoginManager.CANCEL);
		fb.login(READ);
		fb.update();
		assertEquals(List.of("nativeOnLoginDone(1)", "nativeOnLoginDone(0)"), Engine.find("nativeOnLoginDone"));
	}

	@Test
	public void graphTasksGiveEmptyWithoutTokenOrNetwork() throws Exception {
		FacebookPlatform fb = Host.launch().get().mFacebookPlatform;
		fb.logout();
		fb.requestProfile();
		fb.update();
		assertEquals(List.of("nativeOnRequestProfileDone()"), Engine.find("nativeOnRequestProfileDone"));
		fb.login(READ);
		fb.getFriends();
		// getFriends finishes off the main thread. The loop polls up to 100 times, 50 ms apart,
		// running the main looper and update until the engine has the result.
		for (int i = 0; i < 100 && Engine.find("nativeReturnFriends").isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			fb.update();
		}
		assertEquals(List.of("nativeReturnFriends()"), Engine.find("nativeReturnFriends"));
	}

	@Test
	public void graphTasksKeepPercentAndPlusSigns() throws Exception {
		String person = "\"id\":\"7\",\"name\":\"Ana+Bo 100%\",\"gender\":\"f\",\"picture\":{\"data\":{\"url\":\"https://p.example/a?s=1%2B2\"}}";
		// The same person appears inside a data array and at top level, so one body answers both
		// the list tasks and the single-profile task.
		byte[] body = ("{\"data\":[{" + person + "}]," + person + "}").getBytes("UTF-8");
		// Port 0 lets the system pick a free port, read back when each task's url is set.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		MainActivity activity = Host.launch().get();
		String[] results = new String[3];
		List<AsyncTask<String, Void, String>> tasks = List.of(new ReqFLTask(activity, r -> results[0] = r),
				new ReqIFTask(activity, r -> results[1] = r), new ReqUPTask(activity, r -> results[2] = r));
		try {
			for (AsyncTask<String, Void, String> task : tasks) {
				// The task's url field is replaced by reflection so that its request goes to the
				// local server.
				ReflectionHelpers.setField(task, "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
				task.execute("token");
			}
			// The tasks complete on the main looper, so it is idled while any result is still
			// null, for up to 100 rounds.
			for (int i = 0; i < 100 && Arrays.asList(results).contains(null); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop(0);
		}
		// The two list results are JSON arrays and the profile result is a single object. Each
		// must keep the name's '+' and '%' and the escaped '%2B' in the URL.
		for (JSONObject p : new JSONObject[] {new JSONArray(results[0]).getJSONObject(0),
				new JSONArray(results[1]).getJSONObject(0), new JSONObject(results[2])})
			assertEquals("Ana+Bo 100% https://p.example/a?s=1%2B2", p.getString("name") + " " + p.getString("picurl"));
	}
}
