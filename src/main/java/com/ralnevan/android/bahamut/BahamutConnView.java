/*
 * A bare absolute layout: the constructor only passes the context up, and invisibleShow and
 * layoutSubviews have empty bodies, so it adds no children.
 */
package com.ralnevan.android.bahamut;

import android.content.Context;
import android.widget.ImageView;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

public class BahamutConnView extends WGFAbsoluteLayout {

    private static String TAG = "BahamutConnView";
    private ImageView backImage;

    public BahamutConnView(Context context) {

        super(context);

    }

    public void invisibleShow(){
    }

    public void layoutSubviews(int W , int H){

    }
}
