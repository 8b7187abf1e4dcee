/*
 * Builds the bottom bar over the game view: a background image, a menu button and five shortcut
 * buttons, all added hidden. layoutSubviews places them from fixed design rectangles scaled to the
 * screen. animationShow and animationHide slide them in or out, and both check backImage's
 * visibility as the bar's state. The menu button opens a BahamutMenuDialog, a long press asks the
 * GameViewController to hide header and footer, and each shortcut loads the URL that AppConfig
 * gives for its index.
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

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BahamutFooterView extends WGFAbsoluteLayout {

    private static String TAG = "BahamutFooterView";
    private static String KEY_MENU = "menuButton";
    private static String KEY_CUSTOM1 = "customButton1";
    private static String KEY_CUSTOM2 = "customButton2";
    private static String KEY_CUSTOM3 = "customButton3";
    private static String KEY_CUSTOM4 = "customButton4";
    private static String KEY_CUSTOM5 = "customButton5";

    private Context menuContext;
    private GameViewController dashboardVC;
    private WGFImageButton menuButton;
    private WGFImageButton customButton1;
    private WGFImageButton customButton2;
    private WGFImageButton customButton3;
    private WGFImageButton customButton4;
    private WGFImageButton customButton5;
    private ImageView backImage;

    /**
     * Created once per footer; the menu button reuses it and shows it only when it is not already
     * on screen.
     */
    private BahamutMenuDialog menuDialog;

    /**
     * Creates the seven child views, loads their images and wires their handlers. It adds
     * backImage first so it sits under the buttons, and leaves every view invisible until
     * animationShow or visibleShow.
     */
    public BahamutFooterView(Context context, final GameViewController dashboardVC) {
        super(context);

        this.menuContext = context;
        this.dashboardVC = dashboardVC;
        this.menuButton = new WGFImageButton(context);
        this.customButton1 = new WGFImageButton(context);
        this.customButton2 = new WGFImageButton(context);
        this.customButton3 = new WGFImageButton(context);
        this.customButton4 = new WGFImageButton(context);
        this.customButton5 = new WGFImageButton(context);
        this.backImage = new ImageView(context);

        // All twelve image loads share one try, so the first failure skips the remaining loads;
        // the stack trace is printed and construction goes on with those buttons lacking images.
        try
        {
            this.menuButton.loadImage("ui_footer_menu.png", WGFImageButton.State.Normal);
            this.customButton1.loadImage("ui_footer_icon1.png", WGFImageButton.State.Normal);
            this.customButton2.loadImage("ui_footer_icon2.png", WGFImageButton.State.Normal);
            this.customButton3.loadImage("ui_footer_icon3.png", WGFImageButton.State.Normal);
            this.customButton4.loadImage("ui_footer_icon4.png", WGFImageButton.State.Normal);
            this.customButton5.loadImage("ui_footer_icon5.png", WGFImageButton.State.Normal);

            this.menuButton.loadImage("ui_footer_menu_on.png", WGFImageButton.State.Pressed);
            this.customButton1.loadImage("ui_footer_icon1_on.png", WGFImageButton.State.Pressed);
            this.customButton2.loadImage("ui_footer_icon2_on.png", WGFImageButton.State.Pressed);
            this.customButton3.loadImage("ui_footer_icon3_on.png", WGFImageButton.State.Pressed);
            this.customButton4.loadImage("ui_footer_icon4_on.png", WGFImageButton.State.Pressed);
            this.customButton5.loadImage("ui_footer_icon5_on.png", WGFImageButton.State.Pressed);

        }
        catch (WGFImageButton.UnsupportedStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        setCustomEventHandlers();

        addView(this.backImage);
        addView(this.menuButton);
        addView(this.customButton1);
        addView(this.customButton2);
        addView(this.customButton3);
        addView(this.customButton4);
        addView(this.customButton5);

        loadBackgroundImage("ui_footer_base.png");
        // Assigned after the click handlers are set; the menu handler reads this field only when
        // clicked, and it exists by then.
        menuDialog = new BahamutMenuDialog(this.menuContext,this.dashboardVC);
        
		// Start hidden, because animationShow acts only while backImage is INVISIBLE.
		customButton1.setVisibility(View.INVISIBLE);
		customButton2.setVisibility(View.INVISIBLE);
		customButton3.setVisibility(View.INVISIBLE);
		customButton4.setVisibility(View.INVISIBLE);
		customButton5.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
		backImage.setVisibility(View.INVISIBLE);
        
    }

    /**
     * Rectangles are in fixed design units that ScreenUtils scales to the device. The five
     * shortcuts sit on one row at y 40 with x stepping by 95 (0, 95, 190, 285, 380). The menu sits
     * at y 0 and x 190, the same x as customButton3.
     */
    public void layoutSubviews()
    {
        final HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {{
            put(KEY_MENU, new WGFViewRect(190,0, 96, 50));
            put(KEY_CUSTOM1, new WGFViewRect(0,40, 96, 50));
            put(KEY_CUSTOM2, new WGFViewRect(95,40, 96, 50));
            put(KEY_CUSTOM3, new WGFViewRect(190,40, 96, 50));
            put(KEY_CUSTOM4, new WGFViewRect(285,40, 96, 50));
            put(KEY_CUSTOM5, new WGFViewRect(380,40, 96, 50));
        }};


        HashMap<String, WGFViewRect> rects = com.ralnevan.android.sphybrid.utils.ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);

        this.menuButton.setLayoutParams(rects.get(KEY_MENU).getLayoutParams());
        this.customButton1.setLayoutParams(rects.get(KEY_CUSTOM1).getLayoutParams());
        this.customButton2.setLayoutParams(rects.get(KEY_CUSTOM2).getLayoutParams());
        this.customButton3.setLayoutParams(rects.get(KEY_CUSTOM3).getLayoutParams());
        this.customButton4.setLayoutParams(rects.get(KEY_CUSTOM4).getLayoutParams());
        this.customButton5.setLayoutParams(rects.get(KEY_CUSTOM5).getLayoutParams());
        // backImage copies the footer's own layout params, so call this only after the footer has
        // been given layout params.
        this.backImage.setLayoutParams(this.getLayoutParams());
    }

    public void onAnimationEnd(Animation anime) {

	}
    /**
     * Slides the bar up into place over 2 seconds, only while it is hidden; TranslateAnimation
     * offsets here are pixels relative to each view's laid-out position, so the shortcuts rise
     * from 60 px below to 0.
     */
    public void animationShow() {
    	TranslateAnimation translate = new TranslateAnimation( 0, 0, 60, 0);
		translate.setDuration(2000);
		if(this.backImage.getVisibility()==View.INVISIBLE){
			// This listener is attached only to the shortcuts' animation. It makes every footer
			// view visible as that animation starts, including the menu and background, whose own
			// animation has no listener.
			Animation.AnimationListener listen = new Animation.AnimationListener() {
				
				
				public void onAnimationStart(Animation animation) {
					visibleShow();
					
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationEnd(Animation animation) {
					
				}
			};
			// The five shortcuts share this one animation object and its listener.
			translate.setAnimationListener(listen);
			customButton1.startAnimation(translate);
			customButton2.startAnimation(translate);
			customButton3.startAnimation(translate);
			customButton4.startAnimation(translate);
			customButton5.startAnimation(translate);
			
			// The menu and background start 120 px below, twice the shortcuts' offset, over the
			// same 2 seconds, so they travel faster and arrive together with the shortcuts.
			TranslateAnimation translateBack = new TranslateAnimation( 0, 0, 120, 0);
			translateBack.setDuration(2000);
			
			menuButton.startAnimation(translateBack);
			backImage.startAnimation(translateBack);
			
		}
	}
    
    /**
     * Shows all seven footer views at once without animation; animationShow calls it from its
     * start callback.
     */
    public void visibleShow(){
		this.customButton1.setVisibility(View.VISIBLE);
		this.customButton2.setVisibility(View.VISIBLE);
		this.customButton3.setVisibility(View.VISIBLE);
		this.customButton4.setVisibility(View.VISIBLE);
		this.customButton5.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		backImage.setVisibility(View.VISIBLE);
		Log.d(TAG, "View.VISIBLE");
		
	}
    
    /**
     * Slides the bar down and hides it over 1 second, only while it is showing; the shortcuts drop
     * 60 px and the menu and background 120 px.
     */
    public void animationHide() {
    	if(backImage.getVisibility()==View.VISIBLE){
			TranslateAnimation translate = new TranslateAnimation( 0, 0, 0, 60);
			translate.setDuration(1000);
			Animation.AnimationListener listen = new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				// Hiding all seven views waits for the shortcuts' animation to end. The menu and
				// background have the same 1-second duration, so they stay visible for the whole
				// slide.
				public void onAnimationEnd(Animation animation) {
					customButton1.setVisibility(View.INVISIBLE);
					customButton2.setVisibility(View.INVISIBLE);
					customButton3.setVisibility(View.INVISIBLE);
					customButton4.setVisibility(View.INVISIBLE);
					customButton5.setVisibility(View.INVISIBLE);
					menuButton.setVisibility(View.INVISIBLE);
					backImage.setVisibility(View.INVISIBLE);
					Log.d(TAG, "View.INVISIBLE");
				}
			};
			translate.setAnimationListener(listen);
			customButton1.startAnimation(translate);
			customButton2.startAnimation(translate);
			customButton3.startAnimation(translate);
			customButton4.startAnimation(translate);
			customButton5.startAnimation(translate);
			
			TranslateAnimation translateBack = new TranslateAnimation( 0, 0, 0, 120);
			translateBack.setDuration(1000);
			menuButton.startAnimation(translateBack);
			backImage.startAnimation(translateBack);
		}
	}

	/**
	 * Wires the menu button to the dialog and the controller, and each shortcut button to the
	 * controller's loadURL.
	 */
	private void setCustomEventHandlers()
    {
        this.menuButton.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v)
            {
                // The check keeps repeated taps from calling show on a dialog that is already
                // open.
                if(!menuDialog.isShowing())
                {
                	menuDialog.show();
                }
            }
        });
        this.menuButton.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so Android does not also deliver a click
				// that would open the menu.
				BahamutFooterView.this.dashboardVC.hideHeaderFooter();
				return true;
			}
        	
        });
        
        this.customButton1.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Shortcut n loads AppConfig.getCustomButtonURL(n - 1), so the indexes run 0 to 4;
                // each click fetches the URL again.
                dashboardVC.loadURL(AppConfig.getCustomButtonURL(0));
            }
        });

        this.customButton2.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dashboardVC.loadURL(AppConfig.getCustomButtonURL(1));
            }
        });

        this.customButton3.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dashboardVC.loadURL(AppConfig.getCustomButtonURL(2));
            }
        });

        this.customButton4.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dashboardVC.loadURL(AppConfig.getCustomButtonURL(3));
            }
        });

        this.customButton5.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dashboardVC.loadURL(AppConfig.getCustomButtonURL(4));
            }
        });


    }

    public void setEnterButtonEnabled(boolean value)
    {
    }



    /**
     * Reads the named file from the assets folder sphybrid/cn/images/ and sets it as backImage's
     * background, which is drawn stretched to backImage's bounds. If the asset cannot be opened,
     * the stack trace is printed and the previous background stays.
     */
    public void loadBackgroundImage(String imageName)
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

    public class AnimationViewListener implements Animation.AnimationListener{

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {

		}

		public void onAnimationRepeat(Animation animation) {

		}
    	
    }
}
