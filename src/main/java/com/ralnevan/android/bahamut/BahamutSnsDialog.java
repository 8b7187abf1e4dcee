/*
 * Shows a dialog that fills the window and hosts a WebView opened on the given URL for a Weibo
 * share flow. Navigation stays inside the WebView until a URL reaches the share-completion path on
 * service.weibo.com, which closes the dialog. A progress overlay is built the first time the
 * window focus changes, once the WebView has a width. The overlay is shown when a page starts
 * loading and hidden when it finishes. Tapping the header or linearLayout1 closes the dialog, and
 * drag moves on the page are swallowed.
 */
package com.ralnevan.android.bahamut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

public	class 	BahamutSnsDialog extends Dialog	implements View.OnClickListener {

		private WebView wvCenter;

		private WGFAbsoluteLayout progressView;
		private ProgressBar progressBar;
		private String  mUrl;
		private String  mParam;
		private final String TAG = BahamutSnsDialog.class.getSimpleName();
		private final String WEIBO_LOGIN = "/public/login";
		private final String WEIBO_SHARE = "/share/mobile";
		/**
		 * Appended to WEIBO_SINA to form the prefix that ends the dialog.
		 */
		private final String WEIBO_COMPLETE = "/share/msuccess";//close
		public static String WEIBO_SINA = "service.weibo.com";
		private GameViewController gameController;

		
		public BahamutSnsDialog(Context context,GameViewController controller,String url) {
			super(context, R.style.Theme_CustomDialog);
			// Window features must be requested before any content is set, so this runs in the
			// constructor rather than in onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			gameController = controller;
			mUrl = url;
			Log.v(TAG ,"BahamutSnsDialog:"+url);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
	
			setContentView(R.layout.dialog_webview);
			// Stretches the dialog window to fill its parent in both directions.
			this.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			Log.v(TAG ,"onCreate");


			wvCenter = (WebView) findViewById(R.id.web_view_center);  
			wvCenter.setWebViewClient(new Callback());
			wvCenter.requestFocus(View.FOCUS_DOWN);  
			wvCenter.setHorizontalScrollBarEnabled(false);
			WebSettings webSettings = wvCenter.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  
			webSettings.setPluginsEnabled(true);  
			WebChromeClient wccClient = new WebChromeClient();
			wvCenter.setWebChromeClient(wccClient);
			wvCenter.setWebViewClient(new Callback());
			wvCenter.requestFocus(View.FOCUS_DOWN);  
			// The page is loaded only after the clients are installed, so Callback sees the first
			// navigation.
			wvCenter.loadUrl(mUrl);
			findViewById(R.id.header).setOnClickListener(this);
			findViewById(R.id.linearLayout1).setOnClickListener(this);

			// A null progressView tells onWindowFocusChanged that the overlay has not been built
			// yet.
			progressView = null;
			progressBar=null;
			
			// Swallow move events so the page cannot be scrolled
			wvCenter.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                if (event.getAction() == MotionEvent.ACTION_MOVE) 
	                    return true;
	                return false;

	            }
	        });

		}
		
		/**
		 * The WebView's width is 0 until layout, so the overlay is built on the first focus
		 * change. The null check makes this happen only once. The overlay spans the full width,
		 * 300 pixels tall, starting at y 200, and the spinner is placed at offset 50,50.
		 */
		public void onWindowFocusChanged(boolean hasFocus){
			super.onWindowFocusChanged(hasFocus);
			if(progressView == null){
				int W = wvCenter.getWidth();
				Log.v(TAG,"W:"+W);
		    	progressView = new WGFAbsoluteLayout(getContext());
				wvCenter.addView(progressView);
				progressBar = new ProgressBar(getContext(), null,android.R.attr.progressBarStyleLargeInverse);
				progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(W, 200, 50, 50));
				progressView.setFrameRect(0, 200, W, 300);
				progressView.addView(progressBar);
				progressView.setBackgroundColor(Color.TRANSPARENT);  
		    	progressBar.setVisibility(View.VISIBLE);
		    	progressView.setVisibility(View.VISIBLE);
			}
		}

		private class Callback extends WebViewClient{
			public void onPageStarted(WebView view, String url,  
					Bitmap favicon){
					Log.v(TAG , "onPageStarted(progressBar.isShown()"+(progressView != null && progressView.isShown()));
				  // Until the overlay exists, page starts do nothing.
				  if(progressView != null && !progressView.isShown())
					  progressView.setVisibility(View.VISIBLE);

				}
						
			public boolean shouldOverrideUrlLoading(WebView view, final String strUrl){ 
				Log.v(TAG , "shouldOverrideUrlLoading:"+strUrl);
				// Strip the scheme and "://" before comparing against the completion page
				String tempUrl = strUrl.replace("https", "").replace("http", "").substring(3);
				String tempWeibo = WEIBO_SINA+WEIBO_COMPLETE;
				// On the completion URL the dialog closes; every other URL is loaded into this
				// same WebView, and returning true keeps it from being handed to another app.
				if(tempUrl.startsWith(tempWeibo)){
					 dismiss();
					return false;
				}else{
					view.loadUrl(strUrl);
				}

				return true; 
			}
			
			public void onPageFinished(WebView view, String url){
				Log.v(TAG , "onPageFinished:"+url);
				Log.v(TAG , "onPageFinished(progressBar.isShown()"+(progressView != null && progressView.isShown()));
				 // Hides rather than removes the overlay, so the next onPageStarted can show it
				 // again.
				 if(progressView != null && progressView.isShown())
					 progressView.setVisibility(View.INVISIBLE);
			}
			

		}
		@Override
		public void onClick(View v) {

			// Both branches fall through to dismiss, so a tap on either registered view closes the
			// dialog.
			switch (v.getId()) {
				case R.id.header:	
					break; 
				default:
					break;
			}
			dismiss();
		}	

			}
