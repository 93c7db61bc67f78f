/*
 * Extends ListView with a header whose height follows the finger when it is pulled down at the top
 * of the list, and a footer that triggers loading more rows. onTouchEvent drives both. MOVE events
 * resize the header or start a load. The event that ends a gesture decides whether a refresh
 * starts. The caller ends each operation with stopRefresh or stopLoadMore. Until then,
 * mPullRefreshing and mPullLoading stop the matching listener callback from firing again.
 */
package com.briroza.platform.framework.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chongbang.EOP.R;

/**
 * ListView with a pull-down refresh header and a "load more" footer. The header is always the
 * first row, so item positions given to listeners are one higher than the adapter positions.
 */
public class XListView extends ListView {

    /**
     * The finger's movement is divided by this factor, so a 90 px drag grows the header by 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * −1 means no previous y is known; it is set back to −1 when each gesture ends.
     */
    private float mLastY = -1;
    private IXListViewListener mListener;

    private View mHeaderContainer;
    private View mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private ProgressBar mHeaderProgress;
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private View mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.framework_xlistview_header, null);
        mHeaderContainer = headerView.findViewById(R.id.framework_xlistview_header_container);
        mHeaderContent = headerView.findViewById(R.id.framework_xlistview_header_content);
        mHeaderHint = (TextView) headerView.findViewById(R.id.framework_xlistview_header_hint);
        mHeaderTime = (TextView) headerView.findViewById(R.id.framework_xlistview_header_time);
        mHeaderProgress = (ProgressBar) headerView.findViewById(R.id.framework_xlistview_header_progress);
        // The full header height. A release must pass it to start a refresh, and the header is
        // held no taller than this while refreshing.
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.framework_xlistview_header_height);
        // The header is added as a non-selectable row with no data, and it stays the first row of
        // the list.
        addHeaderView(headerView, null, false);

        View footerView = inflater.inflate(R.layout.framework_xlistview_footer, null);
        mFooterContent = footerView.findViewById(R.id.framework_xlistview_footer_content);
        mFooterHint = (TextView) footerView.findViewById(R.id.framework_xlistview_footer_hint);
        mFooterProgress = (ProgressBar) footerView.findViewById(R.id.framework_xlistview_footer_progress);
        // Tapping the footer loads more as well, but only while loading is enabled.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnablePullLoad) {
                    startLoadMore();
                }
            }
        });
        // The footer content stays hidden until setPullLoadEnable(true).
        mFooterContent.setVisibility(View.GONE);
        addFooterView(footerView, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // Only the header content is hidden; the flag is what stops onTouchEvent from resizing the
        // header container.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            // Enabling clears any pending load flag, so the next startLoadMore is not blocked, and
            // resets the footer text.
            mPullLoading = false;
            mFooterContent.setVisibility(View.VISIBLE);
            mFooterHint.setText(R.string.framework_xlistview_footer_hint_normal);
            mFooterProgress.setVisibility(View.GONE);
        } else {
            mFooterContent.setVisibility(View.GONE);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void stopRefresh() {
        // Does nothing unless a refresh is running; clearing the flag first makes
        // resetHeaderHeight collapse the header to 0.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderProgress.setVisibility(View.INVISIBLE);
            mHeaderHint.setText(R.string.framework_xlistview_header_hint_normal);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        // Does nothing unless a load is running; clearing the flag allows the next startLoadMore
        // to call onLoadMore.
        if (mPullLoading) {
            mPullLoading = false;
            mFooterHint.setText(R.string.framework_xlistview_footer_hint_normal);
            mFooterProgress.setVisibility(View.GONE);
        }
    }

    public void setRefreshTime(String time) {
        // The string resource is a format string whose one argument is filled with time.
        mHeaderTime.setText(getContext().getString(R.string.framework_xlistview_header_last_time, time));
    }

    private int getVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        // A pull back up past zero would give a negative height, so it is clamped to 0.
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
    }

    /**
     * While refreshing the header stays at its full height; otherwise it closes.
     */
    private void resetHeaderHeight() {
        if (mPullRefreshing) {
            // While refreshing, only a header pulled past full height is cut back to it; a shorter
            // one keeps its current height.
            if (getVisibleHeight() > mHeaderHeight) {
                setVisibleHeight(mHeaderHeight);
            }
        } else {
            setVisibleHeight(0);
        }
    }

    private void startLoadMore() {
        // Stops repeated onLoadMore calls while a load is pending.
        if (mPullLoading) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText(R.string.framework_xlistview_footer_hint_loading);
        mFooterProgress.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the DOWN event was never seen, the first event seeds mLastY, so the first delta is
        // zero.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes the move only when the list shows its first row and the header
                // is already open or the finger moves down. For example, deltaY +36 adds 20 px.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                    if (!mPullRefreshing) {
                        // The hint shows whether releasing now would refresh, which happens once
                        // the height exceeds mHeaderHeight.
                        mHeaderHint.setText(getVisibleHeight() > mHeaderHeight
                                ? R.string.framework_xlistview_header_hint_ready
                                : R.string.framework_xlistview_header_hint_normal);
                    }
                    // Selecting row 0 keeps the list pinned at its top while the header grows.
                    setSelection(0);
                } else if (mEnablePullLoad && deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    // Reached when the finger moves up and the last row, the footer, is visible;
                    // getCount includes the header and footer rows.
                    startLoadMore();
                }
                break;
            default:
                // Any other action, such as UP or CANCEL, ends the gesture and decides the
                // header's fate.
                mLastY = -1;
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0) {
                    // With a full height of 60, a release at 70 starts a refresh, while a release
                    // at 50 only collapses the header.
                    if (!mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
                        mPullRefreshing = true;
                        mHeaderHint.setText(R.string.framework_xlistview_header_hint_loading);
                        mHeaderProgress.setVisibility(View.VISIBLE);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    }
                    // Runs on every release at the top: it holds the header at full height during
                    // a refresh and closes it otherwise.
                    resetHeaderHeight();
                }
                break;
        }
        // Every event still reaches ListView, so normal scrolling and clicks keep working
        // alongside the header and footer.
        return super.onTouchEvent(ev);
    }

    /**
     * Called on the UI thread from touch handling or the footer click. Each call must be followed
     * by stopRefresh or stopLoadMore, or that callback cannot fire again.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
