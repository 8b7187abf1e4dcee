/*
 * Builds the footer bar of the hybrid game screen: four custom buttons that open configured URLs
 * through the controller, an enter button whose click goes to the controller's web view client,
 * and a background image from assets. The constructor stores the controller before createView
 * runs, because the click handlers wired there call back into it. layoutSubviews places the
 * buttons later, passing fixed design rectangles through ScreenUtils to fit the real screen.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class GameFooterView extends WGFAbsoluteLayout {

	/**
	 * Receives every footer click; it must be set before createView because the handlers reach it
	 * through this field.
	 */
	protected GameViewController dashboardVC;
	
	private WGFImageButton customButton1;
	private WGFImageButton customButton2;
	private WGFImageButton customButton3;
	private WGFImageButton customButton4;
	private WGFImageButton enterButton;
	private static String KEY_CUSTOM1 = "customButton1";
	private static String KEY_CUSTOM2 = "customButton2";
	private static String KEY_CUSTOM3 = "customButton3";
	private static String KEY_CUSTOM4 = "customButton4";
	private static String KEY_ENTER = "enterButton";

	public GameFooterView(Context context, GameViewController vc) {
		super(context);
		dashboardVC = vc;
		createView(context);
	}

	protected void createView(Context context) {
		customButton1 = new WGFImageButton(context);
		customButton2 = new WGFImageButton(context);
		customButton3 = new WGFImageButton(context);
		customButton4 = new WGFImageButton(context);
		enterButton = new WGFImageButton(context);
		
		// All loads share one try block, so the first image that fails skips every load after it,
		// while the buttons are still wired and added.
		try {
			customButton1.loadImage("custom_button1.png", WGFImageButton.State.Normal);
			customButton2.loadImage("custom_button2.png", WGFImageButton.State.Normal);
			customButton3.loadImage("custom_button3.png", WGFImageButton.State.Normal);
			customButton4.loadImage("custom_button4.png", WGFImageButton.State.Normal);
			// Custom buttons reuse the normal image for the pressed state; the enter button
			// instead gets a separate disabled image.
			customButton1.loadImage("custom_button1.png", WGFImageButton.State.Pressed);
			customButton2.loadImage("custom_button2.png", WGFImageButton.State.Pressed);
			customButton3.loadImage("custom_button3.png", WGFImageButton.State.Pressed);
			customButton4.loadImage("custom_button4.png", WGFImageButton.State.Pressed);

			enterButton.loadImage("enter_button.png", WGFImageButton.State.Normal);
			enterButton.loadImage("enter_button_disable.png", WGFImageButton.State.Disabled);
		} catch (WGFImageButton.UnsupportedStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		setCustomEventHandlers();
		addView(customButton1);
		addView(customButton2);
		addView(customButton3);
		addView(customButton4);
		// Goes through loadBackgroundImage, so the footer base image comes from the same assets
		// folder as other footer images.
		loadBackgroundImage("footer_base.png");
	}

	public void layoutSubviews() {
		
		// Example: with a 25-pixel status bar, 800 - 25 - 70 = 705, so a 70-high button starting
		// there ends at 775.
		int enterButtonTop = 800 - ScreenUtils.getStatusBarHeight() - 70;
		// The double-brace initializer builds a fresh anonymous HashMap on each call; its keys
		// must match the KEY_* lookups below for every button to find its rect.
		HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() { {
			put(KEY_CUSTOM1   ,new WGFViewRect( 0 , 0, 90, 50));
			put(KEY_CUSTOM2  ,new WGFViewRect( 95, 0, 90, 50));
			put(KEY_CUSTOM3   ,new WGFViewRect(295, 0, 90, 50));
			put(KEY_CUSTOM4  ,new WGFViewRect(390, 0, 90, 50));
			put(KEY_ENTER  ,new WGFViewRect(205, enterButtonTop, 70, 70));
		}};
		HashMap<String, WGFViewRect> rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);
		customButton1.setLayoutParams(rects.get(KEY_CUSTOM1).getLayoutParams());
		customButton2.setLayoutParams(rects.get(KEY_CUSTOM2).getLayoutParams());
		customButton3.setLayoutParams(rects.get(KEY_CUSTOM3).getLayoutParams());
		customButton4.setLayoutParams(rects.get(KEY_CUSTOM4).getLayoutParams());
		enterButton.setLayoutParams(rects.get(KEY_ENTER).getLayoutParams());
	}
	
	public WGFImageButton getEnterButton() {
		return enterButton;
	}
	
	private void setCustomEventHandlers() {
		
		customButton1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The URL is built at click time, so it follows the current server selection;
				// indices 0 to 3 need that many customButtonURLs entries or the click throws.
				dashboardVC.loadURL(AppConfig.getCustomButtonURL(0));
			}
		});
		
		customButton2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dashboardVC.loadURL(AppConfig.getCustomButtonURL(1));
			}
		});
		
		customButton3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dashboardVC.loadURL(AppConfig.getCustomButtonURL(2));
			}
		});
		
		customButton4.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dashboardVC.loadURL(AppConfig.getCustomButtonURL(3));
			}
		});
		
		enterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The enter click is not handled here; it is forwarded to the web view client
				// owned by the controller.
				dashboardVC.getWebViewClient().dispatchEnterButtonEvent();
			}
		});
	}
	
	public void setEnterButtonEnabled(boolean enabled) {
		enterButton.setEnabled(enabled);
	}
	
	public void loadBackgroundImage(String imageName) {
		try {
			// Images are read from the sphybrid/cn/images assets folder; an IOException is only
			// printed and leaves the current background unchanged.
			InputStream is = getContext().getResources().getAssets().open("sphybrid/cn/images/"+imageName);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
			// The stream is closed once decoding has finished, before the drawable is applied as
			// the background.
			is.close();
			this.setBackgroundDrawable(bitmapDrawable);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
