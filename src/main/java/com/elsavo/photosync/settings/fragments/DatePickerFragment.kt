/*
 * Shows a month calendar in a dialog, lets the user tap one day, and hands that day back through
 * the OK listener. onCreateDialog inflates the layout, wires the header, the arrow buttons and the
 * CalendarView, and scrolls to the starting date; each tap then writes year, month and day into
 * selectDate. The OK and Cancel handlers are attached only in onResume, once the dialog exists,
 * and they call the caller's listeners. A picker rebuilt from saved state removes itself at once,
 * since its listeners are gone.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.haibin.calendarview.CalendarView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Instances of this class are fragments representing a date picker dialog.
 */
class DatePickerFragment(
  var title: String?,
  var description: String?,
  var selectDate: Calendar,
  var okButtonClickListener: DatePickerDateSetListener?,
  var cancelButtonClickListener: DialogInterface.OnClickListener?) : AppCompatDialogFragment() {

  /**
   * The fragment manager rebuilds a showing picker with this constructor after a configuration
   * change or a restored process. The listeners of the screen that opened it cannot be rebuilt,
   * so the rebuilt picker closes itself in onCreate.
   */
  constructor() : this(null, null, Calendar.getInstance(), null, null)

  /**
   * These view fields stay null until onCreateDialog looks them up with safe casts, and every
   * later use goes through ?., so a missing or differently typed view is skipped rather than
   * failing.
   */
  var currentMonth: AppCompatTextView? = null
  var gotoPreviousMonth: AppCompatImageButton? = null
  var gotoNextMonth: AppCompatImageButton? = null
  var startDateInfo: AppCompatTextView? = null
  var datePicker: CalendarView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) {
      // Clearing showsDialog keeps the fragment from building and showing a dialog before dismiss
      // removes it.
      showsDialog = false
      dismiss()
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

    // A dialog cannot be built without a host activity, so a detached fragment throws instead of
    // returning a dialog.
    val activity: FragmentActivity? = activity
    if (activity != null) {
      // A titled picker gets a different theme style from an untitled one.
      val dialogBuilder = MaterialAlertDialogBuilder(activity, if (title != null) PhotoSyncApp.INSTANCE.getThemeStyle(27) else PhotoSyncApp.INSTANCE.getThemeStyle(24))
      dialogBuilder.setBackground(ResourcesCompat.getDrawable(PhotoSyncApp.INSTANCE.resources,
          PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.material_design_window_background_light, R.drawable.material_design_window_background_dark), null))

      // Inflate and set the layout for the dialog
      // Pass null as the parent view because its going in the dialog layout
      val inflater = requireActivity().layoutInflater
      val dialogView = inflater.inflate(R.layout.dialog_fragment_datepicker, null)

      currentMonth = dialogView.findViewById<View>(R.id.currentMonth) as? AppCompatTextView
      currentMonth?.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(selectDate.time)

      gotoPreviousMonth = dialogView.findViewById<View>(R.id.gotoPreviousMonth) as? AppCompatImageButton
      gotoPreviousMonth?.apply {
          imageTintList = ColorStateList.valueOf(ContextCompat.getColor(PhotoSyncApp.INSTANCE.appContext, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBCalendarCurrentMonthColorLight, R.color.TBCalendarCurrentMonthColorDark)))
          setOnClickListener {
            // Both arrows only scroll the calendar, and the header text then follows through the
            // month change listener.
            datePicker?.scrollToPre(true)
          }
      }

      gotoNextMonth = dialogView.findViewById<View>(R.id.gotoNextMonth) as? AppCompatImageButton
      gotoNextMonth?.apply {
          imageTintList = ColorStateList.valueOf(ContextCompat.getColor(PhotoSyncApp.INSTANCE.appContext, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBCalendarCurrentMonthColorLight, R.color.TBCalendarCurrentMonthColorDark)))
          setOnClickListener {
            datePicker?.scrollToNext(true)
          }
      }

      startDateInfo = dialogView.findViewById<View>(R.id.startDateInfo) as? AppCompatTextView
      startDateInfo?.apply {
        setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources,
            PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBStartDateInfoTextColorLight, R.color.TBStartDateInfoTextColorDark),
            null))
      }

      // With no description the info line is removed from the layout instead of being left blank.
      description?.let {
        startDateInfo?.visibility = View.VISIBLE
        startDateInfo?.text = it
      } ?: run {
        startDateInfo?.visibility = View.GONE
      }

      datePicker = dialogView.findViewById<View>(R.id.datepicker) as? CalendarView
      // Locales that start the week on any other day fall back to Sunday.
      when (Calendar.getInstance(Locale.getDefault()).firstDayOfWeek) {
        Calendar.SUNDAY -> datePicker?.setWeekStarWithSun()
        Calendar.MONDAY -> datePicker?.setWeekStarWithMon()
        Calendar.SATURDAY -> datePicker?.setWeekStarWithSat()
        else -> datePicker?.setWeekStarWithSun()
      }
      datePicker?.setOnMonthChangeListener(CalendarView.OnMonthChangeListener { year, month ->
        val cal = Calendar.getInstance(Locale.getDefault())
        // The day is pinned to 1 before the year and month are set, so a lenient Calendar cannot
        // roll over: on the 31st, moving to April (library month 4, Calendar month 3) would
        // otherwise give 31 April, which reads as 1 May.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.YEAR, year)
        // CalendarView months run 1 to 12 and java.util.Calendar months run 0 to 11, so 3 (March)
        // becomes 2.
        cal.set(Calendar.MONTH, month - 1)
        currentMonth?.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.time)
      })
      datePicker?.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
        // Taps outside the allowed range leave selectDate unchanged.
        override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {

        }

        override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar?, isClick: Boolean) {
          calendar?.run {
            // Only the date fields change, so the time of day in selectDate is kept; selectDate is
            // the Calendar the caller passed in, changed in place.
            selectDate.set(Calendar.YEAR, year)
            selectDate.set(Calendar.MONTH, month - 1)
            selectDate.set(Calendar.DAY_OF_MONTH, day)
          }
        }
      })
      datePicker?.setSelectSingleMode()
      // Opens on the starting date, converting the month back to 1-based, e.g. Calendar month 2
      // becomes 3.
      datePicker?.scrollToCalendar(selectDate.get(Calendar.YEAR), selectDate.get(Calendar.MONTH) + 1, selectDate.get(Calendar.DAY_OF_MONTH))

      // Null listeners here only make the buttons appear; their real handlers are set in onResume.
      dialogBuilder.setPositiveButton(R.string.ok, null)
      dialogBuilder.setNegativeButton(R.string.cancel, null)

      dialogBuilder.setTitle(title)
      dialogBuilder.setCancelable(true)
      // set the prepared dialogView to the base of the dialog
      dialogBuilder.setView(dialogView)

      return dialogBuilder.create()
    } else throw IllegalStateException("Activity cannot be null")
  }

  /**
   * By onResume the dialog has been shown, so getButton returns the buttons. Replacing their click
   * listeners means a tap no longer closes the dialog on its own, and closing is left to the
   * caller's listeners.
   */
  override fun onResume() {
    super.onResume()
    // get the AlertDialog of this fragment
    val dialog: AlertDialog? = dialog as AlertDialog?
    dialog?.run {
      // get the OK button
      getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
        // call date set listener from caller with date values
        okButtonClickListener?.onDateSet(dialog, selectDate.time)
      }
      // get the Cancel button
      getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
        // call onClick handler of the cancel button from caller
        cancelButtonClickListener?.onClick(dialog, 0)
      }
      // Back or a tap outside still cancels the dialog, and that path calls neither listener set
      // above.
      setCancelable(true)
    }
  }
}
