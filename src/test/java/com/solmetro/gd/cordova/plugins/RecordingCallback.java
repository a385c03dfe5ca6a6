package com.solmetro.gd.cordova.plugins;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Plays Cordova's bridge for one call: keeps each result that JavaScript would receive.
 */
class RecordingCallback extends CallbackContext {

	/**
	 * Blocking, because results arrive on the socket library's threads while the test thread waits
	 * in next().
	 */
	private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

	RecordingCallback() {
		super("callback", null);
	}

	@Override
	public void sendPluginResult(final PluginResult pluginResult) {
		results.add(pluginResult);
	}

	/**
	 * Waits up to ten seconds for the next result.
	 */
	PluginResult next() throws InterruptedException {
		// poll gives null on timeout, so a missing result fails instead of hanging.
		final PluginResult pluginResult = results.poll(10, TimeUnit.SECONDS);
		if (pluginResult == null) {
			throw new AssertionError("no result within ten seconds");
		}
		return pluginResult;
	}
}
