/*
 * A web view with JavaScript and plugins enabled, a transparent background, and only a vertical
 * scrollbar. invokeJS runs a script in the currently loaded page by loading it as a javascript:
 * URL.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.utils.Log;

public class WGFWebView extends WebView  {
	private static String TAG = "WGFWebView";
    public WGFWebView(Context context) {
        super(context);
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollbarOverlay(true);

        setVerticalScrollBarEnabled(true);
        // Horizontal scrolling still works; only the scrollbar is hidden.
        setHorizontalScrollBarEnabled(false);
        
        getSettings().setJavaScriptEnabled(true); 
        getSettings().setPluginsEnabled(true);
        
        // A transparent background lets the views behind the web view show through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void invokeJS(String script) {
    	Log.v(TAG, "invoking script " + script);
        // The "javascript:" scheme runs the script in the current page.
        this.loadUrl("javascript:" + script);
    }
}
