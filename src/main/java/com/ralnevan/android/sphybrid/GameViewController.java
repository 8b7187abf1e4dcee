/*
 * Owns the game's web screen: a frame layout holding a full-size WGFWebView, a header, an optional
 * footer and a small centered progress overlay, plus a balance button and a spinner dialog that
 * are created on demand. The constructor builds the views and posts layoutWidgets, and show
 * attaches the frame to the activity's rootLayout. In-app navigation funnels through loadURL. The
 * page callbacks webPageStarted, webPageShouldOverrideUrlLoading and webPageFinished match URL
 * substrings to switch the bars, the balance button and the loading dialogs, steered by the shared
 * flags flagTutorial and bTouchFooter.
 */
package com.ralnevan.android.sphybrid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.bahamut.BahamutFooterView;
import com.ralnevan.android.bahamut.BahamutHeaderView;
import com.ralnevan.android.bahamut.BahamutSnsDialog;
import com.ralnevan.android.bahamut.BahamutUniqueId;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBar;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.command.JavaScriptInterface;
import com.ralnevan.android.sphybrid.utils.AddViewerIdToUrl;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.utils.WebUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

public class GameViewController {
  private static String TAG = "DashboardViewController";

  /**
   * Header and footer heights in units of an 800-tall design. layoutWidgets scales them by screen
   * height, but the touch listener compares them directly to raw pixel positions.
   */
  private int HeaderBaseHeight = 100;

  private int FooterBaseHeight = 100;

  private WGFAbsoluteLayout frameView;

  private WGFWebView webView;

  private WGFWebViewClient webViewClient;

  private BahamutFooterView footerView;

  private BahamutHeaderView headerView;

  private BalanceButton balanceButton;

  private WGFAbsoluteLayout progressView;

  private ProgressBar progressBar;

  private ProgressDialog progressDialog;

  private WebGameFrameworkActivity activity;

  /**
   * True from construction until isTutorial sees a finished page that matches none of its tutorial
   * patterns. Nothing in this class sets it back to true after that, so tutorial mode ends only
   * once.
   */
  private boolean flagTutorial;

  /**
   * Cleared by isHeaderFooter on flash pages and set again on ordinary pages. While it is false,
   * touches near the screen edges don't bring back the header and footer.
   */
  private boolean bTouchFooter;

  private int balanceButtonLeft;

  private int balanceButtonTop;

  private String userID;

  private final String URL_DEVICE_REGIST = "device_regist/result";

  private final String URL_TWITTER_LINK = "twitter_link";

  private final String URL_BROWSER = "browser:";

  public GameViewController(WebGameFrameworkActivity activity) {
    this.activity = activity;

    // FrameView
    frameView = new WGFAbsoluteLayout(activity);

    // WebView
    webView = new WGFWebView(activity);
    webView.setWebChromeClient(new WebChromeClient());
    webViewClient = new WGFWebViewClient(activity);
    webView.setWebViewClient(webViewClient);
    // CookieSyncManager.getInstance requires that createInstance has already run in this process.
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().removeExpiredCookie();
    CookieSyncManager.getInstance().startSync();
    // Index 0 makes the web view the first child, so the footer, header and progress overlay added
    // later are drawn above it.
    frameView.addView(webView, 0);

    // Footer image
    if (AppConfig.isFooterVisible()) {
      footerView = new BahamutFooterView(activity, this);
      frameView.addView(footerView);
    }

    // Header image
    headerView = new BahamutHeaderView(activity, this);
    frameView.addView(headerView);

    // progress
    progressView = new WGFAbsoluteLayout(activity);
    frameView.addView(progressView);

    // progress bar
    progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLargeInverse);
    progressView.addView(progressBar);

