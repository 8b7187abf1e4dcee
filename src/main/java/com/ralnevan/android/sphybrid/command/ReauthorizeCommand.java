/*
 * Renews the login session when the page asks for it. A progress dialog stays up while
 * LoginSessionHandler creates a session. On success the pending Debit transactions are cancelled
 * and the game view loads the target page with session_id appended. On error the dialog closes and
 * the view does not change.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

public class ReauthorizeCommand extends Activity implements Command {
	public void execute(final WebGameFrameworkActivity activity,
			Map<String, String> params) {

		AppConfig.getGameServerURL();
		String subURL = params.get("url");
		String checkURL;
		// A missing url or the literal text "null" sends the user to the game top page. Any other
		// value is appended to the game server URL.
		if (subURL == null || "null".equals(subURL))
			checkURL = AppConfig.getGameTopURL();
		else
			checkURL = AppConfig.getGameServerURL() + subURL;

		final String redirectURL = checkURL;

		// Not cancelable, so the user waits until createSession calls back.
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.setMessage("用户信息认证中...");
		dialog.show();

		activity.getLoginSessionHandler().createSession(
				new LoginSessionHandler.OnCreateSessionComplete() {

					@Override
					public void onSuccess(final String sessionID) {
						dialog.dismiss();

						// Transactions left open from the earlier session are cancelled before the
						// page reloads.
						PurchaseItemCommand.cancelPendingTransaction();

						String url = redirectURL;
						// For example, session "s1" gives "<server>/mypage?session_id=s1", and
						// "<server>/card?id=3&session_id=s1" where a query is already there.
						url += (url.indexOf('?') == -1 ? "?" : "&") + "session_id=" + sessionID;

						activity.getGameViewController().loadURL(url);
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						dialog.dismiss();
					}
				});

	}
}
