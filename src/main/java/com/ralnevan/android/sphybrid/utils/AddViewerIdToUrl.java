/*
 * Appends a viewer_id query parameter to a URL if the URL lacks one.
 */
package com.ralnevan.android.sphybrid.utils;

public class AddViewerIdToUrl implements UrlEdit {
	private String viewerId;

	public AddViewerIdToUrl(String viewerId) {
		this.viewerId = viewerId;
	}

	@Override
	public String edit(String url) {
		// Whole-string match, so this is true when "viewer_id=" appears anywhere.
		if (!url.matches(".*?.*viewer_id=.*")) {
			if (url.indexOf("?") == -1)
				url += "?";
			else
				url += "&";
			url += "viewer_id=" + viewerId;
		}
		return url;
	}
}
