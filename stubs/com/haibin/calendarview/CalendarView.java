// Stand-in for the CalendarView library (com.haibin.calendarview, not served by the registries reached
// here), written from this app's calls in DatePickerFragment, CalendarWeekBar and the calendar view binding.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A month calendar: a week bar over a month grid. Days are picked by clicking them or with
 * scrollToCalendar; scrollToPre and scrollToNext change the shown month. In the default mode a
 * month change also selects a day of the new month; in single mode the selection stays.
 * A layout may name another week bar class (a WeekBar subclass with a Context constructor) in the
 * app attribute week_bar_view.
 */
public class CalendarView extends LinearLayout {
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2099;
    private static final int SELECT_MODE_DEFAULT = 0;
    private static final int SELECT_MODE_SINGLE = 1;

    public interface OnMonthChangeListener {
        /** month counts from 1. */
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    private final WeekBar weekBar;
    private final MonthViewPager monthView;
    private int weekStart = java.util.Calendar.SUNDAY;
    private int selectMode = SELECT_MODE_DEFAULT;
    private int shownYear;
    private int shownMonth;
    private Calendar selected;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarSelectListener calendarSelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        weekBar = createWeekBar(context, weekBarClassName(attrs));
        addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(context);
        monthView = new MonthViewPager(context);
        monthView.setOnDayClickListener(day -> select(day, true));
        content.addView(monthView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Calendar today = today();
        shownYear = today.getYear();
        shownMonth = today.getMonth();
        selected = today;
        weekBar.onWeekStartChange(weekStart);
        refresh();
    }

    /** The value of the layout's week_bar_view attribute, whatever namespace prefix it was given. */
    private static String weekBarClassName(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("week_bar_view".equals(attrs.getAttributeName(i))) {
                    return attrs.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    private static WeekBar createWeekBar(Context context, String className) {
        if (className != null && !className.isEmpty()) {
            try {
                Class<?> type = Class.forName(className);
                if (WeekBar.class.isAssignableFrom(type)) {
                    return (WeekBar) type.getConstructor(Context.class).newInstance(context);
                }
            } catch (ReflectiveOperationException e) {
                // falls back to the plain week bar
            }
        }
        return new WeekBar(context);
    }

    public void setWeekStarWithSun() {
        setWeekStart(java.util.Calendar.SUNDAY);
    }

    public void setWeekStarWithMon() {
        setWeekStart(java.util.Calendar.MONDAY);
    }

    public void setWeekStarWithSat() {
        setWeekStart(java.util.Calendar.SATURDAY);
    }

    private void setWeekStart(int start) {
        if (start == weekStart) {
            return;
        }
        weekStart = start;
        weekBar.onWeekStartChange(weekStart);
        if (selected != null) {
            weekBar.onDateSelected(selected, weekStart, false);
        }
        refresh();
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        calendarSelectListener = listener;
    }

    /** Only clicks and scrollToCalendar select a day; changing the month keeps the selection. */
    public void setSelectSingleMode() {
        selectMode = SELECT_MODE_SINGLE;
    }

    public void scrollToPre(boolean smoothScroll) {
        if (shownMonth == 1) {
            showMonth(shownYear - 1, 12);
        } else {
            showMonth(shownYear, shownMonth - 1);
        }
    }

    public void scrollToNext(boolean smoothScroll) {
        if (shownMonth == 12) {
            showMonth(shownYear + 1, 1);
        } else {
            showMonth(shownYear, shownMonth + 1);
        }
    }

    /** Shows the month of the given day (month counts from 1) and selects the day. */
    public void scrollToCalendar(int year, int month, int day) {
        Calendar target = new Calendar(year, month, day);
        if (!isValidDate(target)) {
            if (calendarSelectListener != null) {
                calendarSelectListener.onCalendarOutOfRange(target);
            }
            return;
        }
        boolean monthChanged = year != shownYear || month != shownMonth;
        shownYear = year;
        shownMonth = month;
        select(target, false);
        if (monthChanged && monthChangeListener != null) {
            monthChangeListener.onMonthChange(shownYear, shownMonth);
        }
    }

    private void showMonth(int year, int month) {
        if (year < MIN_YEAR || year > MAX_YEAR) {
            return;
        }
        shownYear = year;
        shownMonth = month;
        if (selectMode == SELECT_MODE_DEFAULT) {
            Calendar today = today();
            boolean current = today.getYear() == year && today.getMonth() == month;
            select(current ? today : new Calendar(year, month, 1), false);
        } else {
            refresh();
        }
        if (monthChangeListener != null) {
            monthChangeListener.onMonthChange(shownYear, shownMonth);
        }
    }

    private void select(Calendar day, boolean isClick) {
        selected = day;
        refresh();
        weekBar.onDateSelected(day, weekStart, isClick);
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(day, isClick);
        }
    }

    private void refresh() {
        monthView.showMonth(shownYear, shownMonth, weekStart, selected, today());
    }

    private static boolean isValidDate(Calendar day) {
        if (day.getYear() < MIN_YEAR || day.getYear() > MAX_YEAR || day.getMonth() < 1 || day.getMonth() > 12
                || day.getDay() < 1) {
            return false;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(day.getYear(), day.getMonth() - 1, 1);
        return day.getDay() <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    private static Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        return new Calendar(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
    }
}
