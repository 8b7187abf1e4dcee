package com.ralnevan.android.bahamut;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;

/**
 * Menu dialog with fourteen link buttons. Each one loads a configured URL into the game view,
 * chosen by index. Any other registered click, including the close button, only dismisses the
 * dialog.
 */
public class BahamutMenuDialog extends Dialog implements View.OnClickListener {
	
	private GameViewController dashboardVC;

	public BahamutMenuDialog(Context context,  GameViewController dashboard) {
		super(context, R.style.Theme_CustomDialog);
		
		this.dashboardVC = dashboard;
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_menu);
		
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
		int nCount=0;
		
		// Buttons btn_menu_01 to btn_menu_12 map to indexes 0 to 11, bazaar maps to 12 and cs to
		// 13. The index goes to AppConfig.getMenuButtonURL, so changing a number changes which URL
		// that button opens.
		switch (v.getId()) {
			
			case R.id.btn_menu_01:
				nCount=0;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_02:
				nCount=1;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_03:
				nCount=2;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_04:
				nCount=3;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_05:
				nCount=4;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_06:
				nCount=5;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_07:
				nCount=6;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_08:
				nCount=7;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_09:
				nCount=8;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_10:
				nCount=9;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_11:
				nCount=10;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_12:
				nCount=11;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_bazaar:
				nCount=12;
				GameViewLoadUrl(nCount);
				break;
			case R.id.btn_menu_cs:
				nCount=13;
				GameViewLoadUrl(nCount);
				break;
			// btn_menu_close has no case of its own and ends up here.
			default:
				this.dismiss();
				break;
	
		}
	}

	/**
	 * Loads the URL for the given index into the shared game view, then closes the menu. The URL
	 * is looked up twice, once for the log line and once for loading.
	 */
	private void GameViewLoadUrl(int nCount){
		Log.d("getMenuButtonURL",AppConfig.getMenuButtonURL(nCount));
		dashboardVC.loadURL(AppConfig.getMenuButtonURL(nCount));
		this.dismiss();
	}
}
