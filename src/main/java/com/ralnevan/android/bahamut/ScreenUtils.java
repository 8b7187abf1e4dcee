/*
 * Caches an activity's default display metrics and a status bar height in static fields, and
 * converts maps of rects to screen size. The getters read only those caches. init must therefore
 * run first: until then the width and height getters throw NullPointerException and
 * getStatusBarHeight returns 0.
 */
package com.ralnevan.android.bahamut;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenUtils {
	private static int statusBarHeight;
	private static DisplayMetrics sDisplayMetrics;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	
	public static void init(Activity activity){
		sDisplayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
		// Calculate the status bar height according to the dpi of the device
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
			default:
				statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
		}
	}

	public static int getScreenWidth(){
		return sDisplayMetrics.widthPixels;
	}
	
	public static int getScreenHeight(){
		return sDisplayMetrics.heightPixels;
	}
	
	public static int getStatusBarHeight(){
		return statusBarHeight;
	}
	
	/*
	 * @functionName: convertRectsToScreenSize
	 * @param rects (Rects created according to WVGA image size)
	 * @return rects (Converted Rect according to the SCREEN size)
	 */
	public static HashMap<String, WGFViewRect> convertRectsToScreenSize( HashMap<String, WGFViewRect> rects ){
		// Builds a new map with the same keys and converted rects, leaving the input untouched; a
		// key mapped to null throws NullPointerException.
		HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();
		WGFViewRect convertedRect;
		Iterator<String> it = rects.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			convertedRect = rects.get( key ).convertWVGAtoScreenSize();
			newRects.put( key, convertedRect );
		}
		return newRects;
	}
	
}
