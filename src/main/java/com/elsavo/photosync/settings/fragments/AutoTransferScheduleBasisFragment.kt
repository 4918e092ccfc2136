/*
 * Lets the user build or edit one auto-transfer Schedule and shows when it would next run.
 * onCreateView first builds a default schedule from the current time. It then overwrites that
 * schedule from a JSON argument, or sets only its period unit from an argument, and only then
 * fills the widgets, so every widget starts from the schedule's values. Each picker, dropdown,
 * count field and weekday toggle writes straight into that one shared schedule and then calls
 * updateNextRun to refresh the label. The command button saves the schedule, switches auto
 * transfer on, notifies the transfer manager and then moves on to the auto-transfer screen.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.MaterialTimePicker.INPUT_MODE_CLOCK
import com.google.android.material.timepicker.TimeFormat
import com.elsavo.extensions.hourOfDay
import com.elsavo.extensions.minuteOfHour
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.toDayOfMonth
import com.elsavo.extensions.toDayOfWeek
import com.elsavo.extensions.toDayOfWeekString
import com.elsavo.extensions.toMediumDateString
import com.elsavo.extensions.toMonth
import com.elsavo.extensions.toNthDayOfMonth
import com.elsavo.extensions.toShortTimeString
import com.elsavo.extensions.toWeekdaySingleCharacter
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import android.content.DialogInterface
import com.google.android.material.textfield.TextInputLayout

/**
 * Schedule fields are read through the private getters below. Until onCreateView has built the
 * schedule, those getters return fallbacks taken from the current date or fixed defaults.
 */
class AutoTransferScheduleBasisFragment : CustomLayoutSettingsFragment() {

    /**
     * Row containers whose visibility setRowVisibility switches per period unit. rowBasis is
     * looked up, but nothing in this class shows or hides it.
     */
    private var rowBasis: LinearLayoutCompat? = null
    private var rowRecurringUnit: LinearLayoutCompat? = null
    private var rowStartTime: LinearLayoutCompat? = null
    private var rowEndTime: LinearLayoutCompat? = null
    private var rowStartDate: LinearLayoutCompat? = null
    private var rowNthDayOfMonthSelection: LinearLayoutCompat? = null
    private var rowDayOfWeekSelection: LinearLayoutCompat? = null
    private var rowWeekdays: LinearLayoutCompat? = null
    private var periodDropdownLayout: com.google.android.material.textfield.TextInputLayout? = null
    /**
     * Internal rather than private, so other classes in the module can reach it. The count watcher
     * in onCreateView writes the pluralised unit name into the local view that this field also
     * holds.
     */
    internal var recurringUnitText: AppCompatTextView? = null
    private var recurringEveryUnitLayout: com.google.android.material.textfield.TextInputLayout? = null
    private var startTimeText: AppCompatTextView? = null
    private var startTimeLayout: com.google.android.material.textfield.TextInputLayout? = null
    private var endTimeText: AppCompatTextView? = null
    private var endTimeLayout: com.google.android.material.textfield.TextInputLayout? = null
    private var startDateLayout: com.google.android.material.textfield.TextInputLayout? = null
    private var monthlyWeekDayLayout: com.google.android.material.textfield.TextInputLayout? = null
    private var runOnText: AppCompatTextView? = null
    /**
     * Seven toggles in display order. The one named Monday shows the locale's first weekday and
     * owns bit 0x01. Each later toggle owns the next bit up, ending at 0x40 for the one named
     * Sunday, whatever weekday it actually shows.
     */
    private var toggleMonday: MaterialButton? = null
    private var toggleTuesday: MaterialButton? = null
    private var toggleWednesday: MaterialButton? = null
    private var toggleThursday: MaterialButton? = null
    private var toggleFriday: MaterialButton? = null
    private var toggleSaturday: MaterialButton? = null
    private var toggleSunday: MaterialButton? = null
    private var nextRun: AppCompatTextView? = null
    private var nthSelectionLayout: com.google.android.material.textfield.TextInputLayout? = null
    /**
     * Set only when a schedule JSON argument arrived. It makes the command button read Save
     * instead of Add.
     */
    private var isEditing = false
    internal var tempStartDate: Date? = null

    /**
     * Start time used while the unit is hourly, kept apart from the schedule's own start time,
     * with a default of 08:00. The hourly branch of the start picker writes both places, while the
     * other units write only the schedule. So after a switch back to hourly, the start field shows
     * this value.
     */
    private var startTimeHourlyHour = 8
    private var startTimeHourlyMinute = 0

