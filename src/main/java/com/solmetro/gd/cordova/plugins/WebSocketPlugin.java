/*
 * Bridges JavaScript WebSocket calls to Java-WebSocket clients, one client per caller-chosen
 * socket ID. execute maps the action name to connect, send or close. Connect builds the handshake
 * headers, creates a client, and stores it with that call's callback in openSockets before
 * starting the connection. The client's open, message, close and error events, which run on the
 * client's threads, look up that entry and push a JSON string {socketID, responseType,
 * responseData} through the stored callback with keep-callback set, so one JavaScript callback
 * sees the socket's whole life. Send and close find the client by ID, so connect must come first
 * for that ID, and only onClose removes the entry.
 */
package com.solmetro.gd.cordova.plugins;

import android.util.Base64;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSession;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketPlugin extends GDBasePlugin {
	
	private final String CLASS_TAG = getClass().getName();
	/**
	 * Connect timeout given to every client this plugin creates.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;
	/**
	 * Positions of the connect arguments: url, protocols array, options object, socket ID.
	 */
	private static final int URL_INDEX = 0;
	private static final int OPT_PROTOCOLS_INDEX = 1;
	private static final int OPT_OPTIONS_INDEX = 2;
	private static final int SOCKET_ID_INDEX = 3;

	/**
	 * JSON keys of every event payload sent back to JavaScript.
	 */
	private static final String SOCKET_ID = "socketID";
	private static final String RESPONSE_TYPE = "responseType";
	private static final String RESPONSE_DATA = "responseData";
	
	private String responseType = null;
	/**
	 * Concurrent because execute and the client callbacks run on different threads. Each value
	 * holds the client under "ws" and the connect callback under "cb". Connecting again with an ID
	 * already in use overwrites the earlier entry.
	 */
	private final Map<Integer, JSONObject> openSockets = new ConcurrentHashMap<Integer, JSONObject>();

	@Override
	public boolean execute(String action, JSONArray arguments, CallbackContext callbackContext) throws JSONException {
		// An unknown action throws from getMethodForName here, before the try, so the catch below
		// does not handle it.
		final SupportMethods method = SupportMethods.getMethodForName(action);
		try {
            switch (method) {
                case CONNECT_METHOD: {
					handleConnectMethod(arguments, callbackContext);
					break;
				}
				case SEND_METHOD: {
					handleSendMethod(arguments, callbackContext);
					break;
				}
				case CLOSE_METHOD: {
					handleCloseMethod(arguments, callbackContext);
					break;
				}
				default: {
					throw new InvalidMethodNamePassedException();
				}
			}
		}
		catch (final JSONException | NoSuchOpenedSocketException exception) {
			handleException(exception, callbackContext);
		}
		// Returns true for every resolved action, even one that ended in a handled error, so
		// Cordova does not report it as an invalid action.
		return true;
	}

	
	/**
	 * getJSONArray and getJSONObject throw if protocols or options are missing or of the wrong
	 * type, and that JSONException reaches execute's handler.
	 */
	private void handleConnectMethod(JSONArray arguments, CallbackContext callbackContext) throws JSONException {
		final String url = arguments.getString(URL_INDEX);
		final JSONArray protocols = arguments.getJSONArray(OPT_PROTOCOLS_INDEX);
		final JSONObject options = arguments.getJSONObject(OPT_OPTIONS_INDEX);
		final int socketId = arguments.getInt(SOCKET_ID_INDEX);
		
		// The headers option is an array of one-key objects, e.g. [{"Authorization":"x"}].
		JSONArray headers = new JSONArray();
		if ((options != null) && options.has("headers") && (options.optJSONArray("headers") != null)) {
			headers = options.optJSONArray("headers");
		}
		
		// prepare protocols as a single Sec-WebSocket-Protocol header
		if ((protocols != null) && (protocols.length() > 0)) {
			final StringBuilder protocolsValue = new StringBuilder();
			// Names are trimmed, and empty names or names with a comma are skipped because the
			// value is comma-joined. For example, [" chat ", "", "a,b", "v2"] gives "chat,v2".
			for (int i = 0; i < protocols.length(); i++) {
				final String protocol = protocols.getString(i).trim();
				if (!protocol.isEmpty()	&& !protocol.contains(",")) {
					protocolsValue.append(protocol);
					protocolsValue.append(",");
				}
			}
			if (protocolsValue.length() > 0) {
				// Drops the trailing comma left by the loop.
				protocolsValue.replace(protocolsValue.length()-1, protocolsValue.length(), "");
				JSONObject swpHeader = new JSONObject();
				swpHeader.put("Sec-WebSocket-Protocol", protocolsValue.toString());
				// Appended after the user's headers, so in headersMap it overrides any
				// Sec-WebSocket-Protocol header given in options.
				headers.put(swpHeader);
			}
		}
		
		BbdWebSocketClient bbdWebSocketClient = null;
		try {
			final Map<String, String> headersMap = new HashMap<String, String>();
			for (int i = 0; i < headers.length(); i++) {
				// extract key
				final String hKey = headers.getJSONObject(i).keys().next();
				final String hValue = headers.getJSONObject(i).getString(hKey);
				// A repeated header name keeps the value of the later entry.
				headersMap.put(hKey, hValue);
			}
			// Draft_6455 selects the standard RFC 6455 handshake and framing.
			bbdWebSocketClient = new BbdWebSocketClient(new URI(url), new Draft_6455(), headersMap, DEFAULT_TIMEOUT, socketId);
			final JSONObject wsObj = new JSONObject();
			wsObj.put("ws", bbdWebSocketClient);
			wsObj.put("cb", callbackContext);
			// Stored before connect() so that callbacks firing on the client's thread find the
			// entry.
			openSockets.put(socketId, wsObj);
			// connect() returns at once. The outcome arrives later through onOpen or onError.
			bbdWebSocketClient.connect();
			
		} catch (URISyntaxException | JSONException e) {
			e.printStackTrace();
			handleException(e, callbackContext);
		}

	}

	/**
	 * Text is sent as a text frame. For "arraybuffer" or "blob", data is base64 and is sent as
	 * decoded binary. If the ID is unknown, getSocket throws, then onSocketError finds no entry
	 * and throws again, so the error reaches execute's handler.
	 */
	private void handleSendMethod(final JSONArray arguments, final CallbackContext callbackContext) throws JSONException, NoSuchOpenedSocketException {
		// INPUT: data, socketID, messageType
		final String data = arguments.getString(0);
		final int socketId = arguments.getInt(1);
		final String messageType = arguments.getString(2);
		
		responseType = messageType;
		
		try {
			final WebSocket socket = getSocket(socketId);
			if (messageType.equals("string")) {
				socket.send(data);
			} 
			else if (messageType.equals("arraybuffer") || messageType.equals("blob")) {
				final byte[] b64Decoded = Base64.decode(data, Base64.NO_WRAP);
				socket.send(b64Decoded);
			} 
			else {
				throw new IllegalArgumentException("Message type \"" + messageType + "\" is not supported");
			}
		} 
		catch (NoSuchOpenedSocketException | JSONException e) {
			onSocketError(socketId, e.getMessage());
		}
	}

	/**
	 * close() starts the closing handshake. The entry stays until onClose removes it, so close can
	 * be called more than once before then.
	 */
	private void handleCloseMethod(final JSONArray arguments, final CallbackContext callbackContext) throws JSONException, NoSuchOpenedSocketException {
		// INPUT: code, reason, socketID
		final int optCode = arguments.getInt(0);
		final String optReason = arguments.getString(1);
		final int socketId = arguments.getInt(2);
		
		try {
			final WebSocket socket = getSocket(socketId);
			socket.close(optCode, optReason);
		} 
		catch (NoSuchOpenedSocketException | JSONException e) {
			onSocketError(socketId, e.getMessage());
		}
	}

	/**
	 * Throws NoSuchOpenedSocketException when no entry exists, for example after onClose has
	 * removed it.
	 */
	private WebSocket getSocket(final int socketId) throws NoSuchOpenedSocketException, JSONException {
		if (openSockets.get(socketId) == null) {
			throw new NoSuchOpenedSocketException(socketId);
		}
		final JSONObject socketObject = openSockets.get(socketId);
		return (WebSocket)socketObject.get("ws");
	}

	/**
	 * Sends an error event on the socket's stored callback with keep-callback set, so later events
	 * still reach it. Throws when the ID has no entry, because there is no callback to use.
	 */
	private void onSocketError(int socketId, String errMsg) throws JSONException, NoSuchOpenedSocketException{
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, createResponseErrorObject(socketId, SocketResponseTypes.ERROR, errMsg));
		pluginResult.setKeepCallback(true); 
		final JSONObject socketObject = openSockets.get(socketId);
		// no stored callback for an unknown socket; let the caller report it
		if (socketObject == null) {
			throw new NoSuchOpenedSocketException(socketId);
		}
		CallbackContext callbackContext = (CallbackContext) socketObject.get("cb");
		callbackContext.sendPluginResult(pluginResult);              
	}
	
	/**
	 * Returns a string such as {"socketID":3,"responseType":"message","responseData":"hi"}. For
	 * open and close events, responseData is itself a JSON string that the receiver must parse
	 * again.
	 */
	private String createResponseObject(int socketId, SocketResponseTypes responseType, String responseData) throws JSONException {
		final JSONObject responseObject = new JSONObject();
		responseObject.put(WebSocketPlugin.SOCKET_ID, socketId);
		responseObject.put(WebSocketPlugin.RESPONSE_TYPE, responseType.typeName);
		responseObject.put(WebSocketPlugin.RESPONSE_DATA, responseData);
		return responseObject.toString();
	}

	private String createResponseErrorObject(int socketID, SocketResponseTypes responseType, String responseData) throws JSONException {
		final JSONObject responseObject = new JSONObject();
		responseObject.put(WebSocketPlugin.SOCKET_ID, socketID);
		responseObject.put(WebSocketPlugin.RESPONSE_TYPE, responseType.typeName);
		responseObject.put(WebSocketPlugin.RESPONSE_DATA, responseData);
		return responseObject.toString();
	}
	
	
	/**
	 * A client that carries the plugin's socket ID so its callbacks can find their openSockets
	 * entry. It is an inner class so it can reach openSockets and CLASS_TAG.
	 */
	public class BbdWebSocketClient extends WebSocketClient {

		/**
		 * The one-argument constructor leaves this as 0.
		 */
		protected int id;

		public BbdWebSocketClient(URI serverUri) {
			super(serverUri);
		}

		public BbdWebSocketClient(URI serverUri, int id) {
			super(serverUri);
			this.id = id;
		}

		public BbdWebSocketClient(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout, int id) {
			super(serverUri, protocolDraft, httpHeaders, connectTimeout);
			this.id = id;
		}

		/**
		 * Gathers every Sec-WebSocket-Protocol and Sec-WebSocket-Extensions value from the server
		 * handshake, plus the HTTP status and message. These are sent as the OPEN event's nested
		 * JSON.
		 */
		@Override
		public void onOpen(ServerHandshake serverHandshake) {
			Log.i(CLASS_TAG, "websocket is connected");
			final JSONObject wsObj = openSockets.get(id);
			
			try {
				final JSONObject responseObject = new JSONObject();
				final JSONArray protocols = new JSONArray();
				final JSONArray extensions = new JSONArray();

				final Iterator<String> mapIterator = serverHandshake.iterateHttpFields();

				while (mapIterator.hasNext()) {
					final String fieldName = mapIterator.next();
					final String fieldValue = serverHandshake.getFieldValue(fieldName);
					// Header names are matched ignoring case, as HTTP defines them.
					if (fieldName.equalsIgnoreCase("Sec-WebSocket-Protocol")) {
						protocols.put(fieldValue);
					}
					if (fieldName.equalsIgnoreCase("Sec-WebSocket-Extensions")) {
						extensions.put(fieldValue);
					}
				}
				responseObject.put("protocols", protocols);
				responseObject.put("extensions", extensions);
				responseObject.put("httpStatus", serverHandshake.getHttpStatus());
				responseObject.put("httpMessage", serverHandshake.getHttpStatusMessage());

				CallbackContext callbackContext = (CallbackContext) wsObj.get("cb");
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, createResponseObject(id, SocketResponseTypes.OPEN, responseObject.toString()));
				// Keep-callback leaves the connect callback open for the message, close and error
				// events that follow.
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onMessage(String text) {
			Log.i(CLASS_TAG, "websocket got some text");
			final JSONObject wsObj = openSockets.get(id);
			try {
				final CallbackContext callbackContext = (CallbackContext) wsObj.get("cb");
				final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, createResponseObject(id, SocketResponseTypes.MESSAGE, text));
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onMessage(ByteBuffer blob) {
			Log.i(CLASS_TAG, "websocket got some binary data");
			final JSONObject wsObj = openSockets.get(id);
			final byte[] bytes = blob.array();
			// NO_WRAP yields base64 without line breaks, sent as a MESSAGE_BINARY event for the
			// JavaScript side to decode.
			final String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
			try {
				final CallbackContext callbackContext = (CallbackContext) wsObj.get("cb");
				final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, createResponseObject(id, SocketResponseTypes.MESSAGE_BINARY, b64));
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends code, reason and the remote flag as nested JSON, then removes the entry. After
		 * that, send or close with this ID raise NoSuchOpenedSocketException.
		 */
		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.i(CLASS_TAG, "websocket is disconnected");
			final JSONObject wsObj = openSockets.get(id);
			try {
				final CallbackContext callbackContext = (CallbackContext) wsObj.get("cb");
				final JSONObject responseObject = new JSONObject();
				responseObject.put("code", code);
				responseObject.put("reason", reason);
				responseObject.put("remote", remote);
				final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, createResponseObject(id, SocketResponseTypes.CLOSE, responseObject.toString()));
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				// The entry is removed only after the close event has used its callback.
				openSockets.remove(id);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reports the exception message as an ERROR event. The entry is not removed here.
		 */
		@Override
		public void onError(Exception e) {
			Log.i(CLASS_TAG, "websocket error");
			final JSONObject wsObj = openSockets.get(id);
			try {
				final CallbackContext callbackContext = (CallbackContext) wsObj.get("cb");
				final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, createResponseObject(id, SocketResponseTypes.ERROR, e.getMessage()));
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} 
			catch (JSONException err) {
				err.printStackTrace();
			}
		}

		@Override
		public boolean hasSSLSupport() {
			return true;
		}

		@Override
		public SSLSession getSSLSession() throws IllegalArgumentException {
			return null;
		}

		@Override
		public IProtocol getProtocol() {
			return null;
		}
	}
	
	
	/**
	 * Maps Cordova action strings to handlers. Matching is exact and case-sensitive.
	 */
	private enum SupportMethods {
		CONNECT_METHOD("connect"),
		SEND_METHOD("send"),
		CLOSE_METHOD("close");
		
		private final String methodName;
		 
	    SupportMethods(final String methodName) {
	        this.methodName = methodName;
	    }
	    
	    /**
	     * Scans the values in order and throws when none matches.
	     */
	    private static SupportMethods getMethodForName(final String methodName) {
	        for (final SupportMethods method : SupportMethods.values()) {
	            if (method.methodName.equals(methodName)) {
	            	return method;
	            }
	        }
	        throw new InvalidMethodNamePassedException();
	    }
	}
	
	/**
	 * typeName is the responseType string placed in each event payload.
	 */
	private enum SocketResponseTypes {
		OPEN("open"),
		MESSAGE("message"),
		MESSAGE_BINARY("message_binary"),
		ERROR("error"),
		CLOSE("close");
		
		private final String typeName;
		 
		SocketResponseTypes(final String typeName) {
	        this.typeName = typeName;
	    } 
	}
	
	
	/**
	 * Thrown by getSocket and onSocketError when openSockets has no entry for the ID. The message
	 * names that ID.
	 */
	private static final class NoSuchOpenedSocketException extends Exception {
	    
		private final int socketId;
		
		private NoSuchOpenedSocketException(final int socketId) {
	        super("No open socket for ID " + socketId + ". The socket may have been closed");
	        this.socketId = socketId;
	    }
	}
	
}
