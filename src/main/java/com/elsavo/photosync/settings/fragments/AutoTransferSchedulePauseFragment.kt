/*
 * Shows a screen for pausing an auto-transfer schedule, either until it is resumed or for a number
 * of hours, days, weeks or months, and saves the result. onCreateView rebuilds a Schedule from the
 * "schedule" argument, marks it paused, and wires the number field, unit dropdown and two radio
 * buttons so each edit writes straight into that shared schedule. After every change,
 * setNextRunVisibility refreshes the next-run preview from the schedule. The save button stamps
 * and saves the schedule, then pops back to the AutoTransferFragment entry. The three private
 * getters supply defaults wherever the schedule leaves a field null.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat

import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.extensions.hideKeyboard
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.setKeyboardVisibilityListener
import com.elsavo.extensions.showKeyboard
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.listeners.KeyboardVisibilityListener

import java.util.Date

class AutoTransferSchedulePauseFragment: CustomLayoutSettingsFragment(), KeyboardVisibilityListener {

    /**
     * The one schedule every listener reads and writes; onCreateView replaces it, so a recreated
     * view starts again from the argument rather than from earlier edits.
     */
    var schedule = Schedule()

    /**
     * Looked up in onCreateView but not read anywhere else in this class.
     */
    private var rowPauseUntilResumed: LinearLayoutCompat? = null
    private var rowPauseForTimespan: LinearLayoutCompat? = null

    /**
     * Next-run preview label; setNextRunVisibility keeps it hidden while the pause has no end.
     */
    private var nextRun: AppCompatTextView? = null

    private var untilResumedSelection: AppCompatRadioButton? = null
    private var timespanSelection: MaterialRadioButton? = null

    /**
     * Holds the count of units; its text watcher writes the number into schedule.pausedValue.
     */
    private var pauseForValue: TextInputLayout? = null
    private var pauseForUnit: TextInputLayout? = null

    var doneButtonClickListener: DialogInterface.OnClickListener? = null
    var cancelButtonClickListener: DialogInterface.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers this fragment so it receives onVisibilityChanged when the soft keyboard opens
        // or closes.
        activity?.let {activity ->
            setKeyboardVisibilityListener(activity, this)
        }
    }

    /**
     * When the keyboard closes, focus leaves the number field, so no cursor is left in a field
     * that is no longer being edited.
     */
    override fun onVisibilityChanged(isShowing: Boolean) {
        // Clear focus when the keyboard is hiding
        if (!isShowing) {
            pauseForValue?.clearFocus()
        }
    }

    override fun onResume() {
        super.onResume()

        // Gives the action bar the translated pause title each time the screen comes back.
        setActionBar(resourceTranslation(R.string.schedule_pause_schedule), true, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.dialog_fragment_schedule_pause, container, false) ?: throw IllegalStateException("Activity cannot be null")

        schedule = Schedule()
        // A missing argument leaves a default Schedule; otherwise its fields come from the JSON
        // string.
        arguments?.getString("schedule")?.let { schedule.fromJSON(it) }

        // Marked paused before any edit, so both the preview and the save act on a paused
        // schedule; the activation time is stamped again on save.
        schedule.paused = true
        schedule.pauseActivatedAt = Date()

        rowPauseUntilResumed = view.findViewById(R.id.rowPauseUntilResumed)
        rowPauseForTimespan = view.findViewById(R.id.rowPauseForTimespan)

        nextRun = view.findViewById(R.id.nextRun)

        pauseForValue = view.findViewById(R.id.pauseForValue)
        pauseForUnit = view.findViewById(R.id.pauseForUnit)

        pauseForValue?.let {
            (it.editText as TextInputEditText).setText(pausedValue.toString())

            (it.editText as TextInputEditText).onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                }
            }

            (it.editText as TextInputEditText).addTextChangedListener(object: TextWatcher {
                // Every keystroke in the number field goes through here and updates both the
                // schedule and the unit wording.
                override fun afterTextChanged(text: Editable) {
                    try {
                        schedule.pausedValue = text.toString().toInt()
                    }
                    catch (e: NumberFormatException) {
                        // An empty or non-numeric field counts as 1; the field text itself is left
                        // as typed.
                        schedule.pausedValue = 1
                    }

                    pauseForUnit?.let {
                        // Relabels the chosen unit in singular or plural for the new count, e.g. 1
                        // gives the "one" form of hour and 3 the "other" form; with no else
                        // branch, a period outside 0 to 3 leaves the label unchanged.
                        when (pausePeriod) {
                            0 -> {
                                (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_hour_one, R.string.timeunit_hour_other, pausedValue))
                            }
                            1 -> {
                                (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, pausedValue))
                            }
                            2 -> {
                                (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, pausedValue))
                            }
                            3 -> {
                                (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, pausedValue))
                            }
                        }

                        // Rebuilt with the new count so the dropdown items match the plural now
                        // shown; index order 0 hour, 1 day, 2 week, 3 month must match the when
                        // branches and the index match in the unit watcher.
                        val times = listOf(
                            PhotoSyncApp.quantityString(R.string.timeunit_hour_one, R.string.timeunit_hour_other, pausedValue),
                            PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, pausedValue),
                            PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, pausedValue),
                            PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, pausedValue)
                        )
                        val timesAdapter = ArrayAdapter(requireContext(), R.layout.dropdown_list_item, times)
                        (it.editText as AutoCompleteTextView).setAdapter(timesAdapter)

                        setNextRunVisibility()
                    }
                }

                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                }
            })

            (it.editText as TextInputEditText).setOnEditorActionListener { v, actionId, event ->
                var handled = false
                // Only the Done action is consumed; it hides the keyboard and returns true, and
                // any other action returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(it.editText as TextInputEditText)
                    handled = true
                }
                handled
            }
        }

        pauseForUnit?.let {
            // A null pausePeriod or one outside 0 to 3 shows days, the same default the
            // pausePeriod getter gives.
            when (schedule.pausePeriod) {
                0 -> {
                    (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_hour_one, R.string.timeunit_hour_other, pausedValue))
                }
                1 -> {
                    (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, pausedValue))
                }
                2 -> {
                    (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, pausedValue))
                }
                3 -> {
                    (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, pausedValue))
                }
                else -> {
                    (it.editText as AutoCompleteTextView).setText(PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, pausedValue))
                }
            }

            val times = listOf(
                    PhotoSyncApp.quantityString(R.string.timeunit_hour_one, R.string.timeunit_hour_other, pausedValue),
                    PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, pausedValue),
                    PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, pausedValue),
                    PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, pausedValue)
            )
            val timesAdapter = ArrayAdapter(requireContext(), R.layout.dropdown_list_item, times)
            (it.editText as AutoCompleteTextView).setAdapter(timesAdapter)

            (it.editText as AutoCompleteTextView).addTextChangedListener(object: TextWatcher {
                // Maps the shown unit back to a period by matching the text against the adapter
                // items by index. If no item matches, for instance while the number watcher sets a
                // new plural before swapping in the new adapter, pausePeriod keeps its earlier
                // value.
                override fun afterTextChanged(text: Editable) {
                    for (i in 0..3) {
                        if (text.toString() == (it.editText as AutoCompleteTextView).adapter.getItem(i)) {
                            schedule.pausePeriod = i
                        }
                    }

                    setNextRunVisibility()
                }

                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
        }

        untilResumedSelection = view.findViewById(R.id.untilResumedSelection)

        // The two radio buttons act as one group: each listener sets the other to the opposite
        // state, and since a check listener only fires on a real change, the chain stops after one
        // round.
        untilResumedSelection?.setOnCheckedChangeListener { buttonView, isChecked ->

            if (isChecked) {
                // Choosing an open-ended pause closes the keyboard, since the number field no
                // longer matters.
                schedule.pausedUntilResumed = true

                pauseForValue?.let {
                    hideKeyboard((it.editText as TextInputEditText))
                }
            } else {
                schedule.pausedUntilResumed = false
            }

            timespanSelection?.isChecked = !isChecked

            setNextRunVisibility()
        }

        timespanSelection = view.findViewById(R.id.timespanSelection)

        // Choosing a timespan records that the pause will end, then focuses the number field for
        // typing.
        timespanSelection?.setOnCheckedChangeListener { buttonView, isChecked ->

            if (isChecked) {
                schedule.pausedUntilResumed = false

                pauseForValue?.let { value ->
                    (value.editText as TextInputEditText).post {
                        try {
                            (value.editText as TextInputEditText).setSelection((value.editText as TextInputEditText).text.toString().length)
                        }
                        catch (e: IndexOutOfBoundsException) {

                        }
                        showKeyboard((value.editText as TextInputEditText), true)
                    }
                }
            } else {
                schedule.pausedUntilResumed = true
            }

            untilResumedSelection?.isChecked = !isChecked

            setNextRunVisibility()
        }

        // Runs after both listeners are set, so the initial check also syncs
        // schedule.pausedUntilResumed and the preview; a null value opens in "until resumed" mode.
        if (pausedUntilResumed) {
            untilResumedSelection?.isChecked = true
            timespanSelection?.isChecked = false
        } else {
            untilResumedSelection?.isChecked = false
            timespanSelection?.isChecked = true
        }

        // Covers the case where neither radio changes state, so the preview still matches the
        // loaded schedule.
        setNextRunVisibility()

        return view
    }

    /**
     * Hides the preview for an open-ended pause; otherwise it fills the translated next-run
     * template with schedule.nextRun(), so it must be called after any edit that changes the
     * pause.
     */
    private fun setNextRunVisibility() {

        when (pausedUntilResumed) {
            true -> {
                nextRun?.visibility = View.GONE
            } else -> {
                nextRun?.visibility = View.VISIBLE
                nextRun?.text = String.format(resourceTranslation(R.string.schedule_next_run), schedule.nextRun())
            }
        }
    }

    override fun addCustomButton() {
        // Adds the save command; saving only happens when the fragment is attached to an activity,
        // and that activity is cast to CustomSettingsActivity to navigate back.
        addCommandButtonWithTitle(resourceTranslation(R.string.save), object: View.OnClickListener {
            override fun onClick(view: View) {
                activity?.let {
                    // Activation time is taken at save, replacing the time set when the screen
                    // opened, so it marks when the user confirmed the pause.
                    schedule.pauseActivatedAt = Date()

                    schedule.save()

                    (it as CustomSettingsActivity).popUntil(AutoTransferFragment::class.java.name, 0)
                }
            }
        })
    }

    /**
     * Period index with null read as 1, the day entry.
     */
    private val pausePeriod: Int
        get() {
            return schedule.pausePeriod ?: 1
        }

    /**
     * Pause count with null read as 1; it also picks the singular or plural unit wording.
     */
    private val pausedValue: Int
        get() {
            return schedule.pausedValue ?: 1
        }

    /**
     * Null reads as true, so a schedule without this field opens as paused until resumed and hides
     * the preview.
     */
    private val pausedUntilResumed: Boolean
        get() {
            return schedule.pausedUntilResumed ?: true
        }
}
