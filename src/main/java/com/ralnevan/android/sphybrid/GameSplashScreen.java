/*
 * Shows a splash layout on top of the activity: loadView inflates the given layout, paints its
 * background view with a bitmap read from the app's assets, adds it as extra content filling the
 * window and fades it in over 500 ms. The layout must define views whose identifiers are named
 * gamesplashbg and BootProgressArea, because they are looked up by name at run time.
 * hideProgressView hides both of these views but leaves the splash view attached.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class GameSplashScreen {
  private Activity activity;
  private View baseView;

  public GameSplashScreen(Activity activity, int layoutId) {
    this.activity = activity;
    loadView(layoutId);
  }

  public void loadView(int layoutId) {
    baseView = activity.getLayoutInflater().inflate(layoutId, null);
    // The image is set before addContentView, so the view already has its background when it is
    // attached.
    loadImage();
    activity.addContentView(baseView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
    fadeIn.setDuration(500L);
    fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
    baseView.startAnimation(fadeIn);
  }

  private void loadImage() {
    try {
      int backgroundId = activity.getResources().getIdentifier("gamesplashbg", "id", activity.getPackageName());

      View view = baseView.findViewById(backgroundId);

      // Only an IOException from opening or closing the asset is caught. It is printed, and the
      // splash stays without its image.
      InputStream istr = activity.getResources().getAssets().open("ralnevan/game_splash.png");

      Bitmap bm = BitmapFactory.decodeStream(istr);
      istr.close();

      BitmapDrawable drawable = new BitmapDrawable(bm);
      view.setBackgroundDrawable(drawable);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void showProgressView() {
    int progressViewId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());

    baseView.findViewById(progressViewId).setVisibility(View.VISIBLE);
  }

  public void hideProgressView() {
    int progressViewId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
    View progressView = baseView.findViewById(progressViewId);
    progressView.setVisibility(View.INVISIBLE);

    int backgroundId = activity.getResources().getIdentifier("gamesplashbg", "id", activity.getPackageName());
    View view = baseView.findViewById(backgroundId);
    view.setVisibility(View.INVISIBLE);
  }
}
