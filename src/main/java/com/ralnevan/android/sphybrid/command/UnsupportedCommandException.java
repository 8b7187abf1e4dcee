package com.ralnevan.android.sphybrid.command;

/**
 * Thrown for a command URL whose path has no registered command. The message is the URL.
 */
public class UnsupportedCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedCommandException(String url) {
		super(url);
	}
}
