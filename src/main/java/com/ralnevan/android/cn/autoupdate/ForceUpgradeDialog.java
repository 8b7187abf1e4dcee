/*
 * Shows one upgrade dialog for the current activity that the user cannot dismiss, kept in static
 * fields and rebuilt with a fresh ForceUpgradeModel whenever the current activity changes. A click
 * on the positive button first runs the model's positive listener. It then reads the download
 * status and the forced flag, which are static on ForceUpgradeModel, sets which buttons are
 * visible and shows the model's message. OnCompleteDownloading moves the status to COMPLETED and
 * re-shows the positive button.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralnevan.android.ActivityStorage;

public class ForceUpgradeDialog extends AlertDialog {
	private static ForceUpgradeModel model ;

	private static ForceUpgradeDialog updateDialog;
	private static Context mActivity;

	public static ForceUpgradeDialog getInstance() {
		// The dialog's window belongs to the activity passed to super, so a dialog built for an
		// earlier activity is replaced instead of reused.
		if (updateDialog == null || mActivity != ActivityStorage.getInstance().getCurrent()) {
			model = new ForceUpgradeModel();
			updateDialog = new ForceUpgradeDialog();
		}
		return updateDialog;
	}

	private ForceUpgradeDialog() {
		super(ActivityStorage.getInstance().getCurrent());
		mActivity = ActivityStorage.getInstance().getCurrent();
		setCanceledOnTouchOutside(false);

		setTitle("升级提示");
		// These empty listeners only create the buttons. The positive button's real behaviour is
		// set in setClickListener, and a View.OnClickListener set on the button replaces the
		// dialog's default dismiss-on-click, so the dialog stays open.
		setButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {


			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forced upgrades drop the cancel button as soon as the buttons exist.
		if (ForceUpgradeModel.isForced) {
			this.setTitle("强制更新");
			if (this.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
				this.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
			}
		}
		// Must run after super.onCreate, because getButton returns null until the dialog has been
		// created.
		setClickListener();
	}

	public void setClickListener(){
		this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before the status checks, so a status change it makes is seen
				// here; e.g. NOT_STARTED moving to DOWNLOADING hides both buttons.
				model.getPositiveListener().onClick();
				if(ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.COMPLETED){
					if (getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
						getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
					}
					if (getButton(DialogInterface.BUTTON_POSITIVE) != null) {
						getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
					}
				} else if(ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.DOWNLOADING){
					if (getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
						getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
					}
					if (getButton(DialogInterface.BUTTON_POSITIVE) != null) {
						getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
					}
				} else if(ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.NOT_STARTED){
					// The cancel button returns only for upgrades that are not forced.
					if (!ForceUpgradeModel.isForced && getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
						getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
					}
					if (getButton(DialogInterface.BUTTON_POSITIVE) != null) {
						getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
					}
				}
				setMessage(model.getMessage());
			}
		});
	}

	public ForceUpgradeModel getModel(){
		return model;
	}

	public void OnCompleteDownloading() {
		ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
		// Re-shows the positive button, which the DOWNLOADING state hides; a dialog built after the
		// current activity changed was never shown and has no buttons.
		if (this.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			this.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
		}
		this.setMessage(model.getMessage());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// swallow the back key so the dialog cannot be dismissed
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

}
