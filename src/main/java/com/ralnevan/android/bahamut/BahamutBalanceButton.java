/*
 * Computes one screen-scaled rectangle for the bottom-right slot once, in the constructor, from a
 * default WGFViewRect, and getRect returns that same rectangle on every call.
 */
package com.ralnevan.android.bahamut;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;

public class BahamutBalanceButton {

    private static String KEY_BOTTOM_RIGHT = "BottomRight";

    private HashMap<String, WGFViewRect> mRects;
    public BahamutBalanceButton() {
        final HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {{
            put(KEY_BOTTOM_RIGHT, new WGFViewRect());
        }};

        // Unqualified ScreenUtils resolves within this package.
        mRects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);
    }

    public WGFViewRect getRect()
    {
        return mRects.get(KEY_BOTTOM_RIGHT);
    }

}
