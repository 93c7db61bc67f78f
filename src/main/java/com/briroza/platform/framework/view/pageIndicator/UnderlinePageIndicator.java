/*
 * Draws a bar one page slot wide whose left edge follows the pager's page index plus its scroll
 * fraction. onPageScrolled moves the bar continuously. onPageScrollStateChanged records the scroll
 * state, which onPageSelected reads to decide whether it may move the bar. Every callback is
 * forwarded after the view's own update.
 */
package com.briroza.platform.framework.view.pageIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.chongbang.EOP.R;

/**
 * An underline, one page wide, that follows the pager while it scrolls. It is the pager's page
 * listener; a listener given to setOnPageChangeListener receives every callback after it.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mScrollState;
    private int mCurrentPage;
    private float mPositionOffset;

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.framework_underline_indicator));
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // setOnPageChangeListener replaces rather than adds, so clearing it on the old pager
            // stops that pager from driving this view.
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // Resetting the offset puts the bar exactly over the current page until scrolling starts.
        mPositionOffset = 0;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // The padded width is split into equal slots. For example, 300 px of content with 3 pages
        // gives 100 px slots, and page 1 at offset 0.5 puts the left edge at the left padding plus
        // 150.
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a scroll is under way, the position comes from onPageScrolled, so a selection then
        // leaves the bar alone. When idle, the bar jumps straight to the selected page.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPositionOffset = 0;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept only for the idle check in onPageSelected.
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
