/*
 * Shows the game view's balance button at a rectangle given by the page. The numeric params left,
 * top, width and height are turned into a Rect whose right edge is left + width and whose bottom
 * edge is top + height.
 */
package com.ralnevan.android.sphybrid.command;

import android.graphics.Rect;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

public class ShowBalanceButtonCommand implements Command {

	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		Log.d("ShowBalanceButton", "input" + params.toString());
		// A missing or non-numeric value makes Integer.parseInt throw NumberFormatException, and
		// the button is not shown.
		int left = Integer.parseInt(params.get("left"));
		int top = Integer.parseInt(params.get("top"));
		int width = Integer.parseInt(params.get("width"));
		int height = Integer.parseInt(params.get("height"));

		// For example, left 10, top 20, width 100 and height 40 give Rect(10, 20, 110, 60).
		Rect rect = new Rect(left, top, left+width, top+height);
		activity.getGameViewController().showBalanceButton(rect);
	}

}
