package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.HideBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.JavaScriptInterface;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.ReauthorizeCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.ShowBankUICommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WGFWebViewClient extends WebViewClient {
  private static String TAG = "WGFWebViewClient";

  private WebGameFrameworkActivity activity;

  /**
   * Built and filled in the constructor; every native branch of shouldOverrideUrlLoading ends in
   * one of its execute calls, keyed by a path such as "/reauthorize".
   */
  protected CommandExecutor commandExecutor = null;

  /**
   * Assigned only in onPageStarted, so dispatchEnterButtonEvent needs a page to have started
   * first.
   */
  private WGFWebView webView;

  /**
   * Set by loadAppVersion; if the lookup fails it stays null, and the injected getAppVersion then
   * returns the string "null".
   */
  private String appVersion;

  private static final String SCHEME_SPHYBRID = "sphybrid://";

  /**
   * Replaced on each page start other than the error page; the check methods set their callbacks
   * on whichever instance is current.
   */
  private JavaScriptInterface jsInterface;

  /**
   * loadAppVersion runs here so that appVersion is ready before setupElements injects it on the
   * first finished page.
   */
  public WGFWebViewClient(WebGameFrameworkActivity activity) {
    this.activity = activity;
    this.commandExecutor = new CommandExecutorImpl(activity);
    registerCommand(commandExecutor);
    this.hasLaunchingLoggerDumped = false;
    loadAppVersion();
  }

  /**
   * The keys carry a leading slash, matching the "/reauthorize#url=" and "/purchase_item#..."
   * strings this class executes directly.
   */
  protected void registerCommand(CommandExecutor commandExecutor) {
    commandExecutor.register("/reauthorize", new ReauthorizeCommand());
    commandExecutor.register("/purchase_item", new PurchaseItemCommand());
    commandExecutor.register("/show_bank_ui", new ShowBankUICommand());
    commandExecutor.register("/show_balance_button", new ShowBalanceButtonCommand());
    commandExecutor.register("/hide_balance_button", new HideBalanceButtonCommand());
  }

  protected WebGameFrameworkActivity getActivity() {
    return this.activity;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // The cast requires every WebView using this client to be a WGFWebView.
    webView = (WGFWebView) view;
    // Start the progress view
    activity.getGameViewController().showProgressView();
    // Skipping the error page stops a loop: loading it starts another page whose URL equals the
    // error path, so the connectivity check does not run again.
    if (!url.equals(AppConfig.getHtmlErrorPath())) {
      if (!isConnected(view.getContext())) {
        // Loading the error page does not return early, so the interface setup below still runs
        // for the original URL.
        webView.loadUrl(AppConfig.getHtmlErrorPath());
      }
      jsInterface = activity.getGameViewController().newJavaScriptInterface();
      webView.addJavascriptInterface(jsInterface, "sphybrid_android");
      activity.getGameViewController().webPageStarted(view, url);
    }
  }

  /**
   * Makes the timing logger record and dump only on the first finished page.
   */
  private boolean hasLaunchingLoggerDumped;

  @Override
  public void onPageFinished(WebView view, String url) {
    Log.v(TAG, "onPageFinished");
    // Stop the progress view
    activity.getGameViewController().hideProgressView();
    if (!hasLaunchingLoggerDumped) {
      activity.getTimingLogger().addSplit("onPageFinished");
      activity.getTimingLogger().dumpToLog();
      hasLaunchingLoggerDumped = true;
    }
    activity.getGameViewController().webPageFinished(view, url);
    // Runs on every finished page, including the error page, so window.sphybrid is rebuilt after
    // each load.
    setupElements((WGFWebView) view);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String url) {
    activity.getGameViewController().webPageReceivedError(view, url);
  }

  public void dispatchEnterButtonEvent() {
    // Fires a synthetic touchend on the injected enterButton div; if setupElements has not run on
    // this page, the guard makes it a no-op.
    String jsString = "(function(){ if(window.sphybrid && window.sphybrid.enterButton) {   var touchEvent = document.createEvent(\"MouseEvents\");   touchEvent.initEvent(\"touchend\", true, true);   window.sphybrid.enterButton.dispatchEvent(touchEvent); }})();";
    webView.invokeJS(jsString);
  }

  public void checkEnterButtonEnabled(WGFWebView webView) {
    // Setting a new callback replaces the old one, so only one query's answer is handled at a
    // time.
    jsInterface.setCallback(new JavaScriptInterface.Callback() {
      @Override
      public void onComplete(String responseString) {
        Log.d(TAG, "response:" + responseString);
        // Only the exact text "true" counts as enabled; "false", "undefined" or anything else
        // disables the button.
        final boolean isButtonVisible = responseString.equals("true");
        // Interface callbacks arrive on a WebView background thread, so the controller update is
        // posted to the UI thread.
        WGFWebViewClient.this.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            WGFWebViewClient.this.getActivity().getGameViewController().setEnterButtonEnabled(isButtonVisible);
          }
        });
      }
    });
    String checkStatusScript =
        "if(sphybrid_android) sphybrid_android.sendMessage((function () { if (window.sphybrid && "
            + "window.sphybrid.enterButton) {  return window.sphybrid.enterButton.enabled; } else {  return false; } })());";
    webView.invokeJS(checkStatusScript);
  }

  /**
   * A null active network, meaning none is available, is reported as not connected.
   */
  public boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni != null) {
      return ni.isConnected();
    } else {
      return false;
    }

  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // if the url is a game page other than "/_reauthorize", set this url to being reloaded
    boolean result = true;
    // Every game-server URL except reauthorize ones is remembered before routing, so the
    // reauthorize branch below can send the user back to the last game page.
    if (url.startsWith(AppConfig.getGameServerURL()) && url.indexOf(AppConfig.getGameServer() + "_reauthorize") == -1) {
      activity.setReloadUrl(url);
    }
    // Matches "mailto:" anywhere in the URL; result stays true, so the WebView does not load it.
    if (url.indexOf("mailto:") != -1) {
      openMail(view, url);
    } else if (url != null && url.startsWith(SCHEME_SPHYBRID)) {
      try {
        // An unsupported command is logged and dropped, and true is still returned, so the page
        // does not navigate.
        commandExecutor.execute(url);
      } catch (UnsupportedCommandException e) {
        Log.i(TAG, "Unsupported sphybrid command: " + url);
      }
    } else {
      if (url.indexOf(AppConfig.getGameServer() + "_reauthorize") != -1) {
        try {
          String tmpUrl = "";
          if (activity.getReloadUrl() != null) {
            // Strips the server prefix: a remembered URL of server URL plus "game/top" gives
            // "game/top". With none remembered, the command receives an empty url.
            tmpUrl = activity.getReloadUrl().substring(AppConfig.getGameServerURL().length());
          }
          Log.v(TAG, "GETPREURL: " + tmpUrl);
          // WGF callback with the pre-url
          commandExecutor.execute("/reauthorize#url=" + tmpUrl);
          // Returns only on success; if the command is unsupported, the URL falls through to the
          // purchase check and then the controller.
          return true;
        } catch (UnsupportedCommandException e) {
          Log.i(TAG, "Unsupported sphybrid command: " + url);
        }
      }
      Log.v(TAG, "Pre URL: " + url);
      // Purchase URLs are turned into a purchase_item command and kept from loading, because
      // result stays true.
      if (url.indexOf("/_purchase?") != -1) {
        purchaseProcess(url);
      } else {
        result = activity.getGameViewController().webPageShouldOverrideUrlLoading(view, url);
      }
    }
    return result;
  }

  public void openMail(WebView view, String url) {
    Uri uri = Uri.parse(url);
    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
    i.putExtra(Intent.EXTRA_SUBJECT, "");
    i.putExtra(Intent.EXTRA_TEXT, "");
    view.getContext().startActivity(i);
  }

  private void purchaseProcess(String param) {
    String ncid = null;
    String finishUrl = null;
    Pattern p = Pattern.compile("https*://.*?transactionId=(.*)\\&item_id.*&finish_url=(.*)");
    Matcher m = p.matcher(param);
    if (m.find()) {
      ncid = m.group(1);
      finishUrl = m.group(2);
    }
    try {
      commandExecutor.execute("/purchase_item#transaction_id=" + ncid + "&finishUrl=" + finishUrl);
    } catch (UnsupportedCommandException e) {
      Log.i(TAG, "Unsupported sphybrid command: " + param);
    }

  }

  public JavaScriptInterface getJavaScriptInterface() {
    return this.jsInterface;
  }

  public void setupElements(WGFWebView webView) {
    // Four scripts run in order: the first resets window.sphybrid, which also clears
    // callbackRegistry; the next two add to that object; the last announces readiness, so page
    // listeners see the whole object.
    StringBuilder jsString = new StringBuilder();
    // setup global window.sphybrid object
    jsString
        .append("window.sphybrid = {};")
        .append("window.sphybrid.callbackRegistry = [];")
        .append("window.sphybrid.enterButton = document.createElement('div');")
        .append("window.sphybrid.enterButton.enabled = false;")
        .append("window.sphybrid.enterButton._hasLoadURLInvoked = false;")
        .append("window.sphybrid.showBankUI = function(){ location.href=\"sphybrid:///show_bank_ui\"; };")
        .append("window.sphybrid.reauthorize = function(redirectURL){ location.href=\"sphybrid:///reauthorize#url=\" + encodeURIComponent(redirectURL); };")
        .append("window.sphybrid.getAppVersion = function(){ return \"").append(appVersion).append("\"; };")
        .append("window.sphybrid.enterButton.loadURL = function(url){  window.sphybrid.enterButton._hasLoadURLInvoked = true;  location.href=\"sphybrid:///enter_button_load_url#url=\" + encodeURIComponent(url); };");
    String jsFunctionString = jsString.toString();
    webView.invokeJS(jsFunctionString);

    // Setup window.sphybrid.getWindowWidth and
    // window.sphybrid.getWindowHeight functions
    int width = activity.getGameViewController().getFrameView().getWidth();
    // The frame size is written into the script as fixed numbers, so getWindowWidth and
    // getWindowHeight keep these values until the next page finishes.
    int height = activity.getGameViewController().getFrameView().getHeight();

    jsString.delete(0, jsString.length());
    jsString
        .append("window.sphybrid.getWindowWidth = function(){ return ").append(width).append("; };")
        .append("window.sphybrid.getWindowHeight = function(){ return ").append(height).append("; };")
        .append("window.sphybrid._hasShowBalanceButtonInvoked = false;")
        .append("window.sphybrid.showBalanceButton = function(rect){ if(rect instanceof Array && rect.length == 4){   window.sphybrid._hasShowBalanceButtonInvoked = true;   location.href=\"sphybrid:///show_balance_button#left=\" + rect[0] + \"&top=\" + rect[1] + \"&width=\" + rect[2] + \"&height=\" + rect[3]; }else{  console.log(\"error, invalid rect parameter\");  }};");
    jsFunctionString = jsString.toString();
    webView.invokeJS(jsFunctionString);

    jsString.delete(0, jsString.length());
    // purchaseItem stores the callback at index callbackRegistry.length, so the third call on a
    // page gets cbid 2. dispatchCompleteEvent later looks it up by that id and passes null as the
    // error when errorCode is falsy.
    jsString
        .append("(function(){")
        .append("window.sphybrid.purchaseCallback = document.createElement('div');")
        .append("window.sphybrid.purchaseItem = function(itemId, qty, callback){")
        .append("  var callbackId = window.sphybrid.callbackRegistry.length;")
        .append("  window.sphybrid.callbackRegistry[callbackId] = callback;")
        .append("  location.href=\"sphybrid:///purchase_item#item_id=\" + itemId + \"&qty=\" + qty + \"&cbid=\" + callbackId;")
        .append("};").append("window.sphybrid.purchaseCallback.addEventListener('onPurchaseComplete', function(event) {")
        .append("  window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error);}, false);")
        .append("window.sphybrid.purchaseCallback.dispatchCompleteEvent = function(callbackId, errorCode, description){")
        .append(" var onCompleteEvent = document.createEvent(\"Event\"); ")
        .append("onCompleteEvent.initEvent(\"onPurchaseComplete\", true, true); ")
        .append("onCompleteEvent.callbackId = callbackId; ").append("if(errorCode){  onCompleteEvent.error = {};  ")
        .append("onCompleteEvent.error.errorCode = errorCode;  ").append("onCompleteEvent.error.description = description; ")
        .append("} else {  onCompleteEvent.error = null; }  ").append("window.sphybrid.purchaseCallback.dispatchEvent(onCompleteEvent);")
        .append("}; })();");
    jsFunctionString = jsString.toString();
    webView.invokeJS(jsFunctionString);

    // Dispatch a Dom event
    jsString.delete(0, jsString.length());
    jsString
        .append("(function(){")
        .append("\tvar finishLoadEvent = document.createEvent(\"Event\");")
        .append("\tfinishLoadEvent.initEvent(\"onSPHybridReady\", true, true);")
        .append("\tdocument.dispatchEvent(finishLoadEvent);")
        .append("})();");
    // Dispatched last so that onSPHybridReady handlers can use every function defined above.
    webView.invokeJS(jsString.toString());
  }

  /**
   * Hides the native balance button when the page never called showBalanceButton; when the flag is
   * true, nothing changes.
   */
  public void checkHasShowBalanceButtonInvoked(WGFWebView webView) {
    jsInterface.setCallback(new JavaScriptInterface.Callback() {
      @Override
      public void onComplete(String responseString) {
        Log.d(TAG, "response:" + responseString);
        // As with the enter button, any reply other than the exact text "true" is taken as not
        // invoked.
        final boolean isBalanceButtonVisible = responseString.equals("true");
        WGFWebViewClient.this.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            if (!isBalanceButtonVisible) {
              // call hideBalanceButton
              WGFWebViewClient.this.activity.getGameViewController().hideBalanceButton();
            }
          }
        });
      }
    });
    StringBuilder checkScript = new StringBuilder();
    // The sphybrid_android guard matches the name used in onPageStarted, so this works only after
    // a non-error page has started.
    checkScript.append("if(sphybrid_android) sphybrid_android.sendMessage(")
        .append("(function () {  if (window.sphybrid){   return window.sphybrid._hasShowBalanceButtonInvoked  } else {   return false  } })());");
    String checkStatusScript = checkScript.toString();
    webView.invokeJS(checkStatusScript);
  }

  /**
   * Reads versionName for this package; on NameNotFoundException, appVersion stays null.
   */
  private void loadAppVersion() {
    try {
      String packageName = activity.getPackageName();
      // Get application version
      PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
      appVersion = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns null if loadAppVersion failed.
   */
  public String getVersion() {
    return appVersion;
  }

}
