/*
 * Shows a menu dialog with fourteen navigation buttons and a close button. Each navigation button
 * maps to a fixed index. The index selects a URL from AppConfig, the shared GameViewController
 * loads that URL, and the dialog then dismisses itself. The close button, and any other clicked
 * view, only dismisses. Click handling depends on onCreate having wired the listeners, which
 * happens when the dialog is first shown.
 */
package com.ralnevan.android.bahamut;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;

public class BahamutMenuDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Controller supplied at construction that receives the chosen menu URL; it is not
	 * null-checked, so a null here fails on the first navigation click.
	 */
	private GameViewController dashboardVC;

	public BahamutMenuDialog(Context context,  GameViewController dashboard) {
		super(context, R.style.Theme_CustomDialog);
		
		this.dashboardVC = dashboard;
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_menu);
		
		// Listeners can only be attached after setContentView, because findViewById finds nothing
		// before the layout is inflated.
		findViewById(R.id.btn_menu_01).setOnClickListener(this);
		findViewById(R.id.btn_menu_02).setOnClickListener(this);
		findViewById(R.id.btn_menu_03).setOnClickListener(this);
		findViewById(R.id.btn_menu_04).setOnClickListener(this);
		findViewById(R.id.btn_menu_05).setOnClickListener(this);
		findViewById(R.id.btn_menu_06).setOnClickListener(this);
		findViewById(R.id.btn_menu_07).setOnClickListener(this);
		findViewById(R.id.btn_menu_08).setOnClickListener(this);
		findViewById(R.id.btn_menu_09).setOnClickListener(this);
		findViewById(R.id.btn_menu_10).setOnClickListener(this);
		findViewById(R.id.btn_menu_11).setOnClickListener(this);
		findViewById(R.id.btn_menu_12).setOnClickListener(this);
		findViewById(R.id.btn_menu_bazaar).setOnClickListener(this);
		findViewById(R.id.btn_menu_cs).setOnClickListener(this);
		findViewById(R.id.btn_menu_close).setOnClickListener(this);

	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Buttons 01 to 12 map to indices 0 to 11, bazaar to 12 and cs to 13, so btn_menu_05 loads
		// index 4; btn_menu_close reaches the default branch.
		switch (v.getId()) {
			
			case R.id.btn_menu_01:
				GameViewLoadUrl(0);
				break;
			case R.id.btn_menu_02:
				GameViewLoadUrl(1);
				break;
			case R.id.btn_menu_03:
				GameViewLoadUrl(2);
				break;
			case R.id.btn_menu_04:
				GameViewLoadUrl(3);
				break;
			case R.id.btn_menu_05:
				GameViewLoadUrl(4);
				break;
			case R.id.btn_menu_06:
				GameViewLoadUrl(5);
				break;
			case R.id.btn_menu_07:
				GameViewLoadUrl(6);
				break;
			case R.id.btn_menu_08:
				GameViewLoadUrl(7);
				break;
			case R.id.btn_menu_09:
				GameViewLoadUrl(8);
				break;
			case R.id.btn_menu_10:
				GameViewLoadUrl(9);
				break;
			case R.id.btn_menu_11:
				GameViewLoadUrl(10);
				break;
			case R.id.btn_menu_12:
				GameViewLoadUrl(11);
				break;
			case R.id.btn_menu_bazaar:
				GameViewLoadUrl(12);
				break;
			case R.id.btn_menu_cs:
				GameViewLoadUrl(13);
				break;
			default:
				this.dismiss();
				break;
	
		}
	}

	/**
	 * Passes the looked-up URL to the controller and then dismisses, so the game view is uncovered
	 * after navigation.
	 */
	private void GameViewLoadUrl(int index){
		Log.d("getMenuButtonURL",AppConfig.getMenuButtonURL(index));
		dashboardVC.loadURL(AppConfig.getMenuButtonURL(index));
		this.dismiss();
	}
}
