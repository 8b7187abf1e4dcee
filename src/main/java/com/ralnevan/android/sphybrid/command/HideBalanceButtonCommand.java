/*
 * Hides the game view's balance button when the page asks for it, and logs the parameters it was
 * sent, which it does not otherwise use.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

public class HideBalanceButtonCommand implements Command {

	@Override
	public void execute(WebGameFrameworkActivity activity,
			Map<String, String> params) {
		Log.d("HideBalanceButton", "input" + params.toString());
		activity.getGameViewController().hideBalanceButton();
	}

}
