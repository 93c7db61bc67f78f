/* Stand-in for the Android-PickerView library: the callback that receives the picked time. */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /** Called with the picked time; {@code v} is the view that was clicked and may be null. */
    void onTimeSelect(Date date, View v);
}
