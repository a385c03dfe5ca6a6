/*
 * Tests WebSocketPlugin end to end against a real Java-WebSocket server bound to a free loopback
 * port. Each test calls plugin.execute with JSON argument arrays as JavaScript would, and reads
 * the connection's events back from the shared RecordingCallback. The server puts each handshake
 * and each payload it receives into queues, and it echoes every message so that incoming events
 * can be checked too. The @Before method waits until the server has started, so no test connects
 * before the port is bound.
 */
package com.solmetro.gd.cordova.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework classes on the JVM, so the plugin can run outside a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketPluginTest {

	private final WebSocketPlugin plugin = new WebSocketPlugin();
	/**
	 * Gets every event of the connection opened through connect; send and close get fresh
	 * callbacks, so their own results never mix into this queue.
	 */
	private final RecordingCallback socket = new RecordingCallback();
	private final BlockingQueue<ClientHandshake> handshakes = new LinkedBlockingQueue<ClientHandshake>();
	/**
	 * Holds a String for each text frame and a byte[] for each binary frame, so tests cast by the
	 * kind they sent.
	 */
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	private final CountDownLatch started = new CountDownLatch(1);
	private WebSocketServer server;

	@Before
	public void startServer() throws Exception {
		// Only "chat" is offered as a named subprotocol; the empty Protocol lets a handshake that
		// names none of the server's protocols still open.
		final Draft_6455 draft = new Draft_6455(Collections.emptyList(), Arrays.<IProtocol>asList(new Protocol("chat"), new Protocol("")));
		// Port 0 lets the operating system pick a free port, which getPort reports later for the
		// URL.
		server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(draft)) {
			@Override
			public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
				handshakes.add(handshake);
			}

			@Override
			public void onMessage(final WebSocket conn, final String message) {
				received.add(message);
				conn.send("echo " + message);
			}

			@Override
			public void onMessage(final WebSocket conn, final ByteBuffer message) {
				final byte[] bytes = new byte[message.remaining()];
				message.get(bytes);
				received.add(bytes);
				// The reply bytes 9, 8, 7 encode in Base64 as "CQgH", the value the binary test
				// expects.
				conn.send(new byte[] {9, 8, 7});
			}

			@Override
			public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
			}

			@Override
			public void onError(final WebSocket conn, final Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		server.start();
		// start() runs the server on its own thread, so connecting before onStart could be
		// refused.
		assertTrue(started.await(10, TimeUnit.SECONDS));
	}

	@After
	public void stopServer() throws Exception {
		server.stop(1000);
	}

	/**
	 * Connection events must be OK with keepCallback set, or the JavaScript callback would be
	 * dropped before later events arrive.
	 */
	private JSONObject event(final String type) throws Exception {
		final PluginResult result = socket.next();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertTrue(result.getKeepCallback());
		final JSONObject event = new JSONObject(result.getStrMessage());
		assertEquals(type, event.getString("responseType"));
		return event;
	}

	private JSONObject connect(final String url, final JSONArray protocols, final JSONObject options) throws Exception {
		// Arguments are URL, protocol list, options and socket ID; ID 7 is what later send and
		// close calls name.
		plugin.execute("connect", new JSONArray().put(url).put(protocols).put(options).put(7), socket);
		return event("open");
	}

	private JSONObject open() throws Exception {
		return connect("ws://127.0.0.1:" + server.getPort() + "/", new JSONArray(), new JSONObject());
	}

	@Test
	public void connectSendsHeadersAndProtocolsThenGivesOpenEvent() throws Exception {
		final JSONObject options = new JSONObject().put("headers", new JSONArray().put(new JSONObject().put("X-Token", "t1")));
		final JSONObject event = connect("ws://127.0.0.1:" + server.getPort() + "/",
				new JSONArray().put(" chat ").put("").put("a,b").put("v2"), options);
		final ClientHandshake handshake = handshakes.poll(10, TimeUnit.SECONDS);
		assertEquals("chat,v2", handshake.getFieldValue("Sec-WebSocket-Protocol"));
		assertEquals("t1", handshake.getFieldValue("X-Token"));
		assertEquals(7, event.getInt("socketID"));
		// responseData is itself a JSON string, so it is parsed a second time.
		final JSONObject data = new JSONObject(event.getString("responseData"));
		assertEquals("[\"chat\"]", data.getJSONArray("protocols").toString());
		// 101 is the HTTP Switching Protocols status of a successful WebSocket upgrade.
		assertEquals(101, data.getInt("httpStatus"));
	}

	@Test
	public void textGoesBothWays() throws Exception {
		open();
		plugin.execute("send", new JSONArray().put("hello").put(7).put("string"), new RecordingCallback());
		assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
		assertEquals("echo hello", event("message").getString("responseData"));
	}

	@Test
	public void binaryGoesBothWaysAsBase64() throws Exception {
		open();
		// "AQID" is Base64 for bytes 1, 2, 3; the "arraybuffer" type makes the plugin send them as
		// a binary frame.
		plugin.execute("send", new JSONArray().put("AQID").put(7).put("arraybuffer"), new RecordingCallback());
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) received.poll(10, TimeUnit.SECONDS));
		assertEquals("CQgH", event("message_binary").getString("responseData"));
	}

	@Test
	public void closeGivesCloseEventAndForgetsTheSocket() throws Exception {
		open();
		plugin.execute("close", new JSONArray().put(1000).put("done").put(7), new RecordingCallback());
		final JSONObject data = new JSONObject(event("close").getString("responseData"));
		assertEquals(1000, data.getInt("code"));
		assertEquals("done", data.getString("reason"));
		assertFalse(data.getBoolean("remote"));

		// The entry goes just after the close event is sent, on the library's thread.
		final RecordingCallback send = new RecordingCallback();
		// Retries for about one second, 50 tries at 20 ms each; once the entry is gone, send gives
		// an error result instead of throwing.
		for (int tries = 0;; tries++) {
			try {
				plugin.execute("send", new JSONArray().put("late").put(7).put("string"), send);
				break;
			} catch (WebsocketNotConnectedException stillThere) {
				assertTrue(tries < 50);
				Thread.sleep(20);
			}
		}
		final PluginResult result = send.next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertTrue(result.getStrMessage().startsWith("No open socket for ID 7."));
	}

	@Test
	public void refusedConnectionGivesErrorThenClose() throws Exception {
		final int port;
		// Binding and then closing a ServerSocket yields a port with no listener, so each connect
		// is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		// Five IDs in a row check that each failed connect reports an error and then a close, both
		// tagged with its own ID.
		for (int i = 0; i < 5; i++) {
			plugin.execute("connect", new JSONArray().put("ws://127.0.0.1:" + port + "/").put(new JSONArray()).put(new JSONObject()).put(i), socket);
			assertEquals(i, event("error").getInt("socketID"));
			assertEquals(i, event("close").getInt("socketID"));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unsupportedMessageTypeThrows() throws Exception {
		open();
		// An unknown message type escapes execute as an exception instead of becoming an error
		// result.
		plugin.execute("send", new JSONArray().put("x").put(7).put("number"), new RecordingCallback());
	}

	@Test(expected = GDBasePlugin.InvalidMethodNamePassedException.class)
	public void unknownActionThrows() throws Exception {
		plugin.execute("ping", new JSONArray(), socket);
	}

	@Test
	public void malformedArgumentsGiveAnErrorResult() throws Exception {
		// The protocols slot holds a string, not an array, so reading it fails and handleException
		// sends the JSONException's message.
		final JSONArray arguments = new JSONArray().put("ws://127.0.0.1:1/").put("chat").put(new JSONObject()).put(1);
		plugin.execute("connect", arguments, socket);
		final PluginResult result = socket.next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertTrue(result.getStrMessage(), result.getStrMessage().contains("JSONArray"));

		final RecordingCallback badUrl = new RecordingCallback();
		// The space in the host makes the URL invalid; the error message must name the URL.
		plugin.execute("connect", new JSONArray().put("ws://bad host/").put(new JSONArray()).put(new JSONObject()).put(2), badUrl);
		final PluginResult urlResult = badUrl.next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), urlResult.getStatus());
		assertTrue(urlResult.getStrMessage(), urlResult.getStrMessage().contains("ws://bad host/"));
	}
}
