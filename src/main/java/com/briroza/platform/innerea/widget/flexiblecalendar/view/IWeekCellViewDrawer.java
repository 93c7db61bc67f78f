/*
 * Drawer for weekday header cells: builds a BaseCellView per position and returns a day-name
 * string from an index and label.
 */
package com.briroza.platform.innerea.widget.flexiblecalendar.view;

import android.view.View;
import android.view.ViewGroup;

public interface IWeekCellViewDrawer extends ICellViewDrawer {

    public BaseCellView getCellView(int position, View convertView, ViewGroup parent);

    public String getWeekDayName(int i, String weekLabel);
}
