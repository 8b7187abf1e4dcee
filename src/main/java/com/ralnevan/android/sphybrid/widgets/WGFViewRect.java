package com.ralnevan.android.sphybrid.widgets;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

/**
 * A rect in the 480x800 (WVGA) design space the layouts are written in.
 */
public class WGFViewRect {
	private static final float WVGA_WIDTH = 480.0f;
	private static final float WVGA_HEIGHT = 800.0f;

	public int left;
	public int top;
	public int width;
	public int height;

	public WGFViewRect() {
	}

	public WGFViewRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public WGFAbsoluteLayout.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}

	/**
	 * Returns a new rect scaled from the design space to the screen that ScreenUtils measured.
	 */
	public WGFViewRect convertWVGAtoScreenSize() {
		float xScale = ScreenUtils.getScreenWidth() / WVGA_WIDTH;
		float yScale = ScreenUtils.getScreenHeight() / WVGA_HEIGHT;
		return new WGFViewRect((int) (left * xScale), (int) (top * yScale), (int) (width * xScale), (int) (height * yScale));
	}
}
