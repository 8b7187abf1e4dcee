/*
 * Hosts a web game in one Android activity. onCreate checks the app configuration, sets up the
 * shared statics, initializes the Ralnevan platform in the mode read from an XML resource,
 * registers a platform listener and starts an asynchronous login status check. Login then runs
 * through that listener: onLoginRequired marks a pending login, onSplashComplete shows a progress
 * view, and onLoginComplete asks LoginSessionHandler for a session whose ID GameViewController
 * uses to load and show the game. Login or session errors end in a non-cancelable dialog whose
 * only button finishes the activity. Outside production, the options menu stores a chosen server
 * number in the static AppConfig.nServer, passes it to BahamutDummyActvity and finishes.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieSyncManager;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bahamut.BahamutDummyActvity;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class WebGameFrameworkActivity extends Activity {

	/**
	 * Null until onCreate passes the configuration check. onPause, onDestroy and both
	 * menu-building callbacks test for null, because an invalid configuration leaves it unset.
	 */
	private GameViewController gameViewController;
	private LoginSessionHandler loginSessionHandler;
	/**
	 * Created first in onCreate so that splits can mark launch milestones: the login status call,
	 * login completion and session success.
	 */
	private TimingLogger timingLogger;

	private final static String TAG = "WebGameFrameworkActivity";
	/**
	 * Menu.FIRST is 1, so these IDs run from 2 to 15 and never equal the 999 used for separator
	 * items.
	 */
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
	private static final int MENU_ID_MENU2 = Menu.FIRST + 2;
	private static final int MENU_ID_MENU3 = Menu.FIRST + 3;
	private static final int MENU_ID_MENU4 = Menu.FIRST + 4;
	private static final int MENU_ID_MENU5 = Menu.FIRST + 5;
	private static final int MENU_ID_MENU6 = Menu.FIRST + 6;
	private static final int MENU_ID_MENU7 = Menu.FIRST + 7;
	private static final int MENU_ID_MENU8 = Menu.FIRST + 8;
	private static final int MENU_ID_MENU9 = Menu.FIRST + 9;
	private static final int MENU_ID_MENU10 = Menu.FIRST + 10;
	private static final int MENU_ID_MENU11 = Menu.FIRST + 11;
	private static final int MENU_ID_MENU12 = Menu.FIRST + 12;
	private static final int MENU_ID_MENU13 = Menu.FIRST + 13;
	private static final int MENU_ID_MENU14 = Menu.FIRST + 14;

	/**
	 * Built non-cancelable in onCreate but never shown here; other code reaches it through
	 * getDialog and setDialog.
	 */
	private ProgressDialog dialog;
	private GameSplashScreen gameSplash;
	/**
	 * Set by onLoginRequired and read by onSplashComplete and onLoginComplete to decide how the
	 * progress view is handled; nothing in this class sets it back to false.
	 */
	private boolean isShowLoginDialogPending = false;

	/**
	 * Only stored; this class touches it solely through the two accessors.
	 */
	private String reloadUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start Timing logger
		timingLogger = new TimingLogger("RALNEVAN_TIMING", "appLaunchingLogger");

		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Without a configuration every later step is skipped, so the controller, session handler
		// and dialog stay null and the platform is never initialized.
		if (!AppConfig.hasAppConfigured(this)) {
			showInvalidConfigDialog();
		} else {

			// Initialize all statics
			AppConfig.init(this);
			ScreenUtils.init(this);

			// CookieSyncManager.getInstance throws until createInstance has run, so this comes
			// before the layout is set and the controller is built.
			CookieSyncManager.createInstance(this);

			Ralnevan.registerRalnevanResource(WebGameFrameworkActivity.this,
					"cn.ralnevan.g13000251.R");

			setContentView(R.layout.main);

			// Failures while reading the environment show the exit dialog of an invalid
			// configuration. The activity goes on to register listeners and check login either way.
			try {
				Ralnevan.ServerMode serverMode = Ralnevan.getPlatformEnvironment(this,
						R.xml.init);
				// Only SANDBOX and PRODUCTION initialize the platform; any other mode, null
				// included, skips initialize and is only logged.
				if (serverMode == Ralnevan.ServerMode.SANDBOX) {
					Ralnevan.initialize(Ralnevan.Region.CN, Ralnevan.ServerMode.SANDBOX,
							AppConfig.getConsumerKey(),
							AppConfig.getConsumerSecret(), AppConfig.getAppID(),
							this);
				} else if (serverMode == Ralnevan.ServerMode.PRODUCTION) {
					Ralnevan.initialize(Ralnevan.Region.CN, Ralnevan.ServerMode.PRODUCTION,
							AppConfig.getConsumerKey(),
							AppConfig.getConsumerSecret(), AppConfig.getAppID(),
							this);
				}
				Log.i(TAG, "################serverMode ########" + serverMode);
				Log.i(TAG, "################ServerType ########"
						+ AppConfig.getServerType());
				Log.i(TAG, "################ConsumerKey #######"
						+ AppConfig.getConsumerKey());
				// The secret is logged as a fixed mask, never as its value.
				Log.i(TAG, "################ConsumerSecret ####"
						+ "********");
				Log.i(TAG, "################GameServerURL  ####"
						+ AppConfig.getGameServerURL());

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				showInvalidConfigDialog();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				showInvalidConfigDialog();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				showInvalidConfigDialog();
			} catch (IOException e) {
				e.printStackTrace();
				showInvalidConfigDialog();
			}

			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage("读取数据中...");
			setDialog(dialog);

			// Add LoginSession Listener
			final WebGameFrameworkActivity activity = this;
			// These callbacks forward to this activity, set the pending-login flag or, on cancel,
			// finish the activity; onSwitchAccount does nothing.
			Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {

				@Override
				public void onLoginComplete(String userId) {
					// set user ID for SDK use
					getGameViewController().setUserID(userId);
					Ralnevan.registerTick();
					// Logger
					getTimingLogger().addSplit("onLoginComplete");
					// The activity reference is required: inside this listener an unqualified
					// onLoginComplete would call the listener method itself and recurse. The same
					// holds for onLoginError and onSplashComplete below.
					activity.onLoginComplete(userId);
				}

				@Override
				public void onLoginRequired() {
					isShowLoginDialogPending = true;
				}

				@Override
				public void onLoginError(com.ralnevan.android.Error error) {
					activity.onLoginError(error);
				}

				@Override
				public void onLoginCancel() {
					// Cancelling login leaves the game at once, with no dialog.
					finish();
				}

				@Override
				public void onSplashComplete() {
					activity.onSplashComplete();
				}

				@Override
				public void onSwitchAccount() {
				}
			});

			// Async call to get status
			getTimingLogger().addSplit("calling checkLoginStatus");
			// Its result comes back through the listener registered just above.
			Ralnevan.checkLoginStatus();

			Ralnevan.onCreate();

			// Create view controller
			gameViewController = new GameViewController(this);

			// Create Session handler before handling any login events
			loginSessionHandler = new LoginSessionHandler(this);

			Log.e(TAG, "######MenuButtonURLs#######　：　"
					+ AppConfig.getServerURLs().length);

		}
	}

	public void setMenuBarVisibility(int visibility) {
	}

	public void onSplashComplete() {
		Log.i(TAG, "onSplashComplete");
		// Both this method and onLoginComplete create the splash lazily, so whichever runs first
		// builds the one shared instance.
		if (gameSplash == null) {
			gameSplash = new GameSplashScreen(this, R.layout.game_splash);
		}

		gameSplash.showProgressView();

		// When a login was requested, the progress view is hidden 1000 ms later by a Handler on
		// the calling thread's looper. Otherwise it stays up until a session result in
		// onLoginComplete hides it.
		if (isShowLoginDialogPending) {
			Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					gameSplash.hideProgressView();
				}
			};

			handler.postDelayed(runnable, 1000);
		}
	}

	/**
	 * Internal Login callbacks
	 * 
	 * @param userID
	 *            - the Bahamut Mobile user ID
	 */
	public void onLoginComplete(final String userID) {
		Log.i(TAG, "onLoginComplete " + userID);

		if (gameSplash == null) {
			gameSplash = new GameSplashScreen(this, R.layout.game_splash);
		}

		// Shows the progress view again when a login was pending, since onSplashComplete's delayed
		// task hid it. Both session outcomes below hide it again.
		if (isShowLoginDialogPending) {
			gameSplash.showProgressView();
		}

		loginSessionHandler
				.createSession(new LoginSessionHandler.OnCreateSessionComplete() {
					@Override
					public void onError(com.ralnevan.android.Error e) {
						// A session failure ends in the same exit dialog as a platform login
						// error.
						gameSplash.hideProgressView();
						Log.e(TAG, "onLoginError " + e.getDescription());
						onLoginError(e);
					}

					@Override
					public void onSuccess(final String sessionId) {
						gameSplash.hideProgressView();
						getTimingLogger().addSplit("createSession onSuccess");
						// The platform splash is hidden before the game page is loaded with the
						// new session ID and its view is shown.
						Ralnevan.hideSplashScreen();

						getGameViewController()
								.loadGameTopWithSessionID(sessionId).show();
					}
				});

	}

	
	/**
	 * Internal Error callbacks
	 * 
	 * @param error
	 *            - the login error
	 */
	public void onLoginError(com.ralnevan.android.Error error) {
		Log.i(TAG, "onLoginError ");

		String msg;

		// Codes 101 to 199 show the error's own description; any other code falls back to a fixed
		// network message. For example, code 150 shows getDescription(), while 100, 200 or 500
		// show the fixed text.
		if (error.getCode() > 100 && error.getCode() < 200) {
			msg = error.getDescription();
		} else {
			msg = "请检查您的网络，或稍后再试。";
		}
		// Not cancelable, so the button is the only way out, and it finishes the activity.
		new AlertDialog.Builder(this)
				.setTitle("无法连接游戏服务器")
				.setIcon(R.drawable.icon_reina)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();

	}

	public GameViewController getGameViewController() {
		return gameViewController;
	}

	public LoginSessionHandler getLoginSessionHandler() {
		return loginSessionHandler;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause called");
		super.onPause();
		Ralnevan.onPause();
		// Each pause cancels pending session requests and stops page loading. The null checks
		// cover an invalid configuration, where neither object exists.
		if (loginSessionHandler != null) {
			loginSessionHandler.cancelRequests();
		}
		if (getGameViewController() != null)

			getGameViewController().getWebView().stopLoading();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume called");
		Ralnevan.setCurrentActivity(this);
		super.onResume();
		Ralnevan.onResume();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop called");
		super.onStop();
	}

	@Override
	public void onRestart() {
		Log.i(TAG, "onRestart called");
		super.onRestart();
		Ralnevan.onRestart();
	}

	@Override
	public void onDestroy() {
		// The platform's onStop runs at destroy time, after the controller is torn down, not in
		// onStop above.
		super.onDestroy();
		if (gameViewController != null) {
			gameViewController.onDestroy();
		}
		Ralnevan.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only Back key-down is intercepted: the leave dialog opens and super never sees the
		// event. Every other key and action, including Back's key-up, goes through super.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				bahamutDialogMenu();
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void bahamutDialogBack() {
		// Offers the same choices as bahamutDialogMenu with different texts: the positive button
		// only dismisses, the negative one finishes.
		new AlertDialog.Builder(this)
				.setTitle("确定离开游戏？")
				.setIcon(R.drawable.icon_reina)
				.setMessage("记得每天登录游戏获取登录奖励哦！")
				.setPositiveButton("继续游戏",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setNegativeButton("离开游戏",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();
	}

	public void bahamutDialogMenu() {
		// Opened by the Back key and by the non-production leave item. The positive button's empty
		// listener just dismisses the dialog; the negative one finishes the activity.
		new AlertDialog.Builder(this)
				.setTitle("真的要离开吗？您走了我会很寂寞的哟！")
				.setIcon(R.drawable.icon_reina)
				.setMessage("离开之前，不要忘记进化和强化您的卡片哦！")
				.setPositiveButton("继续游戏",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setNegativeButton("离开游戏",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();
	}

	public TimingLogger getTimingLogger() {
		return timingLogger;
	}

	private void showInvalidConfigDialog() {
		// Not cancelable; Exit is the only way to close it, and it finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("App Configuration is invalid. Please check string.xml")
				.setCancelable(false)
				.setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WebGameFrameworkActivity.this.finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int group1 = 1;
		int group2 = 2;

		// The leave item is always present. What it does depends on the server type in
		// onOptionsItemSelected.
		menu.add(group1, MENU_ID_MENU1, 0, "离开游戏");
		// Server switch entries appear only with a valid configuration, outside production and when
		// more than one server URL is configured. In any other case the menu holds just the leave
		// item.
		if (gameViewController != null
				&& AppConfig.getServerType() != Ralnevan.ServerMode.PRODUCTION
				&& AppConfig.getServerURLs().length > 1) {
			// ID 999 marks separator labels; onOptionsItemSelected sends them to its default
			// branch. Order values keep the sections sorted: sandbox from 1 to 9, staging from 100
			// to 106, production at 200 and 201.
			menu.add(group1, 999, 1, "--------------");
			menu.add(group1, 999, 2, "--------------");
			menu.add(group1, 999, 2, "--------------");
			menu.add(group1, 999, 2, "--------------");

			menu.add(group1, 999, 3, "--------SandBox--------");
			menu.add(group1, MENU_ID_MENU2, 4, "Sandbox");

			menu.add(group1, MENU_ID_MENU5, 5, "ba_c_dev1");
			menu.add(group1, MENU_ID_MENU6, 6, "ba_c_dev2");
			menu.add(group1, MENU_ID_MENU7, 7, "ba_c_dev3");
			menu.add(group1, MENU_ID_MENU8, 8, "ba_c_dev4");
			menu.add(group1, MENU_ID_MENU9, 9, "ba_c_dev5");

			// Staging
			menu.add(group1, 999, 100, "--------Staging--------");
			menu.add(group1, MENU_ID_MENU3, 101, "Staging");
			menu.add(group1, MENU_ID_MENU10, 102, "ba_c_stg1");
			menu.add(group1, MENU_ID_MENU11, 103, "ba_c_stg2");
			menu.add(group1, MENU_ID_MENU12, 104, "ba_c_stg3");
			menu.add(group1, MENU_ID_MENU13, 105, "ba_c_stg4");
			menu.add(group1, MENU_ID_MENU14, 106, "ba_c_stg5");

			menu.add(group2, 999, 200, "--------本番--------");
			menu.add(group2, MENU_ID_MENU4, 201, "Production");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false here keeps the options menu from being shown while the tutorial flag is
		// set, or while the invalid configuration's exit dialog is up.
		if (getGameViewController() == null || getGameViewController().getFlagTutorial()) {
			return false;
		} else {
			return super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Outside production, each server item stores its number in the static AppConfig.nServer:
		// Sandbox 1, Staging 2, Production 3, ba_c_dev1 to ba_c_dev5 4 to 8, ba_c_stg1 to
		// ba_c_stg5 9 to 13. For example, ba_c_stg3 (MENU_ID_MENU12, item ID 13) sets 11.
		if (AppConfig.getServerType() != Ralnevan.ServerMode.PRODUCTION) {
			switch (item.getItemId()) {
			case MENU_ID_MENU1:
				bahamutDialogMenu();
				// Returns before the switch-over below, so leaving never schedules a server
				// change.
				return false;
			case MENU_ID_MENU2:
				AppConfig.nServer = 1;
				break;
			case MENU_ID_MENU3:
				AppConfig.nServer = 2;
				break;
			case MENU_ID_MENU4:
				AppConfig.nServer = 3;
				break;

			case MENU_ID_MENU5:
				AppConfig.nServer = 4;
				break;
			case MENU_ID_MENU6:
				AppConfig.nServer = 5;
				break;
			case MENU_ID_MENU7:
				AppConfig.nServer = 6;
				break;
			case MENU_ID_MENU8:
				AppConfig.nServer = 7;
				break;
			case MENU_ID_MENU9:
				AppConfig.nServer = 8;
				break;
			case MENU_ID_MENU10:
				AppConfig.nServer = 9;
				break;
			case MENU_ID_MENU11:
				AppConfig.nServer = 10;
				break;
			case MENU_ID_MENU12:
				AppConfig.nServer = 11;
				break;
			case MENU_ID_MENU13:
				AppConfig.nServer = 12;
				break;
			case MENU_ID_MENU14:
				AppConfig.nServer = 13;
				break;

			default:
				// Separators and unknown IDs are reported as handled without any action.
				return true;
			}

			// Restart through the dummy activity with the selected server
			Handler hdl = new Handler();
			// After 1000 ms the runnable reads nServer, passes it as the int extra "type" to
			// BahamutDummyActvity, starts it with the application context and then finishes this
			// activity.
			hdl.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(WebGameFrameworkActivity.this
							.getApplication(), BahamutDummyActvity.class);
					Log.v(TAG, "run AppConfig.nServer" + AppConfig.nServer);
					i.putExtra("type", AppConfig.nServer);
					startActivity(i);

					WebGameFrameworkActivity.this.finish();
				}
			}, 1000);
			return true;
		} else {
			// In production only the leave item is handled, with a plain yes/no quit dialog; every
			// other ID is ignored but still reported as handled.
			switch (item.getItemId()) {
			case MENU_ID_MENU1:
				showQuitGameDialog();
				break;

			default:
				break;
			}
			return true;
		}
	}
	
	private void showQuitGameDialog() {
		// The negative button's empty listener only dismisses; the positive one finishes the
		// activity.
		new AlertDialog.Builder(this)
				.setTitle("离开游戏")
				.setMessage("您确定要离开游戏?").setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})

				.show();
	}

	public final String getReloadUrl() {
		return reloadUrl;
	}

	public final void setReloadUrl(String reloadUrl) {
		this.reloadUrl = reloadUrl;
	}

	public final ProgressDialog getDialog() {
		return dialog;
	}

	public final void setDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}

}
