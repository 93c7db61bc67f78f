/*
 * A TextView subclass with the three standard view constructors, so cells can be created in code
 * or inflated from layout XML with attributes and a style.
 */
package com.briroza.platform.innerea.widget.flexiblecalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A calendar cell, returned by the cell drawers.
 */
public class BaseCellView extends TextView {

    public BaseCellView(Context context) {
        super(context);
    }

    public BaseCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