    /**
     * Null until onCreateView assigns it. Every edit handler checks it before writing, and the
     * getters below fall back to defaults while it is null.
     */
    var schedule: Schedule? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Like the getters after it, this returns the schedule's field when a schedule exists, and
     * otherwise a value from the current moment or a fixed default.
     */
    private val startTimeHour: Int
        get() {
            if (schedule != null)
                return schedule!!.startTimeHour
            return Date().hourOfDay()
        }
    private val startTimeMinute: Int
        get() {
            if (schedule != null)
                return schedule!!.startTimeMinute
            return Date().minuteOfHour()
        }
    /**
     * Falls back to 23, and endTimeMinute to 59, both without a schedule and when the schedule's
     * end value is null. The start and end pickers compare against these getters, so a missing end
     * behaves as 23:59.
     */
    private val endTimeHour: Int
        get() {
            if (schedule != null)
                return schedule!!.endTimeHour ?: 23
            return 23
        }
    private val endTimeMinute: Int
        get() {
            if (schedule != null)
                return schedule!!.endTimeMinute ?: 59
            return 59
        }
    /**
     * The repeat count, 1 without a schedule. It chooses between the singular and plural unit
     * label and seeds the count field.
     */
    internal val periodValue: Int
        get() {
            if (schedule != null)
                return schedule!!.periodValue
            return 1
        }
    /**
     * Defaults to 1, the daily code. The period dropdown text, the unit label, the start-time
     * choice and setRowVisibility all branch on this value.
     */
    internal val periodUnit: Int
        get() {
            if (schedule != null) {
                return schedule!!.periodUnit
            }
            return 1
        }
    private val monthlyMonth: Int
        get() {
            if (schedule != null)
                return schedule!!.monthlyMonth
            return Date().toMonth()
        }
    /**
     * Returns now when either the schedule or its start date is null, so the start-date field and
     * the date picker always get a date.
     */
    internal val startDate: Date
        get() {
            if (schedule != null && schedule!!.startDate != null) {
                return schedule!!.startDate!!
            }
            return Date()
        }
    private val dayOfMonthValue: Int
        get() {
            if (schedule != null)
                return schedule!!.dayOfMonthValue
            return Date().toDayOfMonth()
        }
    /**
     * Bit mask of the weekday toggles. It is 0 without a schedule, so no toggle starts selected.
     */
    private val daysOfWeekValue: Byte
        get() {
            if (schedule != null)
                return schedule!!.daysOfWeekValue
            return 0
        }
    /**
     * Holds 1 to 4 for first to fourth and 5 for last. The dropdown shows any value other than 1
     * to 4 as last.
     */
    private val nthWeekdayOfMonth: Int
        get() {
            if (schedule != null)
                return schedule!!.nthWeekdayOfMonth
            return Date().toNthDayOfMonth()
        }
    internal val monthDayOfWeek: Int
        get() {
            if (schedule != null)
                return schedule!!.monthDayOfWeek
            return Date().toDayOfWeek()
        }
    /**
     * Defaults to 1 when there is no schedule.
     */
    private val monthlyOption: Int
        get() {
            if (schedule != null)
                return schedule!!.monthlyOption
            return 1
        }

