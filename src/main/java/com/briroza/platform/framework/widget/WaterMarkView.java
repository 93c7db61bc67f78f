package com.briroza.platform.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.briroza.platform.framework.helper.MFSPHelper;
import com.chongbang.EOP.R;

/**
 * Transparent overlay that repeats the saved user's name and AD name as a faint diagonal
 * watermark. It has no click handling, so touches pass through to the views below.
 */
public class WaterMarkView extends View {

    private static final float DEGREES = -30f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.framework_watermark_text));
        mPaint.setTextSize(getResources().getDimension(R.dimen.framework_watermark_text_size));
        mText = (MFSPHelper.getString("empCname") + " " + MFSPHelper.getString("empAdname")).trim();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText.length() == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float stepX = mPaint.measureText(mText) + mPaint.getTextSize() * 4;
        float stepY = mPaint.getTextSize() * 6;
        canvas.save();
        canvas.rotate(DEGREES, width / 2f, height / 2f);
        // The rotated grid must still cover the corners, so it spans a larger area than the view.
        for (float y = -height; y < height * 2; y += stepY) {
            for (float x = -width; x < width * 2; x += stepX) {
                canvas.drawText(mText, x, y, mPaint);
            }
        }
        canvas.restore();
    }
}
