/*
 * A ViewGroup that places children at fixed pixel coordinates. Its own bounds come from
 * setFrameRect, which moves the origin and then lays the view out at the new size. A hierarchy
 * listener keeps a set of tracked children in step with addView and removeView. Only the children
 * in that set are measured and laid out. A nested instance registers itself with an enclosing
 * instance when it gains its first child. It unregisters when its last child is removed, so the
 * chain of layouts up the tree follows what actually has content.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashSet;
import java.util.Iterator;

public class WGFAbsoluteLayout extends ViewGroup implements
        ViewGroup.OnHierarchyChangeListener {
    private static String TAG = "WGFAbsoluteLayout";

    /**
     * Left edge last set by setOrigin, used by setSize as the layout left.
     */
    protected int mX;

    protected int mY;

    /**
     * A set, so adding the same view twice has no effect; iteration order is unspecified.
     */
    private HashSet<View> mLayoutChildren = new HashSet<View>();

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The horizontal, or X, location of the child within the view group.
         */
        public int left = 0;

        /**
         * The vertical, or Y, location of the child within the view group.
         */
        public int top = 0;

        /**
         * Creates a new set of layout parameters with the specified values.
         * 
         * @param l
         *            The X location of the child
         * @param t
         *            The Y location of the child
         * @param w
         *            Width of the child
         * @param h
         *            Height of the child
         */
        public LayoutParams(int l, int t, int w, int h) {
            // The width and height are stored by the base class and read back in onLayout as pixel
            // sizes.
            super(w, h);
            left = l;
            top = t;
        }
    }

    public WGFAbsoluteLayout(Context context) {
        super(context);
        // A ViewGroup holds one hierarchy listener, so a later setOnHierarchyChangeListener call
        // would stop child tracking.
        setOnHierarchyChangeListener(this);
    }

    public WGFAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(this);
    }

    public void setFrameRect(int l, int t, int w, int h) {
        Log.v(TAG, "setFrame " + l + ":" + t + ":" + w + ":" + h);
        // Origin first, so setSize lays out at the new mX and mY.
        setOrigin(l, t);
        setSize(w, h);
    }

    public void setSize(int w, int h) {
        setMeasuredDimension(w, h);
        // For example, with origin (10,20) and size 100x50, this calls layout(10,20,110,70).
        layout(mX, mY, mX + w, mY + h);
        Log.v(TAG, "setSize layout " + mX + ":" + mY + ":" + (mX + w) + ":"
                + (mY + h));

    }

    public void setOrigin(int x, int y) {
        if (mX != x) {
            // Shifts the current bounds by the difference; moving mX from 10 to 30 offsets 20
            // pixels right.
            this.offsetLeftAndRight(x - mX);
        }
        if (mY != y) {
            this.offsetTopAndBottom(y - mY);
        }
        mX = x;
        mY = y;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mLayoutChildren.isEmpty())
            return;

        Iterator<View> it = mLayoutChildren.iterator();

        while (it.hasNext()) {
            View v = it.next();
            // Nested absolute layouts keep the bounds they gave themselves through setFrameRect.
            if (v instanceof WGFAbsoluteLayout) {
                // Re-applies its current bounds, which setFrameRect gave it.
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            } else {
                if (v.getLayoutParams() instanceof WGFAbsoluteLayout.LayoutParams) {
                    WGFAbsoluteLayout.LayoutParams lp = (LayoutParams) v
                            .getLayoutParams();
                    // Width and height are used as pixel sizes, so this branch expects explicit
                    // values rather than the MATCH_PARENT or WRAP_CONTENT constants.
                    v.layout(lp.left, lp.top, lp.left + lp.width, lp.top
                            + lp.height);
                } else {
                    // Other params fill the whole layout in local coordinates: (r - l) by (b - t).
                    v.layout(0, 0, r - l, b - t);
                }
            }
        }

    }

    public void addLayoutChild(View view) {
        // The call propagates upward only when the view is newly added, so each layout registers
        // with its parent once, on its first child.
        if (mLayoutChildren.add(view) && getParent() instanceof WGFAbsoluteLayout) {
            ((WGFAbsoluteLayout) getParent()).addLayoutChild(this);
        }
    }

    public void removeLayoutChild(View view) {
        mLayoutChildren.remove(view);
        // The check runs even when the removed view was not tracked.
        if (mLayoutChildren.isEmpty() && getParent() instanceof WGFAbsoluteLayout) {
            ((WGFAbsoluteLayout) getParent()).removeLayoutChild(this);
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        addLayoutChild(child);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        removeLayoutChild(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (!mLayoutChildren.isEmpty()) {
            Iterator<View> it = mLayoutChildren.iterator();

            while (it.hasNext()) {
                View v = it.next();
                // Each child is measured from its own LayoutParams against this layout's specs.
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
            }
        }
        // The inherited measurement sizes this layout from the specs, not from its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Because any params are accepted, addView keeps them as given; non-absolute params reach
        // the fill branch of onLayout.
        return true;
    }
}
