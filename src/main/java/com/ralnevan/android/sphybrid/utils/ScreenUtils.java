package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the display metrics and status bar height of the device and converts
 * component rects to the current screen size.
 */
public class ScreenUtils {

	/**
	 * Status bar heights are in pixels, one per density bucket.
	 */
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;

	
	private static int statusBarHeight;
	private static DisplayMetrics sDisplayMetrics;
	
	/**
	 * Should be called with the activity to obtain display metrics 
	 */
	public static void init(Activity activity) {
		sDisplayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
	
		// Status bar height depends on the screen density
		switch (sDisplayMetrics.densityDpi) {

		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
		
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
			
		// Any density other than low, medium or high is given the medium height of 25.
		default:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		}
	}
	
	
	public static int getScreenWidth() {
		return sDisplayMetrics.widthPixels;
	}
	
	public static int getScreenHeight() {
		return sDisplayMetrics.heightPixels;
	}
	
	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	/**
	 * Returns a new map with the same keys and each rect converted. The input map itself is not
	 * modified. A null value in it throws.
	 */
	public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
		HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();
		Iterator<String> it  = rects.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			WGFViewRect convertedRect = rects.get(key).convertWVGAtoScreenSize() ;
			newRects.put(key, convertedRect);
		}
		return newRects;
	}
	
}
