/*
 * A LinearLayout that caps its own width and height at maximums read from XML attributes, by
 * lowering the size in each incoming MeasureSpec while keeping the spec's mode.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MaxLinearLayout extends LinearLayout {

    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public MaxLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, ThemeAttributes.attrsPair);
        // Index 1 of ThemeAttributes.attrsPair holds the width limit and index 0 the height limit;
        // an unset attribute keeps Integer.MAX_VALUE, which never lowers a spec.
        maxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
        maxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Adjust width as necessary
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: an AT_MOST 1080 spec with maxWidth 600 becomes AT_MOST 600. A spec already at
        // or below the limit, or a limit of 0 or less, passes unchanged.
        if(maxWidth > 0 && maxWidth < measuredWidth) {
            int measureMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, measureMode);
        }

        // Adjust height as necessary
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if(maxHeight > 0 && maxHeight < measuredHeight) {
            int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, measureMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
