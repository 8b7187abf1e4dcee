package com.ralnevan.android.cn.widget;

import android.content.Context;

import com.ralnevan.android.social.BalanceButton;

/**
 * Balance button for the CN widgets, labelled with the Chinese word for balance.
 */
public class CNBalanceButton extends BalanceButton {
	public CNBalanceButton(Context context) {
		super(context);
	}

	@Override
	protected String getLabel() {
		return "余额";
	}
}
