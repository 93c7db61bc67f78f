/*
 * Common base for cell drawers: each is handed an ICalendarView through setCalendarView.
 */
package com.briroza.platform.innerea.widget.flexiblecalendar.view;

import com.briroza.platform.innerea.widget.flexiblecalendar.FlexibleCalendarView;

public interface ICellViewDrawer {
    public void setCalendarView(FlexibleCalendarView.ICalendarView calendarView);
}
