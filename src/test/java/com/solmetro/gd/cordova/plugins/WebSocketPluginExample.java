package com.solmetro.gd.cordova.plugins;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Cordova's bridge for a JavaScript page that connects to -Dws.url, sends a text
 * message and closes, printing each result as JavaScript would receive it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketPluginExample {

	@Test
	public void connectSendClose() throws Exception {
		// Without -Dws.url, a server on local port 8025 must already be running; this test starts
		// none.
		final String url = System.getProperty("ws.url", "ws://localhost:8025/");
		final WebSocketPlugin plugin = new WebSocketPlugin();
		final RecordingCallback socket = new RecordingCallback();

		// Arguments are URL, protocols, options and socket ID; every later event for ID 1 arrives
		// on this one callback.
		plugin.execute("connect", new JSONArray().put(url).put(new JSONArray()).put(new JSONObject()).put(1), socket);
		print(socket, "open");
		// Send and close get their own callbacks, so the socket callback holds only socket events.
		plugin.execute("send", new JSONArray().put("hello from the plugin").put(1).put("string"), new RecordingCallback());
		print(socket, "message");
		plugin.execute("close", new JSONArray().put(1000).put("done").put(1), new RecordingCallback());
		print(socket, "close");
	}

	/**
	 * Prints results until one of the given event type arrives.
	 */
	private static void print(final RecordingCallback socket, final String type) throws Exception {
		PluginResult result;
		// Also stops at the first non-OK result, whose message need not be JSON with a
		// responseType.
		do {
			result = socket.next();
			System.out.println(PluginResult.Status.values()[result.getStatus()] + " keepCallback=" + result.getKeepCallback() + " " + result.getStrMessage());
		} while (result.getStatus() == PluginResult.Status.OK.ordinal()
				&& !type.equals(new JSONObject(result.getStrMessage()).getString("responseType")));
	}
}
