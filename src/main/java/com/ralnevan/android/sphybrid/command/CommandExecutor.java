/*
 * Maps command URL paths to commands and runs the one a URL names.
 */
package com.ralnevan.android.sphybrid.command;

public interface CommandExecutor {
	public void register(String path, Command command);

	public void execute(String url) throws UnsupportedCommandException;
}
