// Stand-in for the CalendarView library (com.haibin.calendarview, not served by the registries reached
// here), written from this app's calls in DatePickerFragment, CalendarWeekBar and the calendar view binding.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** Year-by-year month picker. This stand-in has no year selection, so it stays hidden. */
public class YearViewPager extends LinearLayout {

    public YearViewPager(Context context) {
        this(context, null);
    }

    public YearViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }
}
