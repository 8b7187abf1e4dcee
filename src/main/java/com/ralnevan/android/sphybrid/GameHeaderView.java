/*
 * Builds a header bar of image buttons over a vertical gradient and wires three of them to the
 * GameViewController passed in. The constructor stores the controller and then runs createView,
 * which loads the normal and pressed images, attaches click listeners, adds the buttons and sets
 * the background. createView does not position the buttons; layoutSubviews must run afterwards to
 * give each button layout params from a table of base rectangles converted by ScreenUtils.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.util.HashMap;

public class GameHeaderView extends WGFAbsoluteLayout {
  private static String TAG = "DashboardHeaderView";

  private static String KEY_BACK = "back";

  private static String KEY_RELOAD = "reload";

  private static String KEY_HOME = "home";

  private static String KEY_LOGO = "logo";

  private GameViewController dashboardVC;

  private WGFImageButton backButton;

  private WGFImageButton reloadButton;

  private WGFImageButton logoButton;

  private WGFImageButton homeButton;

  public GameHeaderView(Context context, GameViewController dashboardViewController) {
    super(context);
    dashboardVC = dashboardViewController;
    createView(context);
  }

  protected void createView(Context context) {
    backButton = new WGFImageButton(context);
    reloadButton = new WGFImageButton(context);
    logoButton = new WGFImageButton(context);
    homeButton = new WGFImageButton(context);

    // The loads share one try block, so an exception from any call skips every load after it. The
    // error is only printed, and construction carries on, adding the buttons either way.
    try {
      backButton.loadImage("icon-back.png", WGFImageButton.State.Normal);
      backButton.loadImage("icon-back_over.png", WGFImageButton.State.Pressed);
      reloadButton.loadImage("icon-reload.png", WGFImageButton.State.Normal);
      reloadButton.loadImage("icon-reload_over.png", WGFImageButton.State.Pressed);
      logoButton.loadImage("icon-ralnevan.png", WGFImageButton.State.Normal);
      logoButton.loadImage("icon-ralnevan_over.png", WGFImageButton.State.Pressed);
      homeButton.loadImage("icon-home.png", WGFImageButton.State.Normal);
      homeButton.loadImage("icon-home_over.png", WGFImageButton.State.Pressed);

    } catch (WGFImageButton.UnsupportedStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    setOnClickListener();

    addView(backButton);
    addView(reloadButton);
    addView(logoButton);
    addView(homeButton);
    applyBackgroundGradient();
  }

  /**
   * Only back, reload and home get listeners, so taps on the logo button do nothing here. Each
   * listener reads the controller through dashboardVC() at click time.
   */
  private void setOnClickListener() {
    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dashboardVC().getWebView().goBack();
      }
    });
    reloadButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dashboardVC().getWebView().reload();
      }
    });
    homeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Goes through loadGameTop, so the top URL passes the controller's loadURL rules rather
        // than being a plain WebView load.
        dashboardVC().loadGameTop();
      }
    });
  }

  public GameViewController dashboardVC() {
    return dashboardVC;
  }

  public void layoutSubviews() {
    Log.i(TAG, "layoutWidgets");
    // Rectangles are in base units before conversion. The four keys put here must match the
    // lookups below, because a missing key makes get return null and the setLayoutParams call
    // throw.
    final HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {
      {
        put(KEY_RELOAD, new WGFViewRect(80, 0, 60, 60));
        put(KEY_BACK, new WGFViewRect(350, 0, 60, 60)); // 返回
        put(KEY_HOME, new WGFViewRect(420, 0, 60, 60));
        put(KEY_LOGO, new WGFViewRect(180, 0, 109, 60)); // 游戏LOGO照
      }
    };

    HashMap<String, WGFViewRect> rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);

    backButton.setLayoutParams(rects.get(KEY_BACK).getLayoutParams());
    reloadButton.setLayoutParams(rects.get(KEY_RELOAD).getLayoutParams());
    homeButton.setLayoutParams(rects.get(KEY_HOME).getLayoutParams());
    logoButton.setLayoutParams(rects.get(KEY_LOGO).getLayoutParams());
  }

  private void applyBackgroundGradient() {
    int topColor = 0xff005bc2;
    int bottomColor = 0xff002d61;
    // The top and bottom colors are blended vertically into one drawable, which replaces the
    // layout's background.
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
    setBackgroundDrawable(gradient);
  }
}
