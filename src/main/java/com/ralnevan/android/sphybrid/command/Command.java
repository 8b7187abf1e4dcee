package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * A sphybrid:// command; params are the pairs of the command URL's fragment.
 */
public interface Command {
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params);
}
