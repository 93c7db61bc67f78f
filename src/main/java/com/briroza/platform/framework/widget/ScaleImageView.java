package com.briroza.platform.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height is its width times the ratio given to setScale.
 */
public class ScaleImageView extends ImageView {

    private float scale = 0;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScale(float ratio) {
        this.scale = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until setScale is called the view measures like a plain ImageView.
        if (scale > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * scale));
        }
    }
}
