package com.talvetix.android.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * A birthday picker whose year, month and day are read as numeric text, month and day two digits
 * long.
 */
public class TimePickerLayout extends FrameLayout {
    private DatePicker datePicker;

    public TimePickerLayout(Context context) {
        this(context, null);
    }

    public TimePickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        addView(datePicker);
    }

    /**
     * Takes "yyyy-MM-dd", with or without a time after it; other text leaves the date as it is.
     */
    public void setUserDate(String date) {
        String[] parts = date == null ? new String[0] : date.trim().split("[- ]");
        try {
            datePicker.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public String getYear() {
        return String.valueOf(datePicker.getYear());
    }

    public String getMonth() {
        return String.format(Locale.US, "%02d", datePicker.getMonth() + 1);
    }

    public String getDay() {
        return String.format(Locale.US, "%02d", datePicker.getDayOfMonth());
    }
}
