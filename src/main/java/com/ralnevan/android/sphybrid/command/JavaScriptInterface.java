/*
 * Forwards messages from page script to one Callback, which is replaced by each setCallback call;
 * a message sent while no callback is set is dropped.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.Activity;

public class JavaScriptInterface {

	protected Activity activity;
	private Callback callback;

	public JavaScriptInterface(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void sendMessage(String message) {
		if (callback != null) {
			callback.onComplete(message);
		}
	}

	public interface Callback {
		public void onComplete(String message);
	}
}
