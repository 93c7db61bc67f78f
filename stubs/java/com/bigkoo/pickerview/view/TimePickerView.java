/*
 * Stand-in for the Android-PickerView library: shows the system DatePickerDialog and then, when
 * hours or minutes are wanted, the system TimePickerDialog, and reports the picked time.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final Calendar startDate;
    private final Calendar endDate;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type,
                          Calendar startDate, Calendar endDate) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void show() {
        final Calendar picked = normalise(Calendar.getInstance());
        if (!has(0) && !has(1) && !has(2)) {
            showTimeDialog(picked);
            return;
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                picked.set(year, month, dayOfMonth);
                if (has(3) || has(4)) {
                    showTimeDialog(picked);
                } else {
                    deliver(picked);
                }
            }
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = dialog.getDatePicker();
        if (startDate != null) {
            // The date picker holds whole days (a minimum later in the day than the shown date at
            // 00:00 is refused); normalise() applies the exact start.
            Calendar startDay = (Calendar) startDate.clone();
            startDay.set(Calendar.HOUR_OF_DAY, 0);
            startDay.set(Calendar.MINUTE, 0);
            startDay.set(Calendar.SECOND, 0);
            startDay.set(Calendar.MILLISECOND, 0);
            datePicker.setMinDate(startDay.getTimeInMillis());
        }
        if (endDate != null) {
            datePicker.setMaxDate(endDate.getTimeInMillis());
        }
        dialog.show();
    }

    private void showTimeDialog(final Calendar picked) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                deliver(picked);
            }
        }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true).show();
    }

    private void deliver(Calendar picked) {
        if (listener != null) {
            listener.onTimeSelect(normalise(picked).getTime(), null);
        }
    }

    /**
     * Returns a copy of {@code time} moved inside the allowed range, with the fields that are not
     * picked (seconds, and the time of day when only a date is picked) set to zero.
     */
    private Calendar normalise(Calendar time) {
        Calendar result = (Calendar) time.clone();
        if (startDate != null && result.before(startDate)) {
            result.setTimeInMillis(startDate.getTimeInMillis());
        }
        if (endDate != null && result.after(endDate)) {
            result.setTimeInMillis(endDate.getTimeInMillis());
        }
        if (!has(3) && !has(4) && !has(5)) {
            result.set(Calendar.HOUR_OF_DAY, 0);
            result.set(Calendar.MINUTE, 0);
        }
        if (!has(5)) {
            result.set(Calendar.SECOND, 0);
        }
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    private boolean has(int field) {
        return type != null && type.length > field && type[field];
    }
}