    /**
     * Runs on each resume, so the action bar title is set again whenever the fragment returns to
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        this.setActionBar(resourceTranslation(R.string.schedule_basis),true,false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters here. The schedule is fully prepared before any widget is filled, because each
     * widget reads its first value through the getters. Each text watcher is attached after the
     * initial text is set, so filling a widget does not write back into the schedule.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_schedule, container, false)

        if (view != null) {
            //
            // Initially create a schedule based on NOW()
            //
            val now = Calendar.getInstance(Locale.getDefault())
            // Move forward to the next full five minutes
            now.add(Calendar.MINUTE, (now.get(Calendar.MINUTE) / 5 + 1) * 5 - now.get(Calendar.MINUTE))

            // The calendar was moved to the next multiple of five minutes, with seconds left as
            // they were. Minute 17 gives (3 + 1) * 5 - 17 = 3 added, so 20. Minute 20 gives 25,
            // and minute 57 rolls over to minute 00 of the next hour.
            val date = now.time
            val hour = now.get(Calendar.HOUR_OF_DAY)
            val minute = now.get(Calendar.MINUTE)
            val month = Date().toMonth()
            val dayOfMonth = Date().toDayOfMonth()
            val nthDayOfMonth = Date().toNthDayOfMonth()
            val dayOfWeek = Date().toDayOfWeek()
            // 0 when no autotransfer is stored in the preferences.
            val autotransferId = AppPreferences.autotransfer?.id ?: 0L

            // Default schedule built from the rounded time and the current calendar values. It
            // ensures that schedule is non-null for the rest of the setup, and the arguments below
            // may overwrite it.
            schedule = Schedule(0, date, hour, minute, 16, 0, 1, 1, month, dayOfMonth, 0, nthDayOfMonth, dayOfWeek, 1, false, 1, 1, true, Date(0), autotransferId)

            // Without arguments, the default schedule is used exactly as built.
            val args = arguments
            if (args != null) {
                var isSet = false
                // A JSON string means an existing schedule is being edited. fromJSON fills the
                // default schedule in place, and isEditing switches the button title.
                val scheduleString = args.getString("schedule")
                if (scheduleString != null) {
                    isEditing = true
                    schedule?.fromJSON(scheduleString)
                    if (schedule != null) {
                        //
                        // Keep the hourly start time in sync with the loaded schedule
                        //
                        if (schedule!!.periodUnit == 0) {
                            startTimeHourlyHour = startTimeHour
                            startTimeHourlyMinute = startTimeMinute
                        }

                        isSet = true
                    }
                }

                // Without JSON, the schedule_basis argument picks the unit, with 1 (daily) when
                // the key is absent. For hourly, the start becomes the 08:00 hourly default rather
                // than the rounded current time.
                if (!isSet) {
                    val schedulePeriodUnit = args.getInt("schedule_basis", 1)
                    schedule?.periodUnit = schedulePeriodUnit

                    if (schedulePeriodUnit == 0) {
                        schedule?.startTimeHour = startTimeHourlyHour
                        schedule?.startTimeMinute = startTimeHourlyMinute
                    }
                }
            }

            // The locale's first day as a Calendar constant, 1 for Sunday through 7 for Saturday.
            // It orders the weekday dropdown and labels the toggles.
            val firstDayofWeek = Calendar.getInstance(Locale.getDefault()).firstDayOfWeek
            nextRun = view.findViewById(R.id.nextRun) as? AppCompatTextView

            rowBasis = view.findViewById(R.id.rowBasis)
            rowRecurringUnit = view.findViewById(R.id.rowRecurringUnit)
            rowStartTime = view.findViewById(R.id.rowStartTime)
            rowEndTime = view.findViewById(R.id.rowEndTime)
            rowStartDate = view.findViewById(R.id.rowStartDate)
            rowNthDayOfMonthSelection = view.findViewById(R.id.rowNthDayOfMonthSelection)
            rowDayOfWeekSelection = view.findViewById(R.id.rowDayOfWeekSelection)
            rowWeekdays = view.findViewById(R.id.rowWeekdays)

            val periodDropdownLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.recurringEveryPeriodLayout)
            if (periodDropdownLayout != null) {
                this.periodDropdownLayout = periodDropdownLayout
                // Unit codes: 5 once, 0 hourly, 1 daily, 2 weekly, 3 monthly. The text is set
                // before the watcher is attached, so this initial value does not reach
                // PeriodUnitTextWatcher.
                when (periodUnit) {
                    5 -> (periodDropdownLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_once))
                    0 -> (periodDropdownLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_hourly))
                    1 -> (periodDropdownLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_daily))
                    2 -> (periodDropdownLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_weekly))
                    3 -> (periodDropdownLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_monthly))
                }

                // Listed in the order once, hourly, daily, weekly, monthly, so a list position is
                // not a unit code. For example, position 0 holds code 5.
                val periodItems = listOf(resourceTranslation(R.string.schedule_once), resourceTranslation(R.string.schedule_hourly), resourceTranslation(R.string.schedule_daily), resourceTranslation(R.string.schedule_weekly), resourceTranslation(R.string.schedule_monthly))
                val periodAdapter =
                    ArrayAdapter(requireContext(), R.layout.dropdown_list_item, periodItems)
                (periodDropdownLayout.editText as AutoCompleteTextView).setAdapter(periodAdapter)
                (periodDropdownLayout.editText as AutoCompleteTextView).addTextChangedListener(PeriodUnitTextWatcher(periodDropdownLayout,this))
            }

            val recurringUnitText = view.findViewById(R.id.recurringUnitText) as? AppCompatTextView
            if (recurringUnitText != null) {
                this.recurringUnitText = recurringUnitText
                // Pluralised unit name chosen by periodValue, for example one day versus several
                // days. Code 4 shows years, while code 5 and unknown codes keep the layout's own
                // text.
                when (periodUnit) {
                    0 -> recurringUnitText.text = PhotoSyncApp.quantityString(R.string.timeunit_hour_one,R.string.timeunit_hour_other,periodValue)
                    1 -> recurringUnitText.text = PhotoSyncApp.quantityString(R.string.timeunit_day_one,R.string.timeunit_day_other,periodValue)
                    2 -> recurringUnitText.text = PhotoSyncApp.quantityString(R.string.timeunit_week_one,R.string.timeunit_week_other,periodValue)
                    3 -> recurringUnitText.text = PhotoSyncApp.quantityString(R.string.timeunit_month_one,R.string.timeunit_month_other,periodValue)
                    4 -> recurringUnitText.text = PhotoSyncApp.quantityString(R.string.timeunit_year_one,R.string.timeunit_year_other,periodValue)
                }
            }

            val recurringEveryUnitLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.recurringEveryUnitLayout)
            if (recurringEveryUnitLayout != null) {
                // Shows the stored count before the watcher below is attached.
                this.recurringEveryUnitLayout = recurringEveryUnitLayout
                (recurringEveryUnitLayout.editText as TextInputEditText).setText(periodValue.toString())
                (recurringEveryUnitLayout.editText as TextInputEditText).onFocusChangeListener = NoOpFocusChangeListener()
                (recurringEveryUnitLayout.editText as TextInputEditText).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    // Stores the count first, then refreshes the label and the next run. Empty
                    // input, non-digits or a number too large for Int store 1 while the field
                    // keeps what was typed. 0 and negative numbers are stored as typed.
                    override fun afterTextChanged(s: Editable) {
                        try {
                            schedule?.periodValue = s.toString().toInt()
                        } catch (_: NumberFormatException) {
                            schedule?.periodValue = 1
                        }

                        // This is the local view found above, which the field also points to.
                        if (recurringUnitText != null) {
                            when (periodUnit) {
                                0 -> recurringUnitText?.text =
                                    PhotoSyncApp.quantityString(
                                        R.string.timeunit_hour_one,
                                        R.string.timeunit_hour_other,
                                        periodValue
                                    )
                                1 -> recurringUnitText?.text =
                                    PhotoSyncApp.quantityString(
                                        R.string.timeunit_day_one,
                                        R.string.timeunit_day_other,
                                        periodValue
                                    )
                                2 -> recurringUnitText?.text =
                                    PhotoSyncApp.quantityString(
                                        R.string.timeunit_week_one,
                                        R.string.timeunit_week_other,
                                        periodValue
                                    )
                                3 -> recurringUnitText?.text =
                                    PhotoSyncApp.quantityString(
                                        R.string.timeunit_month_one,
                                        R.string.timeunit_month_other,
                                        periodValue
                                    )
                                4 -> recurringUnitText?.text =
                                    PhotoSyncApp.quantityString(
                                        R.string.timeunit_year_one,
                                        R.string.timeunit_year_other,
                                        periodValue
                                    )
                            }
                        }

                        updateNextRun()
                    }
                })
            }

            val startTimeText = view.findViewById(R.id.startTimeText) as? AppCompatTextView
            if (startTimeText != null)
                this.startTimeText = startTimeText
            val startTimeLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.startTimeLayout)
            if (startTimeLayout != null) {
                this.startTimeLayout = startTimeLayout
                val startTimeCalendar = Calendar.getInstance(Locale.getDefault())
                // Hourly mode shows the separate hourly start fields, and every other mode shows
                // the schedule's start hour and minute. The calendar's date part stays today; only
                // the time is displayed.
                startTimeCalendar.set(Calendar.HOUR_OF_DAY,if (periodUnit == 0) startTimeHourlyHour else startTimeHour)
                startTimeCalendar.set(Calendar.MINUTE,if (periodUnit == 0) startTimeHourlyMinute else startTimeMinute)

                (startTimeLayout.editText as TextInputEditText).setText(startTimeCalendar.time.toShortTimeString())
                (startTimeLayout.editText as TextInputEditText).setOnClickListener {
                    if (activity != null) {
                        val timePickerBuilder = MaterialTimePicker.Builder()
                            .setTitleText(resourceTranslation(R.string.schedule_set_time))
                            .setHour(if (periodUnit == 0) startTimeHourlyHour else startTimeHour)
                            .setMinute(if (periodUnit == 0) startTimeHourlyMinute else startTimeMinute)
                            .setTheme(PhotoSyncApp.getThemeStyle(26))
                            .setInputMode(INPUT_MODE_CLOCK)

                        // The picker follows the device's 12- or 24-hour setting.
                        if (DateFormat.is24HourFormat(PhotoSyncApp.appContext))
                            timePickerBuilder.setTimeFormat(TimeFormat.CLOCK_24H)
                        else
                            timePickerBuilder.setTimeFormat(TimeFormat.CLOCK_12H)

                        val picker = timePickerBuilder.build()
                        picker.addOnPositiveButtonClickListener {
                            if (schedule != null) {
                                // Hourly mode limits the picked start against the end of the
                                // window, then stores it in both the hourly fields and the
                                // schedule.
                                if (periodUnit == 0) {
                                    //
                                    // Hourly
                                    //
                                    var itemsMinute = picker.minute
                                    var itemsHour = picker.hour

                                    // A start picked in hour 23 loses its minutes, so 23:40
                                    // becomes 23:00, before the end comparison.
                                    if (itemsHour == 23)
                                        itemsMinute = 0

                                    // A start later than the end moves to one hour before the end
                                    // and takes the end's minutes. Example: end 17:30 with 18:10
                                    // picked gives 1050 < 1090, so the start becomes 16:30.
                                    if (endTimeHour * 60 + endTimeMinute < itemsHour * 60 + itemsMinute) {
                                        itemsHour = endTimeHour-1
                                        itemsMinute = endTimeMinute
                                    }

                                    // Writing both places lets startTimeHour and startTimeMinute
                                    // read the value back for the display and for the end picker's
                                    // check.
                                    startTimeHourlyHour = itemsHour
                                    startTimeHourlyMinute = itemsMinute
                                    schedule?.startTimeHour = startTimeHourlyHour
                                    schedule?.startTimeMinute = startTimeHourlyMinute
                                    val startTimeCalendar = Calendar.getInstance(Locale.getDefault())
                                    startTimeCalendar.set(Calendar.HOUR_OF_DAY, startTimeHour)
                                    startTimeCalendar.set(Calendar.MINUTE, startTimeMinute)

                                    (startTimeLayout.editText as TextInputEditText).setText(startTimeCalendar.time.toShortTimeString())
                                } else {
                                    //
                                    // other period
                                    //
                                    val itemsMinute = picker.minute
                                    val itemsHour = picker.hour

                                    schedule?.startTimeHour = itemsHour
                                    schedule?.startTimeMinute = itemsMinute
                                    val startTimeCalendar = Calendar.getInstance(Locale.getDefault())
                                    startTimeCalendar.set(Calendar.HOUR_OF_DAY, startTimeHour)
                                    startTimeCalendar.set(Calendar.MINUTE, startTimeMinute)

                                    (startTimeLayout.editText as TextInputEditText).setText(startTimeCalendar.time.toShortTimeString())
                                }

                                updateNextRun()
                            }

                            // The hint is cleared after any confirmed pick, including when there
                            // was no schedule to write to.
                            startTimeLayout.hint = null
                        }
                        picker.show(parentFragmentManager, "timePicker")
                    }
                }
            }

            val endTimeText = view.findViewById(R.id.endTimeText) as? AppCompatTextView
            if (endTimeText != null)
                this.endTimeText = endTimeText
            val endTimeLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.endTimeLayout)
            if (endTimeLayout != null) {
                this.endTimeLayout = endTimeLayout
                val endTimeCalendar = Calendar.getInstance(Locale.getDefault())
                endTimeCalendar.set(Calendar.HOUR_OF_DAY,endTimeHour)
                endTimeCalendar.set(Calendar.MINUTE,endTimeMinute)

                (this.endTimeLayout!!.editText as TextInputEditText).setText(endTimeCalendar.time.toShortTimeString())
                (endTimeLayout.editText as TextInputEditText).setOnClickListener {
                    if (activity != null) {
                        val timePickerBuilder = MaterialTimePicker.Builder()
                            .setTitleText(resourceTranslation(R.string.schedule_set_time))
                            .setHour(endTimeHour)
                            .setMinute(endTimeMinute)
                            .setInputMode(INPUT_MODE_CLOCK)
                            .setTheme(PhotoSyncApp.getThemeStyle(26))

                        if (DateFormat.is24HourFormat(PhotoSyncApp.appContext))
                            timePickerBuilder.setTimeFormat(TimeFormat.CLOCK_24H)
                        else
                            timePickerBuilder.setTimeFormat(TimeFormat.CLOCK_12H)

                        val picker = timePickerBuilder.build()
                        picker.addOnPositiveButtonClickListener {
                            if (schedule != null) {
                                var itemsMinute = picker.minute
                                var itemsHour = picker.hour

                                // Any end picked in hour 0 becomes 01:00, so 00:45 turns into
                                // 01:00 before the comparison with the start below.
                                if (itemsHour == 0) {
                                    itemsMinute = 0
                                    itemsHour = 1
                                }

                                // An end earlier than the start is pushed to one hour after the
                                // start, keeping the start's minutes, but no later than 23:59. Example: start 09:15 with
                                // 08:00 picked gives an end of 10:15. In hourly mode startTimeHour
                                // equals the hourly fields, because the start picker writes both.
                                if (itemsHour * 60 + itemsMinute < startTimeHour * 60 + startTimeMinute) {
                                    itemsHour = startTimeHour + 1
                                    itemsMinute = startTimeMinute
                                    if (itemsHour > 23) {
                                        itemsHour = 23
                                        itemsMinute = 59
                                    }
                                }

                                // The limited values are stored, then read back through the
                                // getters for display.
                                schedule?.endTimeHour = itemsHour
                                schedule?.endTimeMinute = itemsMinute
                                val endTimeCalendar = Calendar.getInstance(Locale.getDefault())
                                endTimeCalendar.set(Calendar.HOUR_OF_DAY, endTimeHour)
                                endTimeCalendar.set(Calendar.MINUTE, endTimeMinute)

                                (endTimeLayout.editText as TextInputEditText).setText(endTimeCalendar.time.toShortTimeString())
                                updateNextRun()
                            }

                            endTimeLayout.hint = null
                        }
                        picker.show(parentFragmentManager, "timePicker")
                    }
                }
            }

            val startDateLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.startDateLayout)
            if (startDateLayout != null) {
                this.startDateLayout = startDateLayout
                (startDateLayout.editText as TextInputEditText).setText(startDate.toMediumDateString())
                (startDateLayout.editText as TextInputEditText).setOnClickListener {
                    if (activity != null) {
                        // The date picker opens on the current start date. StartDateSetListener
                        // writes the chosen date back, updates this field and refreshes the next
                        // run.
                        val startDateCalendar = Calendar.getInstance(Locale.getDefault())
                        startDateCalendar.time = startDate
                        val startDateListener = StartDateSetListener(this,startDateLayout)

                        val startDateCancelListener = DismissClickListener()
                        val newFragment = DatePickerFragment(null, null, startDateCalendar, startDateListener, startDateCancelListener)
                        newFragment.show(parentFragmentManager, "datePicker")
                    }
                }
            }

            val nthSelectionLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.nthSelectionLayout)
            if (nthSelectionLayout != null) {
                this.nthSelectionLayout = nthSelectionLayout
                // Shows the stored ordinal. Value 5 and anything outside 1 to 4 display as last.
                when (nthWeekdayOfMonth) {
                    1 -> (nthSelectionLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_first))
                    2 -> (nthSelectionLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_second))
                    3 -> (nthSelectionLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_third))
                    4 -> (nthSelectionLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_fourth))
                    else -> (nthSelectionLayout.editText as AutoCompleteTextView).setText(resourceTranslation(R.string.schedule_last))
                }

                // Items run in code order, first to last, matching the 1 to 5 values the watcher
                // writes.
                val nthItems = listOf(resourceTranslation(R.string.schedule_first), resourceTranslation(R.string.schedule_second), resourceTranslation(R.string.schedule_third), resourceTranslation(R.string.schedule_fourth), resourceTranslation(R.string.schedule_last))
                val nthAdapter =
                    ArrayAdapter(requireContext(), R.layout.dropdown_list_item, nthItems)
                (nthSelectionLayout.editText as AutoCompleteTextView).setAdapter(nthAdapter)
                (nthSelectionLayout.editText as AutoCompleteTextView).addTextChangedListener(object: TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    // Matches the text against the translated item strings and stores 1 to 5. Text
                    // that matches none leaves the stored value unchanged, but the next run is
                    // still refreshed.
                    override fun afterTextChanged(s: Editable) {
                        if (schedule != null) {
                            when (s.toString()) {
                                resourceTranslation(R.string.schedule_first) -> schedule?.nthWeekdayOfMonth = 1
                                resourceTranslation(R.string.schedule_second) -> schedule?.nthWeekdayOfMonth = 2
                                resourceTranslation(R.string.schedule_third) -> schedule?.nthWeekdayOfMonth = 3
                                resourceTranslation(R.string.schedule_fourth) -> schedule?.nthWeekdayOfMonth = 4
                                resourceTranslation(R.string.schedule_last) -> schedule?.nthWeekdayOfMonth = 5
                            }
                        }

                        updateNextRun()
                    }
                })

                // The rows get their first visibility here, so this happens only when the layout
                // contains the nth selector.
                setRowVisibility()
            }

            // Mutable boolean holder passed to the weekday watcher. No other code in this method
            // reads or writes it.
            val weekdayEqualsWeekday = Ref.BooleanRef()

            val monthlyWeekDayLayout: com.google.android.material.textfield.TextInputLayout? = view.findViewById(R.id.monthlyWeekDayLayout)
            if (monthlyWeekDayLayout != null) {
                this.monthlyWeekDayLayout = monthlyWeekDayLayout

                (monthlyWeekDayLayout.editText as AutoCompleteTextView).setText(monthDayOfWeek.toDayOfWeekString())

                // Builds seven names starting at the locale's first day, wrapping 0 to 7 so the
                // codes stay 1 to 7. Example: first day 2 gives 2, 3, 4, 5, 6, 7, 1.
                val monthlyWeekDayItems = ArrayList<String>()
                for (i in firstDayofWeek..firstDayofWeek+6) {
                    var weekday = i.mod(7)
                    if (weekday == 0) weekday = 7
                    monthlyWeekDayItems.add(weekday.toDayOfWeekString())
                }
                val weekDayAdapter =
                    ArrayAdapter(requireContext(), R.layout.dropdown_list_item, monthlyWeekDayItems)
                (monthlyWeekDayLayout.editText as AutoCompleteTextView).setAdapter(weekDayAdapter)
                (monthlyWeekDayLayout.editText as AutoCompleteTextView).addTextChangedListener(MonthDayOfWeekTextWatcher(weekdayEqualsWeekday,this,monthlyWeekDayLayout))
            }

            val runOnText = view.findViewById(R.id.runOnText) as? AppCompatTextView
            if (runOnText != null)
                this.runOnText = runOnText

            // The first toggle takes the locale's first day unchanged as its tag and letter. The
            // later toggles add 1 to 6 and wrap like the dropdown.
            toggleMonday = view.findViewById(R.id.toggleMonday)
            toggleMonday?.tag = firstDayofWeek
            toggleMonday?.text = firstDayofWeek.toWeekdaySingleCharacter()
            // Starts selected when its bit is set in the stored mask.
            if ((daysOfWeekValue.toInt() and 0x01) > 0) toggleMonday?.isSelected = true
            toggleMonday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                // A selected toggle clears its bit and an unselected one sets it; then the
                // selection flips and the next run refreshes. The mask stays below 0x80, so it
                // fits in a Byte.
                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 1.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 1).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }
            toggleTuesday = view.findViewById(R.id.toggleTuesday)
            // Second position is the first day plus one, wrapped with 0 mapped to 7. Example:
            // first day 7 gives 1, and first day 6 gives 7.
            var weekday = (firstDayofWeek + 1).mod(7)
            if (weekday == 0) weekday = 7
            toggleTuesday?.tag = weekday
            toggleTuesday?.text = weekday.toWeekdaySingleCharacter()
            if ((daysOfWeekValue.toInt() and 0x02) > 0) toggleTuesday?.isSelected = true
            toggleTuesday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                // Example: with mask 0x05, tapping this unselected toggle gives 0x07, and tapping
                // it again returns 0x05.
                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 2.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 2).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }
            toggleWednesday = view.findViewById(R.id.toggleWednesday)
            weekday = (firstDayofWeek + 2).mod(7)
            if (weekday == 0) weekday = 7
            toggleWednesday?.tag = weekday
            toggleWednesday?.text = weekday.toWeekdaySingleCharacter()
            // The third position owns bit 0x04. Each later toggle follows the same pattern with
            // the next power of two.
            if ((daysOfWeekValue.toInt() and 0x04) > 0) toggleWednesday?.isSelected = true
            toggleWednesday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 4.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 4).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }
            toggleThursday = view.findViewById(R.id.toggleThursday)
            weekday = (firstDayofWeek + 3).mod(7)
            if (weekday == 0) weekday = 7
            toggleThursday?.tag = weekday
            toggleThursday?.text = weekday.toWeekdaySingleCharacter()
            if ((daysOfWeekValue.toInt() and 0x08) > 0) toggleThursday?.isSelected = true
            toggleThursday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 8.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 8).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }
            toggleFriday = view.findViewById(R.id.toggleFriday)
            weekday = (firstDayofWeek + 4).mod(7)
            if (weekday == 0) weekday = 7
            toggleFriday?.tag = weekday
            toggleFriday?.text = weekday.toWeekdaySingleCharacter()
            if ((daysOfWeekValue.toInt() and 0x10) > 0) toggleFriday?.isSelected = true
            toggleFriday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 16.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 16).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }
            toggleSaturday = view.findViewById(R.id.toggleSaturday)
            weekday = (firstDayofWeek + 5).mod(7)
            if (weekday == 0) weekday = 7
            toggleSaturday?.tag = weekday
            toggleSaturday?.text = weekday.toWeekdaySingleCharacter()
            if ((daysOfWeekValue.toInt() and 0x20) > 0) toggleSaturday?.isSelected = true
            toggleSaturday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 32.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 32).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }
            toggleSunday = view.findViewById(R.id.toggleSunday)
            weekday = (firstDayofWeek + 6).mod(7)
            // For the last position, a locale starting on Monday (2) gives (2 + 6) mod 7 = 1, so
            // this toggle shows Sunday.
            if (weekday == 0) weekday = 7
            toggleSunday?.tag = weekday
            toggleSunday?.text = weekday.toWeekdaySingleCharacter()
            if ((daysOfWeekValue.toInt() and 0x40) > 0) toggleSunday?.isSelected = true
            toggleSunday?.setOnClickListener {
                val thisToggle = it as MaterialButton

                if (thisToggle.isSelected) {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() and 64.inv()).toByte()
                } else {
                    if (schedule != null)
                        schedule!!.daysOfWeekValue = (daysOfWeekValue.toInt() or 64).toByte()
                }
                thisToggle.isSelected = !thisToggle.isSelected
                updateNextRun()
            }

            // Fills the next-run label once every widget holds its initial value.
            updateNextRun()
        }
        return view
    }

    /**
     * Shows only the rows the unit needs and relabels the start row. Once gets a run-at time and a
     * start date; daily gets a count and a start time; weekly adds the weekday toggles; monthly
     * adds the nth and weekday selectors.
     */
    internal fun setRowVisibility() {
        when (periodUnit) {
            5 -> {
                rowRecurringUnit?.visibility = View.GONE
                rowStartTime?.visibility = View.VISIBLE
                startTimeText?.setText(R.string.schedule_run_at)
                rowEndTime?.visibility = View.GONE
                rowStartDate?.visibility = View.VISIBLE
                rowNthDayOfMonthSelection?.visibility = View.GONE
                rowDayOfWeekSelection?.visibility = View.GONE
                rowWeekdays?.visibility = View.GONE
            }
            1 -> {
                rowRecurringUnit?.visibility = View.VISIBLE
                rowStartTime?.visibility = View.VISIBLE
                startTimeText?.setText(R.string.schedule_start_at)
                rowEndTime?.visibility = View.GONE
                rowStartDate?.visibility = View.GONE
                rowNthDayOfMonthSelection?.visibility = View.GONE
                rowDayOfWeekSelection?.visibility = View.GONE
                rowWeekdays?.visibility = View.GONE
            }
            2 -> {
                rowRecurringUnit?.visibility = View.VISIBLE
                rowStartTime?.visibility = View.VISIBLE
                startTimeText?.setText(R.string.schedule_start_at)
                rowEndTime?.visibility = View.GONE
                rowStartDate?.visibility = View.GONE
                rowNthDayOfMonthSelection?.visibility = View.GONE
                rowDayOfWeekSelection?.visibility = View.GONE
                rowWeekdays?.visibility = View.VISIBLE
            }
            3 -> {
                rowRecurringUnit?.visibility = View.VISIBLE
                rowStartTime?.visibility = View.VISIBLE
                startTimeText?.setText(R.string.schedule_start_at)
                rowEndTime?.visibility = View.GONE
                rowStartDate?.visibility = View.GONE
                rowNthDayOfMonthSelection?.visibility = View.VISIBLE
                rowDayOfWeekSelection?.visibility = View.VISIBLE
                rowWeekdays?.visibility = View.GONE
            }
            else -> {
                rowRecurringUnit?.visibility = View.GONE
                rowStartTime?.visibility = View.VISIBLE
                startTimeText?.setText(R.string.schedule_from)
                rowEndTime?.visibility = View.VISIBLE
                endTimeText?.setText(R.string.schedule_to)
                rowStartDate?.visibility = View.GONE
                rowNthDayOfMonthSelection?.visibility = View.GONE
                rowDayOfWeekSelection?.visibility = View.GONE
                rowWeekdays?.visibility = View.GONE
            }
        }
    }

