/*
 * Applies the given UrlEdits in order, each receiving the previous result.
 */
package com.ralnevan.android.sphybrid.utils;

public final class WebUtils {
	public static String editUrl(String url, UrlEdit... urlEdit) {
		String s = url;
		for (UrlEdit ue : urlEdit) {
			s = ue.edit(s);
		}
		return s;
	}
}
