/*
 * Shows the stored shortcuts as a reorderable list of settings rows, and opens the quick transfer
 * or receive configuration screen when a row is tapped or when the activity is launched with a
 * shortcut id. Each row is built from storage in createPreferenceHierarchy. setAdapterData hands
 * the rebuilt list to the RecyclerView adapter, and every resume or return to the top of the back
 * stack calls it. Dragging is split in three: onRowMoved only reorders the adapter, onRowClear
 * writes the new order back to storage, and deletes and reorders send the update-shortcuts
 * broadcast.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.data.Shortcut
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.adapters.CustomPreferenceAdapter
import com.elsavo.photosync.settings.callbacks.PreferenceDragCallback
import com.elsavo.photosync.settings.interfaces.PreferenceItemDragHelperContract
import com.elsavo.photosync.settings.interfaces.StartDragListener
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.PhotoSyncPreference

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * Acts as its own drag listener and drag contract, so the rows' drag handles and the
 * PreferenceDragCallback call back into this fragment.
 */
class ShortcutsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, StartDragListener, PreferenceItemDragHelperContract {
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Looked up from the activity's view hierarchy in onViewCreated; while it is null,
     * setAdapterData, onRowMoved and the delete handler do nothing.
     */
    var recyclerView: RecyclerView? = null
    private var recylerViewAdapter: CustomPreferenceAdapter? = null
    /**
     * Set in onViewCreated; before that, requestDrag is a no-op.
     */
    private var touchHelper: ItemTouchHelper? = null

    /**
     * Rebuilt from scratch by each createPreferenceHierarchy call and handed to the adapter both
     * at creation and in setAdapterData.
     */
    private var preferences = ArrayList<PhotoSyncPreference>()

    companion object {
        val TAG = ShortcutsFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launch that carries a shortcut id jumps straight to that shortcut's configuration
        // screen. Ids below zero, including the -1 default, and ids with no stored shortcut are
        // ignored.
        activity?.intent?.extras?.let { extras ->
            val shortcutId = extras.getLong("shortcut_id", -1)
            if (shortcutId >= 0) {
                AppPreferences.shortcutWithId(shortcutId)?.let { sc: Shortcut ->
                    activity?.intent?.removeExtra("shortcut_id")
                    // Type 0 is the quick transfer shortcut; every other type is treated as a
                    // receive shortcut.
                    if (sc.type == 0L) {
                        quicktransferShortcutOnClick()
                    }
                    else {
                        receiveShortcutOnClick(sc)
                    }
                }
            }
        }

        // If the user hasn't opened the list of shortcuts the first time, add the two standard shortcuts: quick transfer and receive
        if (!PhotoSyncPrefs.preferenceValueExists("pref_key_shortcuts")) {
            // Seeding happens only when the store is also empty, so existing shortcuts are never
            // duplicated.
            if (AppPreferences.shortcuts().size == 0) {
                val shortcutQuickTransfer = Shortcut(0)
                // Each order is the shortcut count read just before that shortcut is stored, which
                // places quick transfer ahead of receive.
                shortcutQuickTransfer.order = AppPreferences.shortcuts().size.toLong()
                shortcutQuickTransfer.type = 0
                AppPreferences.shortcutBox.put(shortcutQuickTransfer)
                val shortcutReceive = Shortcut(0)
                shortcutReceive.order = AppPreferences.shortcuts().size.toLong()
                shortcutReceive.type = 1
                AppPreferences.shortcutBox.put(shortcutReceive)
            }
            // The flag is set even when nothing was seeded, so seeding is tried once only;
            // deleting every shortcut later does not bring the defaults back.
            PhotoSyncPrefs.setBoolPreference("pref_key_shortcuts", true)
        }

        isEditable = true
        showAddButton = true
    }

    override fun onCreateView (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout resource that'll be returned
        return inflater.inflate(R.layout.preference_fragment_custom, container, false)
    }

