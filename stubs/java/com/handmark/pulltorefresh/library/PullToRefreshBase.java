/*
 * Stand-in for the Android-PullToRefresh library: a vertical layout that holds one scrolling view
 * and turns a drag past its top or bottom edge into a refresh request.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float initialY;
    private boolean dragging;
    private boolean draggingFromStart;
    private boolean refreshingFromStart;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the scrolling view this layout wraps. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the scrolling view shows its very top, so a drag down means "refresh". */
    protected abstract boolean isReadyForPullStart();

    /** Whether the scrolling view shows its very end, so a drag up means "load more". */
    protected abstract boolean isReadyForPullEnd();

    /** Lets a subclass show or hide its refreshing indicator. */
    protected void onRefreshingChanged(boolean refreshing, boolean fromStart) {
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.DISABLED;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** Ends the current refresh; until this is called no new refresh is requested. */
    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            onRefreshingChanged(false, refreshingFromStart);
        }
    }

    final boolean allowsStart() {
        return mode == Mode.PULL_FROM_START || mode == Mode.BOTH;
    }

    final boolean allowsEnd() {
        return mode == Mode.PULL_FROM_END || mode == Mode.BOTH;
    }

    /** Starts a refresh from the start (pull down) or the end (pull up) unless one is running. */
    final void startRefresh(boolean fromStart) {
        if (refreshing || (fromStart ? !allowsStart() : !allowsEnd())) {
            return;
        }
        refreshing = true;
        refreshingFromStart = fromStart;
        onRefreshingChanged(true, fromStart);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return mode != Mode.DISABLED && !refreshing && handleMove(event.getY());
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing) {
                    handleMove(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Starts a drag once the finger moves past the touch slop towards an edge the view already
     * shows, and a refresh once the drag is three slops long. Returns whether a drag is going on.
     */
    private boolean handleMove(float y) {
        float dy = y - initialY;
        if (!dragging) {
            if (dy > touchSlop && allowsStart() && isReadyForPullStart()) {
                dragging = true;
                draggingFromStart = true;
            } else if (dy < -touchSlop && allowsEnd() && isReadyForPullEnd()) {
                dragging = true;
                draggingFromStart = false;
            }
        }
        if (dragging && !refreshing) {
            float pulled = draggingFromStart ? dy : -dy;
            if (pulled >= 3 * touchSlop) {
                startRefresh(draggingFromStart);
            }
        }
        return dragging;
    }
}
