/*
 * A FrameLayout that paints a soft rounded-rectangle shadow behind its children as a bitmap
 * background. The constructor reads seven dimension and color attributes, keeps the shadow alpha
 * below opaque, and pads the content by the shadow radius plus the offset. When the size changes,
 * or a layout pass is flagged, updateBackground renders a bitmap at the view's size and installs
 * it; in the layout editor a flat color is used instead. Minimum suggested sizes are zero, so the
 * padding and children alone set the measured size.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShadowLayout extends FrameLayout {

    private float cornerRadius;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;
    /**
     * When true, the shadow is redrawn on every nonzero size change; when false, only when there
     * is no background yet or needsRedraw is set.
     */
    private boolean invalidateOnSizeChanged = true;
    private boolean needsRedraw = false;
    private float shadowSpread;
    private float bottomInset;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow(context, attrs);
    }

    /**
     * Keeps the shadow color's alpha below 0xFF.
     */
    private void clampAlpha() {
        // Example: a fully opaque color with alpha 0xFF becomes alpha 0xFE with the same RGB
        // values. A shadow layer takes the paint's alpha when its color is opaque, and the paint
        // here is transparent.
        int
                maxAlpha = 0xFF,
                a = Color.alpha(shadowColor),
                r = Color.red(shadowColor),
                g = Color.green(shadowColor),
                b = Color.blue(shadowColor);
        if(a >= maxAlpha) {
            a = maxAlpha-1;
            shadowColor = Color.argb(a, r, g, b);
        }
    }

    private Bitmap createShadowBitmap(int shadowWidth, int shadowHeight,
                                      float cornerRadius, float shadowRadius, float dx, float dy,
                                      int shadowColor, int fillColor, float spread, float bottomInset) {

        Bitmap output = null;
        try {
            // ARGB_4444 uses half the memory of ARGB_8888. If memory runs out, null is returned
            // and the caller keeps the current background.
            output = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(output);

        // The rectangle is inset by shadowRadius on every side so the blur fits in the bitmap.
        // Spread adds to the top and bottomInset to the bottom. Example: 200x100, radius 10,
        // spread 2, inset 4 gives left 10, top 12, right 190, bottom 86.
        RectF shadowRect = new RectF(
                shadowRadius,
                shadowRadius + spread,
                shadowWidth - shadowRadius,
                shadowHeight - shadowRadius - bottomInset);

        // Both signs shrink top and bottom by |dy|, so the rectangle stays centred and the visible
        // offset comes only from the shadow layer. Example: dy of -3 moves top down 3 and bottom
        // up 3.
        if (dy > 0) {
            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        } else if (dy < 0) {
            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        if (dx > 0) {
            shadowRect.left += dx;
            shadowRect.right -= dx;
        } else if (dx < 0) {
            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        // updateBackground passes a transparent fill, so only the shadow layer shows.
        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);

        // The layout editor gets no shadow layer; updateBackground also shows a flat color there
        // instead.
        if (!isInEditMode()) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }

        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);

        return output;
    }

    private TypedArray obtainAttributes(Context context, AttributeSet attrs,
                                        int[] group) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, group, 0, 0);
        return typedArray;
    }


    private void readAttributes(Context context, AttributeSet attrs) {
        // Values are read by index within ThemeAttributes.attrsGroup: 0 bottom inset, 1 corner
        // radius, 2 dx, 3 dy, 4 color, 5 shadow radius, 6 spread. The array is recycled in the
        // finally block even if a read throws.
        TypedArray a = obtainAttributes(context, attrs, ThemeAttributes.attrsGroup);
        if(a == null) return;

        Resources res = getResources();
        try {
            cornerRadius = a.getDimension(1, res.getDimension(R.dimen.default_corner_radius));
            shadowRadius = a.getDimension(5, res.getDimension(R.dimen.default_shadow_radius));
            shadowDx = a.getDimension(2, 0);
            shadowDy = a.getDimension(3, 0);
            shadowColor = a.getColor(4, res.getColor(R.color.default_shadow_color));
            shadowSpread = a.getDimension(6, 0);
            bottomInset = a.getDimension(0, 0);
        } finally {
            a.recycle();
        }
    }

    private void initShadow(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        clampAlpha();
        // Padding keeps children clear of the shadow. Example: radius 8 and dx -3 give horizontal
        // padding 11; the int cast truncates fractions.
        int horizontalPadding = (int) (shadowRadius + Math.abs(shadowDx));
        int verticalPadding =(int) (shadowRadius + Math.abs(shadowDy));
        this.setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);
    }

    private void updateBackground(int width, int height) {
        if (isInEditMode()) {
            setBackgroundColor(shadowColor);
        } else {
            int androidVered = Build.VERSION.SDK_INT;
            Bitmap shadowBitmap = createShadowBitmap(
                    width, height, cornerRadius, shadowRadius,
                    shadowDx, shadowDy, shadowColor, Color.TRANSPARENT, shadowSpread, bottomInset);
            if (shadowBitmap == null) {
                return;
            }
            BitmapDrawable drawable = new BitmapDrawable(getResources(), shadowBitmap);
            // setBackgroundDrawable is used up to API 16, and setBackground on later levels.
            if(androidVered <= 16) {
                this.setBackgroundDrawable(drawable);
            } else {
                this.setBackground(drawable);
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A flagged redraw runs once with the laid-out size and then clears the flag.
        if(needsRedraw) {
            needsRedraw = false;
            updateBackground(right - left, bottom - top);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because a bitmap cannot be created with a zero dimension.
        if (w > 0 && h > 0) {
            if (getBackground() == null || invalidateOnSizeChanged || needsRedraw) {
                needsRedraw = false;
                updateBackground(w, h);
            }
        }
    }

    public void setInvalidateShadowOnSizeChanged(boolean invalidateShadowOnSizeChanged) {
        this.invalidateOnSizeChanged = invalidateShadowOnSizeChanged;
    }

    /**
     * Information that helps the ShadowLayout calculate its size contribution
     * to any of its parent's layouts. The method is defined to return 0 by
     * default for all instances of ShadowLayout
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }
}
