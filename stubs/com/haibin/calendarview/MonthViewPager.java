// Stand-in for the CalendarView library (com.haibin.calendarview, not served by the registries reached
// here), written from this app's calls in DatePickerFragment, CalendarWeekBar and the calendar view binding.
package com.haibin.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The grid of one month: six rows of seven day cells, the first column being the week start. Days
 * of the shown month can be clicked; cells outside it stay empty.
 */
public class MonthViewPager extends LinearLayout {
    private static final int ROWS = 6;

    interface OnDayClickListener {
        void onDayClick(Calendar day);
    }

    private final TextView[] cells = new TextView[ROWS * 7];
    private final int accentColor;
    private OnDayClickListener dayClickListener;

    public MonthViewPager(Context context) {
        this(context, null);
    }

    /**
     * Builds a single fixed grid of 42 cells in which swiping does nothing, so the month changes
     * only through CalendarView's calls. The library's MonthViewPager is instead a ViewPager that
     * pages between month views.
     */
    public MonthViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        accentColor = themeAccent(context);
        int cellHeight = Math.round(40 * getResources().getDisplayMetrics().density);
        for (int r = 0; r < ROWS; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < 7; c++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setOnClickListener(v -> {
                    Object day = v.getTag();
                    if (day instanceof Calendar && dayClickListener != null) {
                        dayClickListener.onDayClick((Calendar) day);
                    }
                });
                row.addView(cell, new LayoutParams(0, cellHeight, 1f));
                cells[r * 7 + c] = cell;
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    void setOnDayClickListener(OnDayClickListener listener) {
        dayClickListener = listener;
    }

    /** Fills the grid with the given month (1 to 12), marking the selected day and today. */
    void showMonth(int year, int month, int weekStart, Calendar selected, Calendar today) {
        int firstWeekday = new Calendar(year, month, 1).getDayOfWeek();
        int offset = (firstWeekday - weekStart + 7) % 7;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int dayNumber = i - offset + 1;
            if (dayNumber < 1 || dayNumber > days) {
                cell.setTag(null);
                cell.setText("");
                cell.setClickable(false);
                cell.setSelected(false);
                cell.setBackground(null);
                continue;
            }
            Calendar day = new Calendar(year, month, dayNumber);
            boolean isSelected = day.equals(selected);
            cell.setTag(day);
            cell.setText(String.valueOf(dayNumber));
            cell.setClickable(true);
            cell.setSelected(isSelected);
            cell.setTypeface(null, day.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
            if (isSelected) {
                GradientDrawable mark = new GradientDrawable();
                mark.setShape(GradientDrawable.OVAL);
                mark.setColor(accentColor);
                cell.setBackground(mark);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackground(null);
                cell.setTextColor(day.equals(today) ? accentColor : defaultTextColor());
            }
        }
    }

    private int defaultTextColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    private static int themeAccent(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, 0xFF1E88E5);
        } finally {
            a.recycle();
        }
    }
}
