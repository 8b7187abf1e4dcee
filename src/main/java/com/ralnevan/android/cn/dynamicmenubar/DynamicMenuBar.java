package com.ralnevan.android.cn.dynamicmenubar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The platform's tool-bar overlay laid over the game's window. Its icon is a placeholder drawn in
 * code, and the overlay lets every touch through to the game beneath it.
 */
public class DynamicMenuBar extends FrameLayout {
	private static final int ICON_COLOR = 0xFFE8820C;
	private static final int ICON_SIZE_DIP = 32;

	private final View mMenuIcon;

	public DynamicMenuBar(Context context) {
		super(context);
		setClickable(false);
		setFocusable(false);

		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(ICON_COLOR);
		mMenuIcon = new View(context);
		mMenuIcon.setBackgroundDrawable(shape);

		int size = (int) (ICON_SIZE_DIP * context.getResources().getDisplayMetrics().density);
		addView(mMenuIcon, new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.TOP));
	}

	public void setMenubarVisibility(int visibility) {
		setVisibility(visibility);
	}

	public void setMenuIconGravity(int gravity) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMenuIcon.getLayoutParams();
		params.gravity = gravity;
		mMenuIcon.setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
