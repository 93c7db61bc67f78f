package com.ixvenor.EOP.view.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.chongbang.EOP.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture-lock pad: a 3x3 grid of points, numbered 1 to 9 row by row. A stroke joins the
 * points the finger passes; when the finger lifts, the numbers in order form the gesture code.
 * After a stroke the pad takes no input until clearDrawlineState.
 */
public class GestureDrawline extends View {

    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Chosen points (0-8) in order. */
    private final List<Integer> chosen = new ArrayList<Integer>();
    private float fingerX, fingerY;
    private boolean drawing;
    private boolean drawEnable = true;
    private boolean error;

    public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
        super(context);
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        paint.setStrokeWidth(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cell();
        paint.setColor(getResources().getColor(error ? R.color.gesture_line_error : R.color.appcore_top_bar));
        for (int i = 0; i < 9; i++) {
            paint.setStyle(chosen.contains(i) ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(centerX(i), centerY(i), cell / 4, paint);
        }
        for (int i = 1; i < chosen.size(); i++) {
            canvas.drawLine(centerX(chosen.get(i - 1)), centerY(chosen.get(i - 1)),
                    centerX(chosen.get(i)), centerY(chosen.get(i)), paint);
        }
        if (drawing && !chosen.isEmpty()) {
            int last = chosen.get(chosen.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawEnable) {
            return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                drawing = true;
                int point = pointAt(fingerX, fingerY);
                if (point >= 0 && !chosen.contains(point)) {
                    chosen.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!chosen.isEmpty()) {
                    drawEnable = false;
                    finishStroke();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Clears the stroke and takes input again, after delayTime ms. */
    public void clearDrawlineState(long delayTime) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                chosen.clear();
                error = false;
                drawEnable = true;
                invalidate();
            }
        }, delayTime);
    }

    private void finishStroke() {
        StringBuilder code = new StringBuilder();
        for (int point : chosen) {
            code.append(point + 1);
        }
        if (!isVerify) {
            callBack.onGestureCodeInput(code.toString());
        } else if (code.toString().equals(passWord)) {
            callBack.checkedSuccess();
        } else {
            error = true;
            callBack.checkedFail();
        }
    }

    /** The point (0-8) within a third of a cell of (x, y), or -1. */
    private int pointAt(float x, float y) {
        float cell = cell();
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy < cell * cell / 9) {
                return i;
            }
        }
        return -1;
    }

    /** The grid is a centred square of the smaller side, 3 cells a side. */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        return (getWidth() - 3 * cell()) / 2 + (point % 3 + 0.5f) * cell();
    }

    private float centerY(int point) {
        return (getHeight() - 3 * cell()) / 2 + (point / 3 + 0.5f) * cell();
    }

    public interface GestureCallBack {
        /** Verify mode: the stroke matches the gesture code. */
        void checkedSuccess();

        /** Verify mode: the stroke does not match. */
        void checkedFail();

        /** Set mode: the code of the finished stroke. */
        void onGestureCodeInput(String inputCode);
    }
}