    /**
     * Pushes the mode to every row of the three custom row kinds, whichever preference triggered
     * the change.
     */
    override fun setEditMode(mode: Boolean, pref: Preference) {
        // TODO: don't go through all of these for every changed preference
        preferences.forEach {p: Preference->
            when (p){
                is CustomEditablePreference-> {
                    p.setEditMode(mode)
                }
                is CustomSelectablePreference-> {
                    p.setEditMode(mode)
                }
                is CustomPreference -> {
                    p.setEditMode(mode)
                }
            }
        }
    }

    private fun quicktransferShortcutOnClick() {
        val activity = activity
        // Taps are ignored while the settings activity is in edit mode, so delete and drag
        // controls can be used without navigating away.
        if (activity != null && !(activity as SettingsActivity).editMode) {
            try {
                val bundle = Bundle()
                // The fragment's own arguments are forwarded, with isShortcutConfig added on top.
                arguments?.let { bundle.putAll(it) }
                bundle.putBoolean("isShortcutConfig", true)
                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(QuickTransferTargetServicesFragment::class.java.name, bundle)
            } catch (ex: NullPointerException) {
                // Only a NullPointerException while pushing the fragment is caught; it is logged
                // and the screen stays as it is.
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment QuickTransferFragment: "))
            }
        }
    }

