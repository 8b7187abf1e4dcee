/*
 * A command that opens the bank UI from the web game. It passes a dismiss callback that does
 * nothing.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * Opens the bank UI. The parameters are not read.
 */
public class ShowBankUICommand implements Command {

	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		Service.showBankUi(new Service.OnDialogComplete() {

			@Override
			public void onDismiss() {
			}
		});
	}

}
