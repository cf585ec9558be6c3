/*
 * Clips both the layout's own drawing and its children to a rounded rectangle the size of the
 * view. The corner radius comes from the rll_corner_radius attribute as an integer. The mask path
 * is rebuilt in onSizeChanged, so the clip follows every resize. draw and dispatchDraw each save
 * the canvas, clip, draw and restore, so the clip does not affect anything drawn after this view.
 */
package com.privezo.alto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.syreren.android.smychat.R;

/**
 * A LinearLayout whose drawing is clipped to a rounded rectangle
 */
public class RoundedLinearLayout extends LinearLayout {
    private int cornerRadius = 0;

    private RectF rectF;
    private Paint paint;

    private Path maskPath;

    public RoundedLinearLayout(Context context) {
        this(context, null);
    }

    public RoundedLinearLayout(Context context, AttributeSet attributeSet) {
        // The three-argument constructor has already read the radius, using the default style. The
        // value read here without a style replaces it.
        this(context, attributeSet, 0);

        TypedArray theseAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedLinearLayout);
        cornerRadius = theseAttrs.getInt(R.styleable.RoundedLinearLayout_rll_corner_radius, 0);
        theseAttrs.recycle();
    }

    public RoundedLinearLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        // The path must exist before the first onSizeChanged, which calls resetPath.
        this.maskPath = new Path();

        TypedArray theseAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedLinearLayout, defaultStyle, 0);
        cornerRadius = theseAttrs.getInt(R.styleable.RoundedLinearLayout_rll_corner_radius, 0);
        theseAttrs.recycle();
    }

    private void setupView() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tracks the new size so the rounded mask always covers the whole view.
        rectF = new RectF(0, 0, w, h);

        resetPath();
    }

    @Override
    public void draw(Canvas canvas) {
        // restoreToCount undoes the clip, so siblings drawn later on the same canvas are not
        // clipped.
        int checkPoint = canvas.save();
        canvas.clipPath(maskPath);
        super.draw(canvas);
        canvas.restoreToCount(checkPoint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // draw covers the background and foreground, and this override covers the children.
        // Clipping here keeps child views inside the rounded corners.
        int checkPoint = canvas.save();
        canvas.clipPath(maskPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(checkPoint);
    }

    private void resetPath() {
        maskPath.reset();

        maskPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        maskPath.close();
    }
}
