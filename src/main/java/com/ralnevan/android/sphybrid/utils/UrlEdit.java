/*
 * A single URL-to-URL transformation step, chained by WebUtils.editUrl.
 */
package com.ralnevan.android.sphybrid.utils;

public interface UrlEdit {
	public String edit(String url);
}
