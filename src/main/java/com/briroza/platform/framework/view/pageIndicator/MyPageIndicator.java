/*
 * Draws one dot per page of an attached ViewPager and colors the current page's dot differently.
 * setViewPager registers this view as a page-change listener and reads the pager's current item.
 * onPageSelected then updates that index and redraws. onMeasure and onDraw both read the page
 * count from the pager's adapter; with no pager or no adapter the count is zero and nothing is
 * drawn.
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
 * A row of dots, one per pager page, with the current page's dot highlighted.
 */
public class MyPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mRadius;
    private int mSelectedColor;
    private int mNormalColor;

    public MyPageIndicator(Context context) {
        this(context, null);
    }

    public MyPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.framework_indicator_radius);
        mSelectedColor = getResources().getColor(R.color.framework_indicator_selected);
        mNormalColor = getResources().getColor(R.color.framework_indicator_normal);
    }

    public void setViewPager(ViewPager view) {
        // Detaches from a previous pager so it stops moving this view's highlight.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // A new layout is needed because the measured width depends on the new pager's page count.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot gets a slot four radii wide: its diameter plus an equal gap. For example, 3
        // pages with radius 5 measure 60 px plus padding. The height is one diameter plus padding
        // plus one pixel.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * mRadius * 4);
        int height = (int) (getPaddingTop() + getPaddingBottom() + mRadius * 2) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float spacing = mRadius * 4;
        // Centers sit four radii apart and the whole row is centered in the full view width. For
        // example, width 100, 3 pages and radius 5 give spacing 20 and startX (100 − 40) / 2 = 30,
        // so the centers are at 30, 50 and 70.
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? mSelectedColor : mNormalColor);
            canvas.drawCircle(startX + i * spacing, cy, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the selected page changes the highlight; scroll offsets are ignored, so the dot
        // jumps rather than slides.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
