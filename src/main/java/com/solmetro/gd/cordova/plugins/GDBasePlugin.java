package com.solmetro.gd.cordova.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

/**
 * Base of the plugins: reports failures to JavaScript through the call's callback.
 */
public abstract class GDBasePlugin extends CordovaPlugin {

	/**
	 * Sends the exception's message as an error result on the given callback.
	 */
	protected void handleException(final Exception exception, final CallbackContext callbackContext) {
		// Only the message reaches JavaScript; the exception's type and stack trace are not sent.
		callbackContext.error(exception.getMessage());
	}

	/**
	 * Thrown for an action name that the plugin does not know.
	 */
	public static class InvalidMethodNamePassedException extends RuntimeException {
	}
}
