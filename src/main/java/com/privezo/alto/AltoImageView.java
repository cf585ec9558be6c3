/*
 * An image view that clips everything it draws to a rounded rectangle covering the whole view. The
 * corner radius comes from the aiw_corner_radius attribute and is read as an integer. onDraw
 * rebuilds the clip path from the current size before the image is drawn.
 */
package com.privezo.alto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import it.syreren.android.smychat.R;

public class AltoImageView extends AppCompatImageView {
    private Path path;
    private RectF rect;
    private float cornerRadius = 0;

    public AltoImageView(Context context) {
        super(context);
        init();
    }

    public AltoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray theseAttrs = context.obtainStyledAttributes(attrs, R.styleable.AltoImageView);
        // The attribute is read as an integer, and the default of 0 gives square corners.
        cornerRadius = theseAttrs.getInt(R.styleable.AltoImageView_aiw_corner_radius, 0);
        theseAttrs.recycle();
        init();
    }

    public AltoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray theseAttrs = context.obtainStyledAttributes(attrs, R.styleable.AltoImageView);
        cornerRadius = theseAttrs.getInt(R.styleable.AltoImageView_aiw_corner_radius, 0);
        theseAttrs.recycle();
        init();
    }

    private void init() {
        path = new Path();
        // The view has no size yet during construction, so this rect starts at zero size. onDraw
        // resizes it before use.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilding the path on every draw means size changes take effect without a separate size
        // callback.
        rect.set(0, 0, this.getWidth(), this.getHeight());
        path.reset();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
