package com.privezo.alto;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round image view. The drawing and the civ_border_width, civ_border_color, civ_border_overlay
 * and civ_fill_color attributes are handled by the de.hdodenhof CircleImageView it extends.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
