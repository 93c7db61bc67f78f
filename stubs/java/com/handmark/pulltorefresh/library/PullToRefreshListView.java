/*
 * Stand-in for the Android-PullToRefresh library: a ListView that refreshes when pulled down at
 * its top and loads more when pulled up at, or scrolled to, its end. Like the real library it
 * puts one header row in the list, so item positions seen by the list's listeners start at 1.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    // Set from createRefreshableView, which runs inside the super constructor: no initialisers.
    private TextView headerIndicator;
    private TextView footerIndicator;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        headerIndicator = newIndicator(context);
        footerIndicator = newIndicator(context);
        listView.addHeaderView((View) headerIndicator.getParent(), null, false);
        listView.addFooterView((View) footerIndicator.getParent(), null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a scroll the user makes counts; layout passes also report scroll positions.
                if (scrollState != SCROLL_STATE_IDLE && visibleItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startRefresh(false);
                }
            }
        });
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
            return true;
        }
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0
                && (first == null || first.getTop() >= list.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView();
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        return last != null && list.getLastVisiblePosition() >= list.getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    @Override
    protected void onRefreshingChanged(boolean refreshing, boolean fromStart) {
        TextView indicator = fromStart ? headerIndicator : footerIndicator;
        indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /** A hidden "Loading..." line inside a frame that collapses to nothing while it is hidden. */
    private static TextView newIndicator(Context context) {
        FrameLayout frame = new FrameLayout(context);
        TextView text = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setText("Loading...");
        text.setVisibility(View.GONE);
        frame.addView(text, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return text;
    }
}
