package com.ralnevan.android.jp.widget;

import android.content.Context;

import com.ralnevan.android.social.BalanceButton;

/**
 * Balance button for the JP widgets, labelled with the Japanese word for balance.
 */
public class JPBalanceButton extends BalanceButton {
	public JPBalanceButton(Context context) {
		super(context);
	}

	@Override
	protected String getLabel() {
		return "残高";
	}
}
