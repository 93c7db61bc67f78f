/*
 * Drawer for date cells, returning a BaseCellView per position, given a convertView and a
 * fontColorDiff flag.
 */
package com.briroza.platform.innerea.widget.flexiblecalendar.view;

import android.view.View;
import android.view.ViewGroup;

public interface IDateCellViewDrawer extends ICellViewDrawer{

    public BaseCellView getCellView(int position, View convertView, ViewGroup parent,  boolean fontColorDiff);
}