    // グラデーション
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0 });
    gradient.setCornerRadius(4);
    progressView.setBackgroundDrawable(gradient);

    // レイアウト計算
    frameView.post(new Runnable() {
      @Override
      public void run() {
        // Deferred with post, so layoutWidgets runs later from the UI thread's message queue
        // instead of inside the constructor.
        layoutWidgets();
      }
    });

    // Tutorial mode starts on, so the bars stay under isTutorial's control until the first
    // non-tutorial page finishes.
    flagTutorial = true;
    bTouchFooter = true;
    webView.requestFocus(View.FOCUS_DOWN);
    webView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!flagTutorial) {
          if (bTouchFooter) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
              int H = ScreenUtils.getScreenHeight();
              // Acts only on a finger lift, outside tutorial mode and while edge touches are
              // allowed. With a screen height of 1280, a y value below 100 or above 1180 reshows
              // the bars.
              if ((event.getY() < HeaderBaseHeight) || (event.getY() > H - FooterBaseHeight)) {
                Log.v(TAG, "showHeaderFooter");
                showHeaderFooter();
              }
            }
          }
        }
        // Returning false leaves the event unconsumed, so the web view still handles every touch.
        return false;
      }
    });

  }

  protected WGFWebViewClient createWebViewClient() {
    return new WGFWebViewClient(activity);
  }

  protected GameHeaderView createHeaderView() {
    return new GameHeaderView(activity, this);
  }

  protected GameFooterView createFooterView() {
    return new GameFooterView(activity, this);
  }

  public void layoutWidgets() {
    // Size
    Display display = activity.getWindowManager().getDefaultDisplay();
    int W;
    int H;
    int screenHeight = 0;
    int screenWidth = 0;
    // Width and height are swapped when the display is wider than it is tall, so W is always the
    // shorter side and layout is computed for portrait. A 1280 by 720 display gives W 720 and H
    // 1280.
    if (display.getHeight() < display.getWidth()) {
      H = screenHeight = display.getWidth();
      W = screenWidth = display.getHeight();
    }
    else {
      W = screenWidth = display.getWidth();
      H = screenHeight = display.getHeight();
    }

    Rect mainFrameRect = new Rect();
    Window window = activity.getWindow();
    View decorView = window.getDecorView();
    decorView.getWindowVisibleDisplayFrame(mainFrameRect);
    // The status bar height is derived from the visible window frame and logged, then set to 0, so
    // every subtraction of statusBarHeight below removes nothing.
    int statusBarHeight = (screenHeight - mainFrameRect.height());
    Log.v(TAG, "statusBarHeight " + statusBarHeight);
    statusBarHeight = 0;
    // With H 1280, HS is 1.6, and the base height 100 becomes a 160-pixel header after the int
    // cast truncates.
    float HS = H / 800.0f;

    // headerView Size
    int headerHeight = (int) (HeaderBaseHeight * HS);

    // footerView Size
    int footerHeight = 0;
    if (AppConfig.isFooterVisible()) {
      footerHeight = (int) (FooterBaseHeight * HS);
    }

    // webView Size
    int webViewHeight = H;
    Log.v(TAG, "webViewHeight " + webViewHeight);

    // frameView
    frameView.setFrameRect(0, 0, W, H - statusBarHeight);

    // webView
    webView.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(0, 0, W, H));

    // headerView
    headerView.setFrameRect(0, 0, W, headerHeight);
    headerView.layoutSubviews();

    // progressView
    int progressViewSize = 60;
    // With W 720 and H 1280, the 60-pixel overlay is centered at left 330 and top 610. The bar
    // inside is inset 4 on each side, which leaves 52 by 52.
    int progressViewLeft = (W - progressViewSize) / 2;
    int progressViewTop = (H - statusBarHeight - progressViewSize) / 2;
    progressView.setFrameRect(progressViewLeft, progressViewTop, progressViewSize, progressViewSize);

    // progressBar
    int inset = 4;
    progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(inset, inset, progressViewSize - inset * 2, progressViewSize - inset
        * 2));

    // footerView
    if (footerView != null) {
      footerView.setFrameRect(0, H - footerHeight - statusBarHeight, W, footerHeight);
      footerView.layoutSubviews();
    }

    // 残高ボタン
    setBalanceButtonTop(screenHeight - footerHeight - 70);
    // With a 720 by 1280 screen and a 160-pixel footer, this gives left 560 and top 1050, 70 above
    // the footer. The 160 width used in isBalanceButton then reaches the right edge exactly.
    setBalanceButtonLeft(screenWidth - 160);

  }

  public void show() {
    frameView.getParent();
    // The frame must not already have a parent, because addView throws in that case, so this is
    // meant to run once.
    LinearLayout layout = (LinearLayout) activity.findViewById(R.id.rootLayout);
    layout.addView(frameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    frameView.setVisibility(View.VISIBLE);
  }

  public WGFWebView getWebView() {
    return webView;
  }

  public void showProgressView() {
    progressBar.setVisibility(View.VISIBLE);
    progressView.setVisibility(View.VISIBLE);
  }

  public void hideProgressView() {
    progressBar.setVisibility(View.INVISIBLE);
    progressView.setVisibility(View.INVISIBLE);
  }

  public GameViewController loadGameTop() {
    this.loadURL(AppConfig.getGameTopURL());

    return this;
  }

  public GameViewController loadGameTopWithSessionID(String sessionId) {
    // The session ID is appended as a new query string, so the top URL is expected to carry none
    // already.
    this.loadURL(AppConfig.getGameTopURL() + "?session_id=" + sessionId);

    return this;
  }

  public void loadUrlWithSessionID(String url, String sessionId) {
    this.loadURL(url + "?session_id=" + sessionId);
  }

  public void setEnterButtonEnabled(boolean enabled) {
    if (footerView != null) {
      footerView.setEnterButtonEnabled(enabled);
    }
  }

  /**
   * Game-server URLs are remembered through setReloadUrl unless they contain the game server
   * followed by _reauthorize or null. Every URL then passes through WebUtils.editUrl with an
   * AddViewerIdToUrl built from userID, which stays null until setUserID runs.
   */
  public void loadURL(String url) {
    // ゲームサーバーのページで、ログインとデータ破棄以外の場合 URLを保存する
    if (url.startsWith(AppConfig.getGameServerURL()) && url.indexOf(AppConfig.getGameServer() + "_reauthorize") == -1 && url.indexOf(AppConfig.getGameServer() + "null") == -1) {
      activity.setReloadUrl(url);
    }
    webView.loadUrl(WebUtils.editUrl(url, new AddViewerIdToUrl(userID)));
  }

  public JavaScriptInterface newJavaScriptInterface() {
    return new JavaScriptInterface(activity);
  }

  public WGFWebViewClient getWebViewClient() {
    return webViewClient;
  }

  public WGFAbsoluteLayout getFrameView() {
    return frameView;
  }

  /**
   * Always discards any existing button and builds a new one from Service at the given absolute
   * rectangle.
   */
  public void showBalanceButton(Rect rectBalanceButton) {
    // 今の残高ボタンを初期
    if (balanceButton != null) {
      frameView.removeView(balanceButton);
      balanceButton = null;
    }

    // 新しいの残高ボタンを生成
    balanceButton = Service.getBalanceButton(rectBalanceButton);
    frameView.addView(balanceButton);
    balanceButton.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(rectBalanceButton.left, rectBalanceButton.top, rectBalanceButton.width(), rectBalanceButton.height()));
  }

  /**
   * Unlike the Rect overload, this does nothing when a button already exists, so a new position
   * takes effect only after hideBalanceButton. Service gets only the size, at origin 0,0, and the
   * layout params supply the position.
   */
  public void showBalanceButton(WGFViewRect rectViewBalanceButton) {
    if (balanceButton == null) {
      Log.v(TAG, "showBalanceButton:");
      Rect rectBalanceButton = new Rect(0, 0, rectViewBalanceButton.width, rectViewBalanceButton.height);
      balanceButton = Service.getBalanceButton(rectBalanceButton);
      balanceButton.setLayoutParams(rectViewBalanceButton.getLayoutParams());
      frameView.addView(balanceButton);
    }
  }

  public void webPageStarted(WebView view, String url) {
    Log.v(TAG, "webPageStarted:" + url);
    // Any URL containing timeout is treated as a failed load and replaced by the error page, and
    // the header logic is skipped.
    if (url.indexOf("timeout") > -1) {
      webPageReceivedError(view, url);
    }
    else {
      isHeaderFooter(url);
    }
  }

  public void hideBalanceButton() {
    // 残高ボタンを初期
    if (balanceButton != null) {
      frameView.removeView(balanceButton);
      balanceButton = null;
    }
  }

  public void onDestroy() {
    try {
      // Loading is stopped and the clients are detached before destroy. Afterwards webView is
      // null, so getWebView returns null. Exceptions are only logged.
      webView.stopLoading();
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.destroy();
      webView = null;
    } catch (Exception e) {
      Log.e("GameViewController", "failed in setting progress: " + e.getMessage());
    }

  };

  public void showHeaderFooter() {
    isHeaderFooter(webView.getUrl());
  }

  public void hideHeaderFooter() {
    headerView.animationHide();
    footerView.animationHide();
  }

  public GameViewController loadGamePath(String path) {
    this.loadURL(AppConfig.getGameTopURL() + path);

    return this;
  }

  public boolean webPageShouldOverrideUrlLoading(WebView view, String url) {
    Log.v(TAG, "webPageShouldOverrideUrlLoading:" + url);
    String weiboDomain = url.replace("https", "").replace("http", "").substring(3);

    // Branches are tried in order and the first match wins. Device registration also requires the
    // host to be the game server's, and it re-sends the URL as a POST whose body is the device's
    // unique ID.
    if (url.indexOf(URL_DEVICE_REGIST) > -1 && isGameServerUrl(url)) {
      view.stopLoading();
      String UdidAuth = BahamutUniqueId.getUniqueId(activity);
      Log.v(TAG, "Bahamut:UdidAuth:" + UdidAuth);
      view.postUrl(url, UdidAuth.getBytes());
    }
    else if (url.indexOf(URL_TWITTER_LINK) > -1) {
      view.stopLoading();
      BahamutSnsDialog snsDialog = new BahamutSnsDialog(activity, this, url);
      snsDialog.show();
    }
    else if (weiboDomain.startsWith(BahamutSnsDialog.WEIBO_SINA)) {
      view.stopLoading();
      BahamutSnsDialog snsDialog = new BahamutSnsDialog(activity, this, url);
      snsDialog.show();
    }
    else if (url.indexOf(URL_BROWSER) > -1) {
      view.stopLoading();
      // Everything after the first browser: marker is opened with an ACTION_VIEW intent, and the
      // web view stays on its current page.
      String strUrl = url.substring(url.indexOf(URL_BROWSER) + URL_BROWSER.length());
      Uri uri = Uri.parse(strUrl);
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      this.getActivity().startActivity(i);
    }
    else {
      // Remaining URLs go through loadURL, so its rules still apply. Returning true on every
      // branch means the web view never loads a URL on its own here.
      loadURL(url);
    }
    return true;
  }

  private boolean isGameServerUrl(String url) {
    String host = Uri.parse(url).getHost();
    String gameHost = Uri.parse(AppConfig.getGameServerURL()).getHost();
    return host != null && host.equalsIgnoreCase(gameHost);
  }

  public void webPageFinished(WebView view, String url) {
    Log.v(TAG, "webPageFinished:" + url);
    if (url.indexOf(AppConfig.getGameServer() + "error") != -1) {
      activity.getDialog().dismiss();
    }

    // チュートリアル判断
    isTutorial(url);
    isBalanceButton(url);

    // The spinner survives pages whose URL contains _purchase, so it stays up until a later page
    // without that marker finishes or hideSpinner runs.
    if (progressDialog != null) {
      // ローディング画面隠し
      if (url.indexOf("_purchase") < 0) {
        hideSpinner();
      }
    }

    if (url.indexOf("quest/life_empty") > -1) {
      headerView.visibleShow();
      if (footerView != null) {
        footerView.visibleShow();
      }
    }

  }

  public void webPageReceivedError(WebView view, String url) {
    Log.v(TAG, "webPageReceivedError:" + url);
    view.stopLoading();
    view.loadUrl(AppConfig.getHtmlErrorPath());
  }

  public void hideSpinner() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * チュートリアルタイプか判断　HeaderとFooter表示
   */
  public void isTutorial(String url) {
    // Acts only while in tutorial mode. Pages matching tutorial, data:text/html, _reauthorize,
    // mypage or bonus_event keep the mode and hide the bars. The first finished page matching none
    // of these ends the mode and shows the bars.
    if (flagTutorial) {
      if (url.indexOf("tutorial") > -1 || url.indexOf("html/tutorialError.html") > -1 || url.indexOf("data:text/html") > -1) {
        flagTutorial = true;
        headerView.animationHide();
        if (footerView != null) {
          footerView.animationHide();
        }
      }
      else if (url.indexOf("_reauthorize") > -1) {
        flagTutorial = true;
        headerView.animationHide();
        if (footerView != null) {
          footerView.animationHide();
        }
      }
      else if (url.indexOf("mypage") > -1) {
        flagTutorial = true;
        headerView.animationHide();
        if (footerView != null) {
          footerView.animationHide();
        }
      }
      else if (url.indexOf("bonus_event") > -1) {
        flagTutorial = true;
        headerView.animationHide();
        if (footerView != null) {
          footerView.animationHide();
        }
      }
      else {
        flagTutorial = false;
        headerView.animationShow();
        if (footerView != null) {
          footerView.animationShow();
        }
      }
    }
  }

  /**
   * ゲーム画面の場合、ヘッダとフッター隠し
   */
  public void isHeaderFooter(String url) {
    Log.v(TAG, "isHeaderFooter:" + url);
    // Outside tutorial mode, payment pages show the activity's dialog, flash pages hide the bars
    // and the balance button, and every other page restores edge touches and shows the bars.
    if (!flagTutorial) {
      if (url.indexOf("gacha/charge") > -1 || url.indexOf("gacha/campaign") > -1 || url.indexOf("shop/pay") > -1
          || url.indexOf("shop_gachaticket/pay") > -1) {
        this.getActivity().getDialog().show();
      }
      else if (url.indexOf("gacha/exec_flash") > -1 || url.indexOf("flash_raid_battle") > -1 || url.indexOf("smart_phone_flash") > -1
          || url.indexOf("boss_play_swf") > -1 || url.indexOf("battle/flash") > -1) {
        bTouchFooter = false;
        // Passing true also removes disk-cached files, not only the memory cache.
        webView.clearCache(true);
        headerView.animationHide();
        if (footerView != null) {
          footerView.animationHide();
        }
        hideBalanceButton();
        this.getActivity().getDialog().dismiss();
      }
      else {
        bTouchFooter = true;
        Log.v(TAG, "headerView.animationShow():" + url);
        headerView.animationShow();
        if (footerView != null) {
          footerView.animationShow();
        }
      }
    }
    else {
      // In tutorial mode, only a URL containing flashParam=& has an effect, and it dismisses the
      // dialog.
      if (url.indexOf("flashParam=&") > -1) {
        // フラッシュロード完了後、自動的にローディング画面隠し
        this.getActivity().getDialog().dismiss();
      }
    }
  }

  public void setRalnevanToolBarVisibility(DynamicMenuBar ralnevanBahamutMenu, int visibility) {
    ralnevanBahamutMenu.setMenubarVisibility(visibility);
    ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    ralnevanBahamutMenu.setMenubarVisibility(visibility);
    ralnevanBahamutMenu.setMenuIconGravity(Gravity.LEFT | Gravity.TOP);
    // The menu is detached from any current parent first, because a view can have only one parent
    // and addContentView would otherwise throw.
    if (ralnevanBahamutMenu.getParent() != null) {
      ((ViewGroup) ralnevanBahamutMenu.getParent()).removeView(ralnevanBahamutMenu);
    }
    activity.addContentView(ralnevanBahamutMenu, parms);
  }

  public void isBalanceButton(String url) {
    // The button appears only on the game server's shop or _purchase pages. Flash, advise and
    // exec_flash pages among them hide it, because the exclusion is checked before any show.
    if (url.indexOf(AppConfig.getGameServer() + "shop") > -1 || url.indexOf(AppConfig.getGameServer() + "_purchase") > -1) {
      if (url.indexOf("smart_phone_flash") > -1 || url.indexOf("advise") > -1 || url.indexOf(AppConfig.getGameServer() + "gacha/exec_flash") > -1) {
        // 残高ボタン非表示
        hideBalanceButton();
      }
      else {
        // 購入完了
        if (url.indexOf(AppConfig.getGameServer() + "shop/result") > -1) {
          // Hiding first forces a rebuild at the current position, because the WGFViewRect
          // overload skips when a button already exists.
          hideBalanceButton();
          showBalanceButton(new WGFViewRect(getBalanceButtonLeft(), getBalanceButtonTop(), 160, 60));
        }
        else {
          showBalanceButton(new WGFViewRect(getBalanceButtonLeft(), getBalanceButtonTop(), 160, 60));
        }
      }

    }
    else {
      // 残高ボタン非表示
      hideBalanceButton();
    }

  }

  public void showSpinner(String message) {
    // At most one spinner exists. While one is showing, further calls are ignored along with their
    // message.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(message);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(false);
      progressDialog.setCancelable(true);
      progressDialog.show();
    }
  }

  public void setUserID(String userID) {
    this.userID = userID;
  }

  public String getUserID() {
    return userID;
  }

  public WebGameFrameworkActivity getActivity() {
    return activity;
  }

  public int getBalanceButtonLeft() {
    return balanceButtonLeft;
  }

  public void setBalanceButtonLeft(int balanceButtonLeft) {
    this.balanceButtonLeft = balanceButtonLeft;
  }

  public int getBalanceButtonTop() {
    return balanceButtonTop;
  }

  public void setBalanceButtonTop(int balanceButtonTop) {
    this.balanceButtonTop = balanceButtonTop;
  }

  public boolean getFlagTutorial() {
    return flagTutorial;
  }
}
