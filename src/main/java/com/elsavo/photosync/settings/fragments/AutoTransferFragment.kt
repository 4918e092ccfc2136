/*
 * Builds the preference screen for the current auto-transfer and keeps it in step with that
 * object. addEntries clears the screen and rebuilds every row; populateSettings then fills in the
 * values. callOnResume runs both whenever the fragment resumes or becomes the top page again.
 * addSchedules and addLocations insert their rows after the trigger row and track them in
 * scheduleRows and locationRows, so a later rebuild removes exactly those rows. Row taps open
 * sub-pages through pushFragment, which does nothing in edit mode.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.StandaloneSettingsActivity
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.Location
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomPreferenceCategoryWithButton
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

/**
 * Settings of the auto-transfer being edited (PhotoSyncApp.currentAutotransferSetting): the
 * enabled switch, the trigger with its schedules or locations, and target, albums, start date and
 * connection. populateAutotransferSettings fills in the values and saves the setting.
 */
class AutoTransferFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each addEntries run replaces these with new row objects. Only one of connectionPref and
     * vpnPreference is assigned per build: vpnPreference for trigger type 1, connectionPref for
     * every other type.
     */
    var autotransferEnabled: CustomSwitchPreference? = null
    var target: CustomPreference? = null
    var albumsScreen: CustomPreference? = null
    var datePref: CustomPreference? = null
    var connectionPref: CustomPreference? = null
    var vpnPreference: CustomSwitchPreference? = null

    /**
     * Hold the rows that addSchedules and addLocations insert, category rows included, so the next
     * call can remove its previous block before inserting a new one. Because the category rows are
     * in these lists too, hasEditableContent filters them by type.
     */
    private val scheduleRows = ArrayList<Preference>()
    private val locationRows = ArrayList<Preference>()

    /**
     * Schedules and locations are the rows that edit mode can delete.
     */
    public override val hasEditableContent: Boolean
        get() = scheduleRows.any { it is CustomEditablePreference } || locationRows.any { it is CustomEditablePreference }

    /**
     * The rows are built here, before the view exists, and root is created only when the fragment
     * already has an activity; whatever root then holds becomes the preferenceScreen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isEditable = true
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { addEntries(it) }
        }
        preferenceScreen = root
    }

    /**
     * Values are filled in only once the view exists; onCreate only creates the rows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
    }

    /**
     * Rebuilds all rows and refills them, so changes made on a pushed page (schedules, locations,
     * albums, Wi-Fi networks) show up when this page is shown again.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.auto_transfer), true, false)
        root?.let { addEntries(it) }
        populateSettings()
    }

    /**
     * The rebuild runs only when this fragment is the top page again, not when another page is
     * pushed above it.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered here and removed in onPause, so VPN switch changes are
        // handled only while the fragment is resumed.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Settings changed on this page are written out when the page leaves the foreground.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the VPN switch is mirrored. Its stored value, false if absent, becomes usesVPN of
        // the current auto-transfer, which is saved at once. Other keys are ignored, and so is a
        // change made while no auto-transfer is current.
        if (key == PREF_KEY_VPN) {
            PhotoSyncApp.getCurrentAutotransferSetting()?.let {
                it.usesVPN = PhotoSyncPrefs.getBoolPreference(PREF_KEY_VPN, false)
                saveAutotransfer(it)
            }
        }
    }

    override fun populateSettings() {
        PhotoSyncApp.getCurrentAutotransferSetting()?.let { populateAutotransferSettings(it) }
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Without an activity or a current auto-transfer, the screen is left as it is.
        val context = activity ?: return
        val autotransfer = PhotoSyncApp.getCurrentAutotransferSetting() ?: return
        // removeAll drops every row, so the tracked schedule and location rows are forgotten too.
        // Otherwise the next addSchedules or addLocations would try to remove rows that are no
        // longer on the screen.
        screen.removeAll()
        scheduleRows.clear()
        locationRows.clear()

        // enabled
        autotransferEnabled = CustomSwitchPreference(context).also {
            it.key = "pref_key_auto_transfer"
            it.setTitle(R.string.auto_transfer)
            it.setOnSwitchChangeListener(EnabledSwitchListener(this))
            screen.addEntryPreference(it)
        }

        // trigger
        val triggerCategory = CustomPreferenceCategory(context)
        triggerCategory.setTitle(R.string.autotransfer_type_executed)
        screen.addTriggerCategory(triggerCategory)
        val trigger = CustomPreference(context)
        trigger.key = "pref_key_autotransfer_trigger"
        trigger.setTitle(typeTitle(autotransfer.transfertype))
        trigger.hasChildren = true
        trigger.setOnClickListener(TargetTypesClickListener(this))
        screen.addPreference(trigger)
        // Only a Wi-Fi trigger (type 1) gets a networks row directly under the trigger row; its
        // summary lists the networks separated by commas.
        when (autotransfer.transfertype) {
            1 -> {
                val networks = CustomPreference(context)
                networks.setTitle(R.string.wifi_networks)
                networks.summary = autotransfer.getWifiNetworksForWifiAutotransfer().joinToString(", ")
                networks.hasChildren = true
                networks.setOnClickListener(View.OnClickListener {
                    pushFragment(AutoTransferWifiFragment::class.java.name)
                })
                screen.addPreference(networks)
            }
        }

        // target and source
        val targetCategory = CustomPreferenceCategory(context)
        targetCategory.setTitle(R.string.transfer_settings)
        screen.addPreference(targetCategory)
        target = CustomPreference(context).also {
            it.setTitle(R.string.target)
            it.hasChildren = true
            it.setOnClickListener(TargetServicesClickListener(activity))
            screen.addPreference(it)
        }
        albumsScreen = CustomPreference(context).also {
            it.setTitle(R.string.autotransfer_from)
            it.hasChildren = true
            it.setOnClickListener(View.OnClickListener {
                pushFragment(AutoTransferAlbumsFragment::class.java.name)
            })
            screen.addAlbumPreference(it)
        }
        // The date picker opens at the auto-transfer's stored start date, and StartDateSetListener
        // receives the chosen date.
        datePref = CustomPreference(context).also {
            it.setTitle(R.string.start_date)
            it.setOnClickListener(View.OnClickListener {
                val startDate = Calendar.getInstance()
                startDate.time = autotransfer.startDate
                DatePickerFragment(null, null, startDate, StartDateSetListener(this), null)
                    .show(childFragmentManager, "startDatePicker")
            })
            screen.addPreference(it)
        }
        if (autotransfer.transfertype == 1) {
            // A Wi-Fi trigger already names its networks; only the VPN requirement is left.
            vpnPreference = CustomSwitchPreference(context).also {
                it.key = PREF_KEY_VPN
                it.setTitle(R.string.vpn_connection_required)
                screen.addSwitchPreference(it)
            }
        } else {
            connectionPref = CustomPreference(context).also {
                it.setTitle(R.string.connection)
                it.hasChildren = true
                it.setOnClickListener(View.OnClickListener {
                    pushFragment(AutoTransferConnectionFragment::class.java.name)
                })
                screen.addConnectionPreference(it)
            }
        }
        val logs = CustomPreference(context)
        logs.setTitle(R.string.transfer_logs)
        logs.hasChildren = true
        logs.setOnClickListener(LogOutputClickListener(activity))
        screen.addLogsPreference(logs)

        // Locations and schedules go right after the trigger row.
        when (autotransfer.transfertype) {
            // Type 2 gets its location rows and type 4 its schedule rows only after every other
            // row exists, because inserting them renumbers the rows that follow the trigger. Other
            // types get no extra rows.
            2 -> addLocations(screen)
            4 -> addSchedules(screen)
        }
    }

    /**
     * Maps the trigger type to its title: 1 is Wi-Fi, 2 location, 3 charging and 4 schedule. Any
     * other value gets autotransfer_type_photos.
     */
    private fun typeTitle(transfertype: Int): Int {
        return when (transfertype) {
            1 -> R.string.autotransfer_type_wifi
            2 -> R.string.autotransfer_type_location
            3 -> R.string.autotransfer_type_charging
            4 -> R.string.autotransfer_type_schedule
            else -> R.string.autotransfer_type_photos
        }
    }

    /**
     * (Re)builds the schedule rows of the current auto-transfer right after the trigger row:
     * the recurring schedules, then the one-time ones, each list under a category whose button
     * adds a schedule.
     */
    fun addSchedules(screen: PreferenceScreen) {
        val context = activity ?: return
        val autotransfer = PhotoSyncApp.getCurrentAutotransferSetting() ?: return
        // The block built by the previous call, both categories included, is removed before a new
        // one is built.
        for (row in scheduleRows) {
            screen.removeSchedulePreference(row)
        }
        scheduleRows.clear()
        // The block starts right after the trigger row; without that row it starts at order 1.
        var order = (screen.findPreference<Preference>("pref_key_autotransfer_trigger")?.order ?: 0) + 1

        // Both categories are added even when their schedule lists are empty.
        val scheduleCategory = scheduleCategory(context, R.string.schedule_time_schedule)
        scheduleCategory.order = order++
        screen.addScheduleSettingsCategory(scheduleCategory)
        scheduleRows.add(scheduleCategory)
        for (schedule in PhotoSyncPrefs.getSchedulesForAutotransfer(autotransfer)) {
            val row = scheduleRow(context, autotransfer, schedule, screen)
            row.order = order++
            screen.addSchedulePreference(row)
            scheduleRows.add(row)
        }

        val onetimeCategory = scheduleCategory(context, R.string.schedule_once)
        onetimeCategory.order = order++
        screen.addOntimeScheduleCategory(onetimeCategory)
        scheduleRows.add(onetimeCategory)
        for (schedule in PhotoSyncPrefs.getOnetimeSchedulesForAutotransfer(autotransfer)) {
            val row = scheduleRow(context, autotransfer, schedule, screen)
            row.order = order++
            screen.addSchedulePreference(row)
            scheduleRows.add(row)
        }
        // Worked example: with the trigger row at order 2, the recurring category gets 3, two
        // recurring rows get 4 and 5, the one-time category gets 6 and one one-time row gets 7, so
        // order ends at 8. Every other row with order 3 or more is then renumbered from 8 upward.
        keepFollowingRows(screen, scheduleRows, scheduleCategory.order, order)
    }

    /**
     * Rows that follow an inserted block are moved behind it, in their old order.
     */
    private fun keepFollowingRows(screen: PreferenceScreen, block: List<Preference>, firstOrder: Int, nextOrder: Int) {
        // Walks the rows in the screen's index order. Each row outside the block whose order is at
        // or after firstOrder gets the next free number. Rows before the block keep their order,
        // and rows still at DEFAULT_ORDER are skipped, so they stay last.
        var order = nextOrder
        for (i in 0 until screen.preferenceCount) {
            val pref = screen.getPreference(i)
            if (!block.contains(pref) && pref.order >= firstOrder && pref.order != Preference.DEFAULT_ORDER) {
                pref.order = order++
            }
        }
    }

    /**
     * The category's add button opens the page that creates a schedule; like every pushFragment
     * call, it is ignored in edit mode.
     */
    private fun scheduleCategory(context: Context, title: Int): CustomPreferenceCategoryWithButton {
        val category = CustomPreferenceCategoryWithButton(context)
        category.setTitle(title)
        category.hasCommandButton = true
        category.commandButtonTitle = resourceTranslation(R.string.add)
        category.setCommandButtonOnClickClistener(View.OnClickListener {
            pushFragment(AutoTransferScheduleAddBasisFragment::class.java.name)
        })
        return category
    }

    private fun scheduleRow(context: Context, autotransfer: Autotransfer, schedule: Schedule, screen: PreferenceScreen): CustomEditablePreference {
        // requireActivity throws if the fragment is detached; the activity is handed to the
        // delete, pause and menu listeners.
        val activity = requireActivity()
        val row = CustomEditablePreference(context)
        row.title = schedule.toString()
        row.summary = String.format(resourceTranslation(R.string.schedule_next_run), schedule.nextRun())
        row.canEdit = true
        row.canDelete = true
        row.canPause = true
        // A null paused flag counts as not paused, so the button then offers to pause.
        row.pauseText = resourceTranslation(if (schedule.paused == true) R.string.schedule_resume else R.string.schedule_pause)
        row.setEditButtonClickListener(View.OnClickListener { editSchedule(schedule) })
        row.setDeleteButtonClickListener(ScheduleDeleteClickListener(autotransfer, schedule, this, screen, activity))
        row.setPauseButtonClickListener(ScheduleResumeClickListener(schedule, this, screen, activity))
        // A tap opens the edit menu at the row's position on screen, stored as x and y in
        // location. If the view is null, the position stays 0, 0.
        row.setOnClickListener(View.OnClickListener { v ->
            val location = IntArray(2)
            v?.getLocationOnScreen(location)
            AutoTransferScheduleEditmenuFragment(schedule, ScheduleMenuListener(autotransfer, this, screen, activity), location)
                .show(childFragmentManager, "scheduleEditmenu")
        })
        return row
    }

    fun editSchedule(schedule: Schedule) {
        val bundle = Bundle()
        // The schedule reaches the edit page as its JSON text under the key schedule.
        bundle.putString("schedule", schedule.toJSON())
        // With no activity, the cast throws NullPointerException; it is logged and no page opens.
        try {
            (activity as SettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferScheduleBasisFragment::class.java.name, bundle)
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment AutoTransferScheduleBasisFragment: "))
        }
    }

    /**
     * (Re)builds the location rows of the current auto-transfer right after the trigger row. The
     * category button adds the device's last known position, which the map then lets the user
     * move.
     */
    fun addLocations(screen: PreferenceScreen) {
        val context = activity ?: return
        val autotransfer = PhotoSyncApp.getCurrentAutotransferSetting() ?: return
        // The previous location block, category included, is removed before a new one is built.
        for (row in locationRows) {
            screen.removePreference(row)
        }
        locationRows.clear()
        var order = (screen.findPreference<Preference>("pref_key_autotransfer_trigger")?.order ?: 0) + 1

        val category = CustomPreferenceCategoryWithButton(context)
        category.setTitle(R.string.location)
        category.order = order++
        category.hasCommandButton = true
        category.commandButtonTitle = resourceTranslation(R.string.add)
        category.setCommandButtonOnClickClistener(View.OnClickListener {
            addCurrentLocation(autotransfer)
        })
        screen.addPreference(category)
        locationRows.add(category)
        // Only locations whose autotransferId matches the current auto-transfer are listed.
        for (location in AppPreferences.getLocations().filter { it.autotransferId == autotransfer.id }) {
            val row = CustomEditablePreference(context)
            row.order = order++
            var title = location.title
            // A title that holds a JSON object shows address1 as the title and address2 as the
            // summary, each empty if absent. Any other title, such as "12.3457, 65.4321" written
            // by addCurrentLocation, throws JSONException and is shown unchanged with no summary.
            try {
                val titleJO = JSONObject(location.title)
                title = titleJO.optString("address1")
                row.summary = titleJO.optString("address2")
            } catch (_: JSONException) {
            }
            row.title = title
            row.canDelete = true
            row.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_location_light, R.drawable.settings_autotransfer_location_dark))
            row.setDeleteButtonClickListener(LocationDeleteClickListener(location, this, screen, context))
            row.setOnClickListener(LocationMapClickListener(location, this))
            screen.addPreference(row)
            locationRows.add(row)
        }
        keepFollowingRows(screen, locationRows, category.order, order)
    }

    /**
     * Picks the most recent last known fix among the enabled providers; a provider with no fix is
     * skipped.
     */
    private fun addCurrentLocation(autotransfer: Autotransfer) {
        val context = activity ?: return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var position: android.location.Location? = null
        // Without location permission the loop stops with SecurityException, which is logged; a
        // fix found before that point is still used.
        try {
            for (provider in locationManager.getProviders(true)) {
                val candidate = locationManager.getLastKnownLocation(provider) ?: continue
                if (position == null || candidate.time > position.time) position = candidate
            }
        } catch (e: SecurityException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "No location permission: "))
        }
        // With no fix, no location is added and the map does not open.
        position?.let {
            // Latitude and longitude are written with four decimals: 12.345678 and 65.432109 give
            // "12.3457, 65.4321".
            val title = String.format("%1$.4f, %2$.4f", it.latitude, it.longitude)
            val location: Location? = PhotoSyncPrefs.addLocationToAutotransfer(it.latitude, it.longitude, title, it.accuracy.toDouble(), autotransfer)
            if (location != null) {
                // The new location must become current before the map opens, because the map page
                // shows PhotoSyncApp.currentLocation. A null result from addLocationToAutotransfer
                // opens nothing.
                PhotoSyncApp.setCurrentLocation(location)
                locationMapActivity()
            }
        }
    }

    /**
     * Shows PhotoSyncApp.currentLocation on the map, where it can be moved, saved or deleted.
     */
    fun locationMapActivity() {
        val bundle = Bundle()
        bundle.putString(StandaloneSettingsActivity.PARAM_FRAGMENT, AutoTransferLocationFragment::class.java.name)
        // The map runs in a StandaloneSettingsActivity hosting the fragment named in
        // PARAM_FRAGMENT. If this fragment has no activity, nothing starts.
        activity?.startTabletAwareActivity(StandaloneSettingsActivity::class.java, emptyResultContract, bundle)
    }

    fun enabledSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The switch has stored pref_key_auto_transfer already; populating applies it (and turns
        // it off again while the setting is incomplete).
        populateSettings()
        // The manager is told of the change only after the populated state is in place.
        AutotransferManager.autoTransferStateChanged()
    }

    private fun pushFragment(fragmentName: String) {
        val activity = activity ?: return
        // Navigation is skipped in edit mode, and when the fragment has no activity.
        if (!(activity as SettingsActivity).editMode) {
            // A NullPointerException raised while pushing is logged, and the current page stays.
            try {
                activity.pushPreferenceFragmentWithClassname(fragmentName, null)
            } catch (e: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment $fragmentName: "))
            }
        }
    }

    companion object {
        const val TAG = "AutoTransferFragment"
        /**
         * The VPN switch's key and onSharedPreferenceChanged both use this value, so they stay
         * matched.
         */
        private const val PREF_KEY_VPN = "pref_key_autotransfer_vpn"
    }
}
