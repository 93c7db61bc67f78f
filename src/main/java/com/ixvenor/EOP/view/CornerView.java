/*
 * Clips everything it draws, its background and its children alike, to a rounded rectangle the
 * size of the view. The path is rebuilt on each draw, so it follows size changes.
 */
package com.ixvenor.EOP.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose background and children are clipped to rounded corners.
 */
public class CornerView extends LinearLayout {

    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout that will not draw is taken straight to dispatchDraw, which would skip the
        // clipping done in draw.
        setWillNotDraw(false);
    }

    /** Sets the corner radius in dp. */
    public void setCorner(int corner) {
        // Converted from dp to pixels: a corner of 8 at density 2 gives a 16 px radius.
        radius = corner * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        int count = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
