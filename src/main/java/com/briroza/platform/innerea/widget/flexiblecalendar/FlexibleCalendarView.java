package com.briroza.platform.innerea.widget.flexiblecalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Calendar container. Only its nested ICalendarView type is used, by the cell drawers.
 */
public class FlexibleCalendarView extends LinearLayout {

    public FlexibleCalendarView(Context context) {
        super(context);
    }

    public FlexibleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The calendar as seen by a cell drawer (ICellViewDrawer.setCalendarView).
     */
    public interface ICalendarView {
    }
}
