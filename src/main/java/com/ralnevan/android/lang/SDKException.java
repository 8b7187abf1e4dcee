package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is used before Ralnevan.initialize, or when it has no activity to work on.
 */
public class SDKException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDKException(String message) {
		super(message);
	}
}
