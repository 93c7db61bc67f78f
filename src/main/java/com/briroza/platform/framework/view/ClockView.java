/*
 * A countdown dial. It draws a ring of tick marks in a square sized from the screen width,
 * colouring the ticks above the remaining second count with the highlight colour. setStartSecond
 * seeds the count and sends a message to the handler, which lowers it, redraws and reports the new
 * value to the listener.
 */
package com.briroza.platform.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.briroza.platform.framework.utils.ScreenUtils;

/**
 * 倒计时刻度盘
 */

public class ClockView extends View {
    private static final String TAG = "ClockView";

    private Paint mPaint;
    private int widhth = 480;
    private int height = 480;
    private int padding = 10;
    private int curStr = 30;
    private int lineSize = 30;
    private int selectColor = Color.parseColor("#FFD500");
    private int defColor = Color.parseColor("#999999");
    private CountDownListener countDownListener = null;
    /**
     * Each message lowers curStr by one. The redraw and listener call happen only while it stays
     * at zero or above, so a count already at zero drops to -1 silently.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            curStr--;
            if (curStr >= 0) {
                invalidate();
                if (countDownListener != null) {
                    countDownListener.countDown(curStr);
                }
            }

        }
    };

    private boolean isCycle = false;

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // For example, a 1080-pixel-wide screen gives 756.
        widhth = (int) (ScreenUtils.getScreenWidth(context) * 0.7);
        initPaint();
    }

    public void setCountDownListener(CountDownListener countDownListener) {
        this.countDownListener = countDownListener;
    }


    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; the view is always a square of widhth on each side.
        setMeasuredDimension(widhth, widhth);

    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStrokeWidth(6);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(defColor);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawScale(canvas);
        // While isCycle is true, each draw queues a message one second later whose handler
        // decrements and invalidates, giving a one-second tick loop that stops redrawing once
        // curStr goes below zero.
        if (isCycle) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(1);
                }
            }, 1000);
        }

    }

    public void setStartSecond(int second) {
        // The message decrements curStr before the first redraw, so it starts one above:
        // setStartSecond(30) shows 30 and reports 30 to the listener.
        curStr = second + 1;
        mHandler.sendEmptyMessage(1);
    }

    private void drawScale(Canvas canvas) {

        for (int i = 0; i <= lineSize; i++) {
            // With curStr 25, ticks 26 to 30 (five) take selectColor and ticks 0 to 25 take
            // defColor.
            if (i > curStr) {
                mPaint.setColor(selectColor);
            } else {
                mPaint.setColor(defColor);

            }

            canvas.drawLine(widhth / 2 - padding, padding, widhth / 2 - padding, padding + 4 + 35, mPaint);
            // 360 / 30 gives 12, so rotating about the centre places the next identically drawn
            // tick 12 degrees counter-clockwise.
            int degrees = 360 / lineSize;
            canvas.rotate(-degrees, widhth / 2, widhth / 2);
        }
    }


    public interface CountDownListener {
        void countDown(int second);
    }
}
