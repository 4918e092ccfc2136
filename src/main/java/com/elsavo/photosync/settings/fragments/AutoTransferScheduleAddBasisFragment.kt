/*
 * Shows the schedule bases for an automatic transfer as a list of selectable rows and moves on to
 * AutoTransferScheduleBasisFragment with the chosen basis. onCreate calls
 * createPreferenceHierarchy, which builds an empty screen and has addEntries fill it with one
 * category and five rows. Tapping a row clears every highlight, highlights that row and calls
 * gotoNextFragment straight away. The Continue button calls gotoNextFragment with selectedBasis
 * instead. gotoNextFragment records the basis in selectedBasis and pushes the next fragment
 * through CustomSettingsActivity. In the introduction flow it forwards all incoming arguments and
 * raises configStep by one.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class AutoTransferScheduleAddBasisFragment : PhotoSyncPreferenceFragment() {

    companion object {
        /**
         * Keys given to the rows built in addEntries, one per basis.
         */
        const val SCHEDULE_MONTHLY = "sched_monthly"
        const val SCHEDULE_WEEKLY = "sched_weekly"
        const val SCHEDULE_DAILY = "sched_daily"
        const val SCHEDULE_HOURLY = "sched_hourly"
        const val SCHEDULE_ONCE = "sched_once"
    }

    /**
     * Basis that Continue passes on. It starts at 1 to match the daily row, which is highlighted
     * by default. Only gotoNextFragment changes it afterwards, so it holds the last basis
     * navigated to.
     */
    private var selectedBasis = 1

    /**
     * Runs on every resume, not only the first, so the title is set again whenever this fragment
     * becomes active.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(
            R.string.schedule_time_schedule.resourceTranslation(),
            true,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Returns root unchanged without building anything when the fragment has no activity.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            // Root
            root = preferenceManager.createPreferenceScreen(activity)
            // Copies root into a local because Kotlin cannot smart-cast a mutable property to
            // non-null.
            val rootNotNull = root
            if (rootNotNull != null) {
                addEntries(rootNotNull)
            }
        }
        return root
    }

    private fun isIntroduction(): Boolean {
        // A missing bundle or a missing key both count as not an introduction, because the flag
        // defaults to false.
        return (arguments != null && arguments!!.getBoolean("isAutotransferIntro", false))
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity != null) {
            // Clears the screen first so that calling addEntries again does not add a second set
            // of rows.
            screen.removeAll()

            // Select schedule
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.select_schedule)
            screen.addPreference(category)

            // Rows are added in the order once, hourly, daily, weekly, monthly. They pass the
            // bases 5, 0, 1, 2, 3, which do not follow the row order.
            val timeOnce = CustomSelectablePreference(activity)
            timeOnce.setHasChildren(false)
            timeOnce.setKey(SCHEDULE_ONCE)
            timeOnce.setTitle(R.string.schedule_once)
            timeOnce.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Passes every preference on the screen, the category included, to
                    // removePreferenceSelection before highlighting the tapped row, so at most one
                    // row stays highlighted.
                    for (i in 0..<screen.preferenceCount) {
                        val pref = screen.getPreference(i)
                        removePreferenceSelection(pref)
                    }

                    timeOnce.showSelection()

                    // Continue with the chosen schedule basis
                    gotoNextFragment(5)
                }
            })
            screen.addPreference(timeOnce)

            val timeHourly = CustomSelectablePreference(activity)
            timeHourly.setHasChildren(false)
            timeHourly.setKey(SCHEDULE_HOURLY)
            timeHourly.setTitle(R.string.schedule_hourly)
            timeHourly.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    for (i in 0..<screen.preferenceCount) {
                        val pref = screen.getPreference(i)
                        removePreferenceSelection(pref)
                    }

                    timeHourly.showSelection()

                    // Continue with the chosen schedule basis
                    gotoNextFragment(0)
                }
            })
            screen.addPreference(timeHourly)

            val timeDaily = CustomSelectablePreference(activity)
            timeDaily.setHasChildren(false)
            timeDaily.setKey(SCHEDULE_DAILY)
            timeDaily.setTitle(R.string.schedule_daily)
            // Daily is highlighted when the screen is built, and selectedBasis is reset to 1 to
            // match, so Continue before any tap passes basis 1.
            timeDaily.showSelection()
            selectedBasis = 1
            timeDaily.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    for (i in 0..<screen.preferenceCount) {
                        val pref = screen.getPreference(i)
                        removePreferenceSelection(pref)
                    }

                    timeDaily.showSelection()

                    // Continue with the chosen schedule basis
                    gotoNextFragment(1)
                }
            })
            screen.addPreference(timeDaily)

            val timeWeekly = CustomSelectablePreference(activity)
            timeWeekly.setHasChildren(false)
            timeWeekly.setKey(SCHEDULE_WEEKLY)
            timeWeekly.setTitle(R.string.schedule_weekly)
            timeWeekly.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    for (i in 0..<screen.preferenceCount) {
                        val pref = screen.getPreference(i)
                        removePreferenceSelection(pref)
                    }

                    timeWeekly.showSelection()

                    // Continue with the chosen schedule basis
                    gotoNextFragment(2)
                }
            })
            screen.addPreference(timeWeekly)

            val timeMonthly = CustomSelectablePreference(activity)
            timeMonthly.setHasChildren(false)
            timeMonthly.setKey(SCHEDULE_MONTHLY)
            timeMonthly.setTitle(R.string.schedule_monthly)
            timeMonthly.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    for (i in 0..<screen.preferenceCount) {
                        val pref = screen.getPreference(i)
                        removePreferenceSelection(pref)
                    }

                    timeMonthly.showSelection()

                    // Continue with the chosen schedule basis
                    gotoNextFragment(3)
                }
            })
            screen.addPreference(timeMonthly)
        }
    }

    /**
     * Continue passes the basis of the highlighted row.
     */
    override fun addCustomButton() {
        // Adds the Continue button, which uses the highlighted default unless a row tap has
        // already navigated with another basis.
        val buttonAbort = resources.getString(R.string.text_continue)
        addCommandButtonWithTitle(buttonAbort, object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoNextFragment(selectedBasis)
            }
        })
        showCommandButton()
    }

    /**
     * Has three paths, and all of them set schedule_basis. If the arguments mark an introduction,
     * all incoming arguments are copied and configStep is raised by one; for example, 2 becomes 3,
     * and a missing value becomes 1. With other arguments or none, a fresh bundle carries only
     * schedule_basis. The host activity must be a CustomSettingsActivity, or the cast throws.
     */
    internal fun gotoNextFragment(sched_basis: Int) {
        // Recorded before navigating, so a later Continue after returning here reuses this basis.
        selectedBasis = sched_basis
        val activity = activity
        if (activity != null) {
            val fragmentArguments = arguments
            if (fragmentArguments != null) {
                if (isIntroduction()) {
                    val nextFragmentArguments = Bundle()
                    nextFragmentArguments.putAll(fragmentArguments)
                    var configStep = 0
                    val arguments = arguments
                    if (arguments != null) {
                        configStep = arguments.getInt("configStep", 0)
                    }
                    configStep++
                    nextFragmentArguments.putInt("configStep", configStep)
                    nextFragmentArguments.putInt("schedule_basis", sched_basis)

                    (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                        AutoTransferScheduleBasisFragment::class.java.getName(),
                        nextFragmentArguments
                    )
                } else {
                    // A fresh bundle means incoming arguments other than schedule_basis are not
                    // forwarded outside the introduction flow.
                    val fragmentArguments = Bundle()
                    fragmentArguments.putInt("schedule_basis", sched_basis)
                    (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                        AutoTransferScheduleBasisFragment::class.java.getName(),
                        fragmentArguments
                    )
                }
            } else {
                val fragmentArguments = Bundle()
                fragmentArguments.putInt("schedule_basis", sched_basis)
                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferScheduleBasisFragment::class.java.getName(), fragmentArguments)
            }
        }
    }
}