    /**
     * Launches a coroutine on uiScope that formats schedule.nextRun() into the schedule_next_run
     * template. It does nothing when there is no schedule or no label. The edit handlers in this
     * class call it after each write.
     */
    internal fun updateNextRun() {
        uiScope.launch {
            if (schedule != null) {
                if (nextRun != null) {
                    val text = String.format(resourceTranslation(R.string.schedule_next_run), schedule!!.nextRun())
                    nextRun?.text = text
                }
            }
        }
    }

    /**
     * True only when the arguments carry isAutotransferIntro set to true. Missing arguments count
     * as false.
     */
    private fun isIntroduction(): Boolean {
        if (arguments == null) return false

        return arguments!!.getBoolean("isAutotransferIntro",false)
    }

    /**
     * The title is Save for an edited schedule and Add for a new one. On click, the schedule is
     * saved, auto transfer is enabled and the manager is told that the state changed.
     */
    override fun addCustomButton() {
        val title = resourceTranslation(if (isEditing) R.string.save else R.string.add)
        this.addCommandButtonWithTitle(title, View.OnClickListener {
            if (activity != null) {
                if (schedule != null) {
                    schedule?.save()
                    PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", true)
                    // The alarms follow the stored schedules, as when a schedule is deleted.
                    com.elsavo.photosync.autotransfer.AutotransferManager.autoTransferStateChanged()

                    // During the introduction, if AutoTransferFragment is not on the stack yet, it
                    // is pushed with a copy of these arguments and configStep raised by one, so 2
                    // becomes 3, and the pop is skipped. With no arguments, nothing is pushed but
                    // the handler still returns. Every other case pops back to
                    // AutoTransferFragment.
                    if (isIntroduction()) {
                        val className = AutoTransferFragment::class.java.name
                        if (!(activity as CustomSettingsActivity).isOnStack(className)) {
                            val args = arguments
                            if (args != null) {
                                val newFragmentArgs = Bundle()
                                newFragmentArgs.putAll(args)
                                newFragmentArgs.putInt(
                                    "configStep",
                                    (arguments?.getInt("configStep", 0) ?: 0) + 1
                                )
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    className,
                                    newFragmentArgs
                                )
                            }
                            return@OnClickListener
                        }
                    }

                    (activity as CustomSettingsActivity).popUntil(AutoTransferFragment::class.java.name, 0)
                }
            }
        })
    }

    /**
     * Date-picker callback that writes the picked date into the fragment's schedule, clears the
     * field's hint, shows the date and refreshes the next run.
     */
    class StartDateSetListener(
        private val fragment: AutoTransferScheduleBasisFragment,
        private val start: TextInputLayout
    ) : DatePickerDateSetListener {

        /**
         * Dismisses the dialog first; a null dialog skips this step.
         */
        override fun onDateSet(dialog: DialogInterface?, date: Date) {
            dialog?.dismiss()

            // Calendar.getTime returns a new Date, so the schedule holds its own instance of the
            // picked instant.
            val cal = Calendar.getInstance()
            cal.time = date
            val schedule = fragment.schedule
            // Without a schedule nothing is stored, and the field then shows today through the
            // startDate fallback.
            schedule?.startDate = cal.time
            start.hint = null
            (start.editText as TextInputEditText).setText(fragment.startDate.toMediumDateString())
            fragment.updateNextRun()
        }
    }
}
