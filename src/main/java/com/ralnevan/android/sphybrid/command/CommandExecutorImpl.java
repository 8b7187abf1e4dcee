/*
 * Runs web-page commands that arrive as URLs. Each Command is stored under a URL path by register.
 * execute looks up the handler by the exact path of the URL, turns the URL fragment into a
 * key/value map, and hands that map to the handler together with the activity given to the
 * constructor. A path with no registered handler raises UnsupportedCommandException.
 */
package com.ralnevan.android.sphybrid.command;

import android.net.Uri;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.HashMap;
import java.util.Map;

public class CommandExecutorImpl implements CommandExecutor {

	/**
	 * Keyed by URL path. Registering the same path again replaces the earlier command.
	 */
	private Map<String, Command> map = new HashMap<String, Command>();

	private WebGameFrameworkActivity activity;

	public CommandExecutorImpl(WebGameFrameworkActivity activity) {
		this.activity = activity;
	}

	@Override
	public void register(String path, Command command) {
		map.put(path, command);

	}

	@Override
	public void execute(String url) throws UnsupportedCommandException {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		Map<String, String> params = parseFragment(uri.getEncodedFragment());

		Command command = map.get(path);

		if (command == null) {
			throw new UnsupportedCommandException(url);
		}

		command.execute(activity, params);

	}

	/**
	 * Pairs without exactly one '=' are dropped, so "a=1&b&c=2=3" gives only {a=1}. A repeated key
	 * keeps its last value. A null or empty fragment gives an empty map.
	 */
	protected Map<String, String> parseFragment(final String fragment) {
		Map<String, String> hash = new HashMap<String, String>();
		if (fragment != null && fragment.length() > 0) {
			String[] pairStrings = fragment.split("&");
			for (String s : pairStrings) {
				String[] array = s.split("=");
				// The fragment is kept encoded so that each key and value
				// is decoded only once, after splitting.
				if (array.length == 2) {
					hash.put(Uri.decode(array[0]), Uri.decode(array[1]));
				}
			}
		}
		return hash;
	}
}