    private fun receiveShortcutOnClick(sc : Shortcut) {
        val activity = activity
        if (activity != null && !(activity as SettingsActivity).editMode) {
            try {
                val bundle = Bundle()
                // The receive screen gets the shortcut id and its stored service and configuration
                // ids, so it can edit this shortcut in place.
                bundle.putLong("shortcut_id", sc.id)
                bundle.putLong("shortcut_service", sc.serviceIdentifier)
                bundle.putLong("shortcut_serviceconf", sc.serviceConfigurationIdentifier)

                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ShortcutsAddReceiveServicesFragment::class.java.name, bundle)
            } catch (ex: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment ShortcutsAddReceiveServicesFragment: "))
            }
        }
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is created once and reused; only the rows are rebuilt on each call.
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            if (root != null) {
                root!!.setTitle(R.string.app_shortcuts)
                root!!.summary = ""
            }
        }

        // Clearing first keeps rows from piling up across repeated rebuilds on resume.
        preferences.clear()

        activity?.let { activity ->
            AppPreferences.shortcuts().forEachIndexed { i, sc ->
                val cep = CustomEditablePreference(activity, 1)
                cep.setEditMode((requireActivity() as SettingsActivity).editMode)
                cep.canDelete = true
                cep.canEdit = false
                cep.canDrag = true
                // Rows can be deleted and dragged but not edited inline; the attached shortcut is
                // what onRowClear reads back to save the order.
                cep.hasChildren = true
                cep.setCustomData(sc)
                cep.setDragHandleOnTouchListener(this)

                cep.setDeleteButtonClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The loop index i is only a fallback for when the row cannot be found in
                        // the current adapter, since earlier drags or deletes may have moved it.
                        val position = (recyclerView?.adapter as? CustomPreferenceAdapter)?.items?.indexOf(cep) ?: i
                        sc.delete()

                        // The rows are rebuilt from storage before the removal is announced, so
                        // the adapter already lacks the deleted row when it animates. The position
                        // is the row's current place in the adapter, taken before the rebuild.
                        setAdapterData()
                        recyclerView?.adapter?.notifyItemRemoved(position)
                        // Refreshes the row whose index equals the new shortcut count, the
                        // position just past the last remaining shortcut.
                        recyclerView?.adapter?.notifyItemChanged(AppPreferences.shortcuts().size)

                        val updateShortcutsIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                        // Other components are told that the shortcut set changed through this
                        // broadcast action.
                        PhotoSyncApp.getAppContext().sendBroadcast(updateShortcutsIntent)
                    }
                })

                if (sc.type == 0L) { // Quick transfer shortcut
                    cep.title = resources.getString(R.string.quick_transfer)

                    if (PhotoSyncPrefs.hasQuickTransfer()) {
                        // A configured quick transfer shows its description; otherwise the row
                        // asks to be tapped to configure.
                        cep.summary = PhotoSyncPrefs.getQuickTransferDescription()
                    }
                    else {
                        cep.summary = resources.getString(R.string.shortcut_touch_to_configure)
                    }

                    cep.onClickListener = object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            quicktransferShortcutOnClick()
                        }
                    }
                }
                else { // Receive files shortcut
                    cep.title = resources.getString(R.string.receive)

                    // A negative service id marks a receive shortcut that has not been set up yet.
                    if (sc.serviceIdentifier < 0) {
                        cep.summary = resources.getString(R.string.shortcut_touch_to_configure)
                    }
                    else {
                        AppPreferences.serviceWithId(sc.serviceIdentifier)?.let { service: PhotoSyncService ->
                            AppPreferences.configurationForService(service, sc.serviceConfigurationIdentifier)?.let { configuration: ServiceConfiguration ->
                                // Check if there are multiple accounts of this service configured, so that even if there is only 1 configuration for that service,
                                // we show the configuration identifier instead of the generic name of the service
                                val configurations: List<ServiceConfiguration> = AppPreferences.configuredConfigurationsForService(service)

                                // The account identifier is shown only when the service allows
                                // several configurations and more than one is configured. For
                                // example, two configured accounts of one service show this
                                // configuration's identifier, and a single account shows the
                                // translated, lowercased service title.
                                if (service.supportsMultipleConfigurations && configurations.size > 1) {
                                    cep.summary = configuration.configurationIdentifier
                                }
                                else {
                                    cep.summary = PhotoSyncPrefs.translateString(service.title.lowercase())
                                }
                            } ?: kotlin.run {
                                cep.summary = resources.getString(R.string.shortcut_touch_to_configure)
                            }
                        } ?: kotlin.run {
                            cep.summary = resources.getString(R.string.shortcut_touch_to_configure)
                        }
                    }

                    cep.onClickListener = object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            receiveShortcutOnClick(sc)
                        }
                    }
                }

                preferences.add(cep)
            }
        }

        // Check the amount of currently existing shortcuts. If it equals the maximum of 4 shortcuts, disable the '+' button in the top bar
        activity?.let {
            // The add button is disabled only when there are exactly 4 shortcuts; any other count
            // enables it.
            if (AppPreferences.shortcuts().size == 4) {
                (activity as CustomSettingsActivity).addButtonEnabled = false
            }
            else {
                (activity as CustomSettingsActivity).addButtonEnabled = true
            }
        }
        return root
    }

    /**
     * Opens the add-shortcut screen with no arguments; a NullPointerException from the push is
     * logged instead of thrown.
     */
    override fun addButtonClick() {
        activity?.let { activity ->
            try {
                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ShortcutsAddFragment::class.java.name, null)
            } catch (ex: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(ex, "Cannot open fragment " + ShortcutsAddFragment::class.java.name + ": "))
            }
        }
    }

    override fun requestDrag(viewHolder: RecyclerView.ViewHolder) {
        // Called from a row's drag handle touch listener; hands the row to ItemTouchHelper to
        // start a drag.
        touchHelper?.startDrag(viewHolder)
    }

    /**
     * Only the adapter's list and animation change here; storage is not written until the drag
     * ends in onRowClear.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        recyclerView?.adapter?.let {
            val adapter: CustomPreferenceAdapter = it as CustomPreferenceAdapter
            adapter.swapItems(fromPosition, toPosition)
            adapter.notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onRowSelected(myViewHolder: RecyclerView.ViewHolder) {
        uiScope.launch {
            // The row being dragged gets a themed background and raised elevation to stand out
            // from the list.
            myViewHolder.itemView.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark))
            ViewCompat.setElevation(myViewHolder.itemView, PhotoSyncApp.px(8).toFloat())
        }
    }

    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        // The default selectable background is resolved from the app theme so the row looks like
        // the others again after the drag.
        val outValue = TypedValue()
        PhotoSyncApp.getAppContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        uiScope.launch {
            myViewHolder.itemView.setBackgroundResource(outValue.resourceId)
            ViewCompat.setElevation(myViewHolder.itemView, 0f)
        }

        recyclerView?.adapter?.let {
            val adapter: CustomPreferenceAdapter = it as CustomPreferenceAdapter

            // Orders are renumbered from 0 in current adapter order, counting only rows that carry
            // a shortcut. For example, dragging the third of rows A, B, C to the top stores C=0,
            // A=1, B=2.
            var i = 0
            for (preference in adapter.items) {
                if (preference is CustomEditablePreference) {
                    preference.customData?.let {o ->
                        val sc: Shortcut = o as Shortcut
                        sc.order = i.toLong()
                        // Every shortcut row is written back, not just the moved one, so the
                        // stored orders stay consecutive.
                        AppPreferences.shortcutBox.put(sc)
                        i++
                    }
                }
            }
        }

        val updateShortcutsIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
        // The new order is announced after storage is updated.
        PhotoSyncApp.getAppContext().sendBroadcast(updateShortcutsIntent)
    }

    override fun onViewCreated (
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)

            // Searched in the activity's view tree with an unchecked cast, so the activity layout
            // must contain a RecyclerView with this id.
            recyclerView = activity.findViewById<View>(R.id.recyclerview) as RecyclerView
            recyclerView?.let { rv: RecyclerView ->
                rv.itemAnimator = DefaultItemAnimator()
                val drawable = ContextCompat.getDrawable(
                    requireActivity(),
                    PhotoSyncApp.getResourceForTheme(R.drawable.preference_divider_light, R.drawable.preference_divider_dark)
                )
                val itemDecoration = DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
                // The !! throws if the themed divider drawable cannot be loaded.
                itemDecoration.setDrawable(drawable!!)
                rv.addItemDecoration(itemDecoration)

                layoutManager = LinearLayoutManager(activity)
                rv.layoutManager = layoutManager

                // The adapter starts with whatever rows preferences holds at this point;
                // setAdapterData replaces them on resume.
                recylerViewAdapter = CustomPreferenceAdapter(preferences, requireActivity())
                rv.adapter = recylerViewAdapter

                val callback = object: PreferenceDragCallback(this@ShortcutsFragment, (activity as SettingsActivity)) {
                    // Swipe events that reach this callback change nothing, so rows can only be
                    // removed through their delete button.
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    }
                }
                touchHelper = ItemTouchHelper(callback)
                touchHelper?.attachToRecyclerView(rv)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Rebuilds the rows only when the list view and adapter already exist, then gives the fresh
     * list to the adapter.
     */
    fun setAdapterData() {
        recyclerView?.adapter?.let {
            createPreferenceHierarchy()
            val adapter: CustomPreferenceAdapter = it as CustomPreferenceAdapter
            adapter.setData(preferences)
        }
    }

    /**
     * Broadcasts, restores the action bar title, reloads rows from storage and refreshes the whole
     * list. Resume and back-stack changes both call it, so edits made on a pushed screen show up
     * on return.
     */
    private fun callOnResume() {
        val updateShortcutsIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
        PhotoSyncApp.getAppContext().sendBroadcast(updateShortcutsIntent)

        setActionBar(resourceTranslation(R.string.app_shortcuts), true, false)

        setAdapterData()

        notifyDataSetChanged()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Refreshes only when this fragment is the visible one, not on every back-stack change
        // below it.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        // The rows are refreshed before the superclass resume runs.
        callOnResume()

        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pending preference changes are saved whenever the screen leaves the foreground.
        PhotoSyncPrefs.save()
    }

    /**
     * Always reports editable content, matching isEditable being set in onCreate.
     */
    override val hasEditableContent: Boolean
        get() = true
}
