/*
 * Binds the calendar view's content into an existing parent. inflate adds the layout's views
 * straight into parent and then binds parent itself, so getRoot returns the caller's ViewGroup
 * rather than a new view. bind then looks up five required children in a fixed order. If any is
 * absent it throws with the first missing id's resource name, so a binding is returned only when
 * all five resolve.
 */
package com.elsavo.photosync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.haibin.calendarview.MonthViewPager;
import com.haibin.calendarview.WeekViewPager;
import com.haibin.calendarview.YearViewPager;
import com.elsavo.photosync.R;

public final class CvLayoutCalendarViewBinding implements ViewBinding {
  /**
   * Typed as a plain View. Unlike the FrameLayout-rooted bindings, bind casts nothing here, so the
   * type of the root never causes a ClassCastException.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout frameContent;

  @NonNull
  public final View line;

  @NonNull
  public final YearViewPager selectLayout;

  @NonNull
  public final MonthViewPager vpMonth;

  @NonNull
  public final WeekViewPager vpWeek;

  private CvLayoutCalendarViewBinding(@NonNull View rootView, @NonNull FrameLayout frameContent,
      @NonNull View line, @NonNull YearViewPager selectLayout, @NonNull MonthViewPager vpMonth,
      @NonNull WeekViewPager vpWeek) {
    this.rootView = rootView;
    this.frameContent = frameContent;
    this.line = line;
    this.selectLayout = selectLayout;
    this.vpMonth = vpMonth;
    this.vpWeek = vpWeek;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This method inflates into parent and binds parent, so it has no overload without a parent and
   * rejects a null one up front.
   */
  @NonNull
  public static CvLayoutCalendarViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent, so they become parent's children and
    // parent is what gets bound, not the return value.
    inflater.inflate(R.layout.cv_layout_calendar_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CvLayoutCalendarViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.frameContent;
      FrameLayout frameContent = ViewBindings.findChildViewById(rootView, id);
      if (frameContent == null) {
        break missingId;
      }

      // Each id is assigned just before its lookup, so after a break id names exactly the missing
      // view. For example, with frameContent present and line absent, the message names line and
      // the three pagers are never searched.
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.selectLayout;
      YearViewPager selectLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectLayout == null) {
        break missingId;
      }

      id = R.id.vp_month;
      MonthViewPager vpMonth = ViewBindings.findChildViewById(rootView, id);
      if (vpMonth == null) {
        break missingId;
      }

      id = R.id.vp_week;
      WeekViewPager vpWeek = ViewBindings.findChildViewById(rootView, id);
      if (vpWeek == null) {
        break missingId;
      }

      return new CvLayoutCalendarViewBinding(rootView, frameContent, line, selectLayout, vpMonth,
          vpWeek);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
