/*
 * Builds the top bar over the game view: a background image and back, home, next and gacha
 * buttons, all added hidden, plus a DynamicMenuBar whose visibility the GameViewController
 * handles. Back and next step through the controller's WebView history, home loads the game top
 * page, and gacha loads AppConfig's gacha URL. animationShow and animationHide slide the bar in
 * from, or out to, 120 px above its place and toggle the toolbar with it, checking backImage's
 * visibility as the bar's state. layoutSubviews scales fixed design rectangles to the screen.
 */
package com.ralnevan.android.bahamut;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBar;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BahamutHeaderView extends WGFAbsoluteLayout {

    private static String TAG = "BahamutHeaderView";
    private static String KEY_BACK = "back";
    private static String KEY_HOME = "home";
    private static String KEY_NEXT = "next";
    private static String KEY_GACHA = "gacha";
    private static String KEY_COMMUNITY = "community";

    private com.ralnevan.android.sphybrid.GameViewController dashboardVC;
    private WGFImageButton backButton;
    private WGFImageButton homeButton;
    private WGFImageButton nextButton;
    private WGFImageButton gachaButton;
    private DynamicMenuBar menubar;
    private ImageView backImage;


    /**
     * Loads the button images and the background, wires the clicks, and adds the views with
     * backImage first so it lies beneath the buttons. It leaves those views hidden but makes the
     * toolbar visible.
     */
    public BahamutHeaderView(Context context, final com.ralnevan.android.sphybrid.GameViewController dashboardVC) {
        super(context);
        this.dashboardVC = dashboardVC;
        this.backButton = new WGFImageButton(context);
        this.homeButton = new WGFImageButton(context);
        this.nextButton = new WGFImageButton(context);
        this.gachaButton = new WGFImageButton(context);
        // menubar is never added to this layout. Its visibility goes only through
        // dashboardVC.setRalnevanToolBarVisibility.
        this.menubar = new DynamicMenuBar(context);
        this.backImage = new ImageView(context);

        // The first failed button image load skips the rest of the block, including the
        // background; applyBackgroundImage catches its own IOException, so only the button loads
        // can land in these handlers.
        try
        {
            this.backButton.loadImage("ui_header_back.png", WGFImageButton.State.Normal);
            this.backButton.loadImage("ui_header_back_on.png", WGFImageButton.State.Pressed);
            this.homeButton.loadImage("ui_header_home.png", WGFImageButton.State.Normal);
            this.homeButton.loadImage("ui_header_home_on.png", WGFImageButton.State.Pressed);
            this.nextButton.loadImage("ui_header_next.png", WGFImageButton.State.Normal);
            this.nextButton.loadImage("ui_header_next_on.png", WGFImageButton.State.Pressed);
            this.gachaButton.loadImage("ui_header_cardpack.png", WGFImageButton.State.Normal);
            this.gachaButton.loadImage("ui_header_cardpack_on.png", WGFImageButton.State.Pressed);

            applyBackgroundImage("ui_header_base.png");
        }
        catch (WGFImageButton.UnsupportedStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // This no-argument overload sets listeners on the four buttons only and gives the header
        // itself none.
        setOnClickListener();

        addView(this.backImage);
        addView(this.backButton);
        addView(this.homeButton);
        addView(this.nextButton);
        addView(this.gachaButton);
     
        backButton.setVisibility(View.INVISIBLE);
		homeButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		gachaButton.setVisibility(View.INVISIBLE);
		backImage.setVisibility(View.INVISIBLE);
    	// The toolbar is shown right away, while the header's own views stay hidden until
    	// animationShow.
    	dashboardVC.setRalnevanToolBarVisibility(menubar, View.VISIBLE);
        
    }
    
    /**
     * Slides all five views down from 120 px above over 2 seconds, only while hidden; the start
     * callback shows them and the toolbar.
     */
    public void animationShow() {
    	TranslateAnimation translate = new TranslateAnimation( 0, 0, -120, 0);
		translate.setDuration(2000);
		if(this.backImage.getVisibility()==View.INVISIBLE){
			Animation.AnimationListener listen = new Animation.AnimationListener() {
				
				
				public void onAnimationStart(Animation animation) {
					visibleShow();
					Log.d(TAG, "View.VISIBLE");
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationEnd(Animation animation) {
					
				}
			};
			translate.setAnimationListener(listen);
			backButton.startAnimation(translate);
			homeButton.startAnimation(translate);
			nextButton.startAnimation(translate);
			gachaButton.startAnimation(translate);
			backImage.startAnimation(translate);
		}
	}
    
    /**
     * Shows the header views and the toolbar without animation.
     */
    public void visibleShow(){
		this.backButton.setVisibility(View.VISIBLE);
		this.homeButton.setVisibility(View.VISIBLE);
		this.nextButton.setVisibility(View.VISIBLE);
		this.gachaButton.setVisibility(View.VISIBLE);
		this.backImage.setVisibility(View.VISIBLE);
    	dashboardVC.setRalnevanToolBarVisibility(menubar, View.VISIBLE);
		
	}
    
    /**
     * Slides the views up 120 px over 1 second while they are visible. They and the toolbar are
     * hidden only when the animation ends, so they stay on screen during the slide.
     */
    public void animationHide() {
		if(backImage.getVisibility()==View.VISIBLE){
			TranslateAnimation translate = new TranslateAnimation( 0, 0, 0, -120);
			translate.setDuration(1000);
			Animation.AnimationListener listen = new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationEnd(Animation animation) {
					backButton.setVisibility(View.INVISIBLE);
					homeButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
					gachaButton.setVisibility(View.INVISIBLE);
					backImage.setVisibility(View.INVISIBLE);
					dashboardVC.setRalnevanToolBarVisibility(menubar, View.INVISIBLE);
					Log.d(TAG, "View.INVISIBLE");
				}
			};
			Log.d(TAG, "animationHide");
			translate.setAnimationListener(listen);
			backButton.startAnimation(translate);
			homeButton.startAnimation(translate);
			nextButton.startAnimation(translate);
			gachaButton.startAnimation(translate);
			backImage.startAnimation(translate);
			
		}
	}

    private void setOnClickListener()
    {
        this.backButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Back and next move the controller's WebView through its own history rather than
                // loading a URL.
                dashboardVC().getWebView().goBack();
            }
        });
        this.homeButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	dashboardVC().loadGameTop();
            }
        });
        this.nextButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dashboardVC().getWebView().goForward();
            }
        });
       
        this.gachaButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	// The gacha URL is read from AppConfig again on each click.
            	dashboardVC.loadURL(AppConfig.getGameGacha());
            }
        });
        
    }

  /**
   * Returns the controller passed to the constructor; the click handlers use this accessor and the
   * field for the same object.
   */
  public com.ralnevan.android.sphybrid.GameViewController dashboardVC(){

		return dashboardVC;
	 }

    /**
     * Places the four buttons from design-space rectangles scaled by ScreenUtils. Back, home and
     * next sit at y 0 with x 100, 190 and 280, and gacha sits at x 369 with larger size arguments
     * than the others. backImage copies the header's own layout params, so call this only after
     * the header has layout params.
     */
    public void layoutSubviews()
    {
        Log.i(TAG, "layoutWidgets");
        final HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {{
            put(KEY_BACK, new WGFViewRect(100,0, 100, 50));
            put(KEY_HOME, new WGFViewRect(190,0, 100, 50));
            put(KEY_NEXT, new WGFViewRect(280,0, 100, 50));
            put(KEY_GACHA, new WGFViewRect(369,0, 125, 100));
            put(KEY_COMMUNITY, new WGFViewRect(0,0, 50, 50));
        }};


        HashMap<String, WGFViewRect> rects = com.ralnevan.android.sphybrid.utils.ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);

        this.backButton.setLayoutParams(rects.get(KEY_BACK).getLayoutParams());
        this.homeButton.setLayoutParams(rects.get(KEY_HOME).getLayoutParams());
        this.nextButton.setLayoutParams(rects.get(KEY_NEXT).getLayoutParams());
        this.gachaButton.setLayoutParams(rects.get(KEY_GACHA).getLayoutParams());
        this.backImage.setLayoutParams(this.getLayoutParams());
    }
    
    /**
     * Same asset loading as the footer's loadBackgroundImage: reads sphybrid/cn/images/ plus the
     * name, and on IOException prints the trace and leaves backImage's background as it was.
     */
    private void applyBackgroundImage(String imageName)
    {
        try
        {
            InputStream is = getContext().getResources().getAssets().open("sphybrid/cn/images/" + imageName);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            this.backImage.setBackgroundDrawable(bitmapDrawable);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
