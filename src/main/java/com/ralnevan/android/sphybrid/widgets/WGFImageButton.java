/*
 * An image button whose background is a StateListDrawable built up one state at a time. Each
 * loadImage call decodes a bitmap from the app's assets and registers it for one control state.
 * Only the Normal, Pressed and Disabled states are supported. The same drawable is reapplied after
 * each addition.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public class WGFImageButton extends ImageButton {

	private StateListDrawable stateList = new StateListDrawable();

	public enum State {
		Normal, Focused, Selected, Pressed, Checked, Custom, Disabled
	}

	public class UnsupportedStateException extends Exception {
		private static final long serialVersionUID = 273433377901363739L;

		public UnsupportedStateException(String string) {
			super(string);
		}
	}

	public WGFImageButton(Context context) {
		super(context);
	}

	public void loadImage(String imageName, State state)
			throws UnsupportedStateException, IOException {
		// Image names are relative to the sphybrid/cn/images asset folder.
		InputStream is = this.getContext().getResources().getAssets().open("sphybrid/cn/images/"+imageName);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
		is.close();

		int[] controlState;
		switch (state) {
		case Normal:
			// A negative attribute means that state must be absent, so Normal means enabled and
			// not pressed.
			controlState = new int[] { android.R.attr.state_enabled,
					-android.R.attr.state_pressed };
			break;
		case Pressed:
			controlState = new int[] { android.R.attr.state_pressed };
			break;
		case Disabled:
			controlState = new int[] { -android.R.attr.state_enabled };
			break;
		default:
			// Focused, Selected, Checked and Custom land here, before anything is added to the
			// list.
			throw new UnsupportedStateException("unsupported control state"
					+ state);
		}
		// StateListDrawable uses the first added entry whose state set matches, so call order
		// matters when sets overlap.
		stateList.addState(controlState, bitmapDrawable);
		this.setBackgroundDrawable(stateList);

	}
}
