/*
 * Shows the sync services as a list of rows that can be reordered and hidden, and sends a tap on a
 * row to that service's settings, a trial prompt or a trial-expired prompt. addServices builds one
 * CustomEditablePreference per entry of AppPreferences.allservices into the preferences list,
 * waiting on a latch until a background coroutine finishes. onViewCreated gives that list to a
 * CustomPreferenceAdapter and attaches an ItemTouchHelper whose drag callbacks come back to
 * requestDrag, onRowMoved, onRowSelected and onRowClear; onRowClear saves the new order as each
 * service's customsequence. Tap handlers and the trial result callbacks share state through
 * PhotoSyncApp.settingsService and settingsServiceConfiguration, which are set before any settings
 * screen or trial dialog opens. The rows are rebuilt on resume and whenever this fragment is back
 * on top of the back stack, unless edit mode is on.
 */
package com.elsavo.photosync.settings.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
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
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Acts as both the StartDragListener that row drag handles call and the
 * PreferenceItemDragHelperContract that PreferenceDragCallback reports row moves and selection
 * changes to, so drag handling runs entirely through the methods below.
 */
class ConfigureFragment : PhotoSyncPreferenceFragment(), StartDragListener,
    PreferenceItemDragHelperContract {

    /**
     * Rows shown by the RecyclerView. addServices clears and refills this same instance rather
     * than assigning a new list, so anything holding this instance, such as the adapter created in
     * onViewCreated, sees the rebuilt rows.
     */
    private var preferences = arrayListOf<PhotoSyncPreference>()

    /**
     * Set in onViewCreated; until then requestDrag does nothing because of the safe call.
     */
    private var touchHelper: ItemTouchHelper? = null

    private var recylerViewAdapter: CustomPreferenceAdapter? = null
    /**
     * Looked up in onViewCreated; onRowMoved and onRowClear read their adapter from it and skip
     * their work while it is null.
     */
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Launchers for the trial dialogs, assigned in onCreate; reading one before onCreate runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var trialResultContract: ActivityResultLauncher<Intent>
    lateinit var trialSingleConfigurationResultContract: ActivityResultLauncher<Intent>
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>

    /**
     * Builds the rows first, then registers the three activity result launchers and finally
     * handles a request to reopen a configuration that arrives in the arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fills root and preferences before the view exists, so onViewCreated can hand the filled
        // list straight to the adapter.
        createPreferenceHierarchy()

        isEditable = true

        // Registered here, during creation, because AndroidX requires result launchers to be
        // registered before the fragment is started. This one serves the trial prompt for services
        // that don't support multiple configurations and ends by pushing the service's own
        // settings fragment.
        trialResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    // Reads the service stored by the row tap handler just before the trial
                    // message was shown; if it has been cleared meanwhile, nothing happens.
                    val settingsService = PhotoSyncApp.settingsService
                    settingsService?.let { service ->
                        PhotoSyncPrefs.activateTrial(
                            PhotoSyncPrefs.getSkuForService(service),
                            object : TrialActivationListener {
                                // Picks the configuration before pushing the fragment, because the
                                // pushed settings fragment works on
                                // PhotoSyncApp.settingsServiceConfiguration.
                                override fun onTrialActivationSuccess() {

                                    // Written as == false, so a null value, if the property allows
                                    // one, leaves the current configuration untouched.
                                    if (service.supportsMultipleConfigurations == false) {
                                        val configurations =
                                            AppPreferences.configurationsForService(service)
                                        // With configurations [c1, c2] the first, c1, is chosen;
                                        // with an empty list the shared configuration is reset to
                                        // null.
                                        if (configurations.size > 0)
                                            PhotoSyncApp.settingsServiceConfiguration =
                                                configurations.first()
                                        else
                                            PhotoSyncApp.settingsServiceConfiguration = null
                                    }


                                    // A NullPointerException while opening the fragment is caught
                                    // and logged under TAG, so a failed navigation doesn't end the
                                    // callback with an exception.
                                    try {
                                        activity?.let { _activity ->
                                            (_activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                                service.settingsFragement,
                                                null
                                            )
                                        }
                                    } catch (nullPointerException: NullPointerException) {
                                        val logger = Logger.getLogger(TAG)
                                        logger.error(
                                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                                nullPointerException,
                                                "Cannot open fragment " + service.settingsFragement + ": "
                                            )
                                        )
                                    }
                                }

                                // Shows an error alert through startAlertDialogFor; the bundle
                                // keys below are the ones that helper reads for title, message,
                                // negative button, dialog type and forced light theme, and its
                                // result goes to emptyResultContract.
                                override fun onTrialActivationFailure(error: String) {
                                    val bundle = Bundle()
                                    bundle.putString("ttitle", resourceTranslation(R.string.error))
                                    bundle.putString(
                                        "tmessage",
                                        resourceTranslation(R.string.trial_activation_failure)
                                    )
                                    bundle.putString(
                                        "tnegative",
                                        resourceTranslation(R.string.cancel)
                                    )
                                    bundle.putInt(
                                        "dialogtype",
                                        2
                                    )
                                    bundle.putBoolean(
                                        "bforcelight",
                                        true
                                    )


                                    // The alert is only shown while the fragment is still attached
                                    // to an activity.
                                    this@ConfigureFragment.activity?.let { _activity ->
                                        startAlertDialogFor(
                                            _activity,
                                            this@ConfigureFragment.emptyResultContract,
                                            bundle
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }

        // Handles the trial-expired dialog. On result code 10 it opens the store page for the
        // active service's SKU in whatever app handles ACTION_VIEW.
        trialExpiredContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    // Uses PhotoSyncApp.activeService rather than settingsService, the service the
                    // other two callbacks use.
                    val service = PhotoSyncApp.activeService
                    service?.let {
                        try {
                            // A null SKU or a null store URL ends the chain silently, with no
                            // message to the user.
                            val sku = PhotoSyncPrefs.getSkuForService(it)
                            sku?.let {
                                val urlString = PhotoSyncPrefs.getStoreURL(it)
                                urlString?.let {
                                    val intent = Intent(Intent.ACTION_VIEW, it)
                                    this@ConfigureFragment.activity?.let { _activity ->
                                        _activity.startActivity(intent)
                                    }
                                }
                            }
                        } catch (exception: ActivityNotFoundException) {
                            // Thrown by startActivity when no installed app can handle the view
                            // intent; it is only logged.
                            Logger.getLogger(TAG).error(
                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                    exception,
                                    "There is no app installed that is able to handle web URLs: "
                                )
                            )
                        }
                    }
                }
            }

        // Serves the trial prompt for services that support multiple configurations; on success it
        // shows MultipleConfigurationSettingsFragment instead of the service's own settings
        // fragment.
        trialSingleConfigurationResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val settingsService = PhotoSyncApp.settingsService
                    settingsService?.let { _settingsService ->
                        PhotoSyncPrefs.activateTrial(
                            PhotoSyncPrefs.getSkuForService(_settingsService),
                            object : TrialActivationListener {
                                override fun onTrialActivationSuccess() {

                                    if (_settingsService.supportsMultipleConfigurations == false) {
                                        val configurations =
                                            AppPreferences.configurationsForService(
                                                _settingsService
                                            )
                                        if (configurations.size > 0)
                                            PhotoSyncApp.settingsServiceConfiguration =
                                                configurations.first()
                                        else
                                            PhotoSyncApp.settingsServiceConfiguration = null
                                    }

                                    // Unlike the other trial callback, this swaps the fragment in
                                    // R.id.settings through parentFragmentManager and adds the
                                    // swap to the back stack, so Back returns to this list.
                                    val multipleConfigurationSettingsFragment =
                                        MultipleConfigurationSettingsFragment()
                                    val transaction = parentFragmentManager.beginTransaction()
                                    transaction.replace(
                                        R.id.settings,
                                        multipleConfigurationSettingsFragment
                                    )
                                    transaction.addToBackStack(null)
                                    transaction.commit()
                                }

                                override fun onTrialActivationFailure(error: String) {
                                    val bundle = Bundle()
                                    bundle.putString(
                                        "ttitle",
                                        resourceTranslation(R.string.error)
                                    )
                                    bundle.putString(
                                        "tmessage",
                                        resourceTranslation(R.string.trial_activation_failure)
                                    )
                                    bundle.putString(
                                        "tnegative",
                                        resourceTranslation(R.string.cancel)
                                    )
                                    bundle.putInt(
                                        "dialogtype",
                                        2
                                    )
                                    bundle.putBoolean(
                                        "bforcelight",
                                        true
                                    )


                                    this@ConfigureFragment.activity?.let { _activity ->
                                        startAlertDialogFor(
                                            _activity,
                                            this@ConfigureFragment.emptyResultContract,
                                            bundle
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }



        // Reopen request: a configuration id of 0 or more under
        // appstart_reopen_files_configuration jumps straight to that configuration's settings. A
        // missing key returns the default of -1, which fails the > -1 test, so normal opening is
        // unaffected.
        arguments?.let {
            val configurationId = it.getLong("appstart_reopen_files_configuration", -1)
            if (configurationId > -1) {
                try {
                    // Nothing happens if no activity is attached or the id matches no stored
                    // configuration.
                    this@ConfigureFragment.activity?.let { _activity ->
                        val configuration = AppPreferences.configurationWithId(configurationId)
                        if (configuration != null) {

                            // The service is stored before the fragment is pushed so the pushed
                            // fragment finds it in PhotoSyncApp.settingsService.
                            PhotoSyncApp.settingsService =
                                (configuration.service.target as PhotoSyncService)

                            // Only the configuration id and the destination folder are forwarded;
                            // the folder string may be null if the caller didn't supply it.
                            val arguments = Bundle()
                            arguments.putLong("appstart_reopen_files_configuration", configurationId)
                            arguments.putString(
                                "appstart_reopen_files_destination_folder",
                                it.getString("appstart_reopen_files_destination_folder")
                            )

                            (_activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                MultipleConfigurationSettingsFragment::class.java.name,
                                arguments
                            )
                        }
                    }
                } catch (nullPointerException: NullPointerException) {
                    val logger = Logger.getLogger(TAG)
                    logger.error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            nullPointerException,
                            "Cannot open fragment MultipleConfigurationSettingsFragment: "
                        )
                    )
                }
            }
        }
    }

    /**
     * Inflates the custom layout that holds the RecyclerView instead of the default preference
     * list, so rows are drawn by CustomPreferenceAdapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.preference_fragment_custom, container, false)

        return view
    }

    /**
     * Creates a fresh PreferenceScreen as root and fills the rows into it; without an attached
     * activity root keeps its earlier value and no rows are built.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {

        val activity = this@ConfigureFragment.activity
        if (activity != null) {
            this@ConfigureFragment.root =
                preferenceManager.createPreferenceScreen(activity as Context)
            this@ConfigureFragment.root?.let {
                this@ConfigureFragment.addServices(it)
            }
        }

        return this@ConfigureFragment.root
    }

    /**
     * Rebuilds the service rows on defaultScope and blocks the calling thread on the latch until
     * that coroutine has counted down, so the list is complete when this method returns normally.
     * The latch is counted down outside the activity check, so a detached fragment gives an empty
     * list instead of a wait that never ends. The screen is only emptied here; rows go to
     * preferences, not to the screen.
     */
    protected fun addServices(screen: PreferenceScreen) {
        screen.removeAll()

        // A count of 1 releases the await below exactly once, after the whole loop has run.
        val latch = CountDownLatch(1)

        defaultScope.launch {
            val activity = this@ConfigureFragment.activity
            activity?.let { _activity ->
                this@ConfigureFragment.preferences.clear()
                // Iterate supported services to generate data
                AppPreferences.allservices.forEach { service ->

                    val editable = CustomEditablePreference(_activity as Context)
                    // Each row starts in the fragment's current edit mode and can only be dragged
                    // or toggled visible, not deleted or edited; customData keeps the service so
                    // onRowClear can save the new order.
                    editable.isIconSpaceReserved = true
                    editable.editMode = this@ConfigureFragment.overallEditMode
                    editable.canDelete = false
                    editable.canEdit = false
                    editable.canDrag = true
                    editable.hasChildren = true
                    editable.customData = service
                    editable.canSetVisibility = true
                    editable.hideSummaryInEditMode = true
                    editable.targetVisibility = service.isEnabled

                    // The title is looked up as a resource name made from the lowercased service
                    // title, for example a service titled FtpServer is translated through the name
                    // ftpserver.
                    val key = service.title.lowercase()
                    editable.title = translationForResourceName(key)
                    // Only the visibility icon saves the change: it copies the row's
                    // targetVisibility into service.isEnabled and stores the service.
                    editable.setOnVisibilityIconClickListener {
                        service.isEnabled = editable.targetVisibility
                        service.save()
                    }

                    if (PhotoSyncApp.isServiceUsingEncryption(service)) {
                        editable.showEncryptedBadge = true
                    } else {
                        editable.showEncryptedBadge = false
                    }

                    // Dragging a row's handle calls requestDrag on this fragment, which starts the
                    // ItemTouchHelper drag.
                    editable.setDragHandleOnTouchListener(this@ConfigureFragment)
                    // Set icon
                    val intimage = settingsIconResource(service)
                    intimage?.let { _intimage ->
                        editable.setIcon(_intimage)
                    }

                    // The key uses the title without lowercasing, unlike the resource name above.
                    editable.key = service.title

                    // Services with multiple configurations open
                    // MultipleConfigurationSettingsFragment on tap. All other services open the
                    // fragment named by service.settingsFragement.
                    if (service.supportsMultipleConfigurations == true) {
                        editable.setOnClickListener {
                            // In edit mode a tap only flips the row's targetVisibility and keeps
                            // the row in edit mode; it neither navigates nor saves the service.
                            if (this@ConfigureFragment.overallEditMode) {
                                editable.targetVisibility = !editable.targetVisibility
                                editable.editMode = true
                            } else {
                                // Disabled services ignore the tap in this branch; the
                                // single-configuration branch below has no such check.
                                if (service.isEnabled) {

                                    // Stored before any branch, because both the settings screen
                                    // and the trial result callbacks read the service back from
                                    // PhotoSyncApp.settingsService.
                                    PhotoSyncApp.settingsService = service

                                    // When isRelease40 holds, the service must pass isValidService
                                    // before its settings open; otherwise the trial flow for its
                                    // SKU runs. Without isRelease40 the settings open directly.
                                    if (PhotoSyncPrefs.isRelease40) {
                                        if (PhotoSyncPrefs.isValidService(service)) {

                                            if (service.supportsMultipleConfigurations == false) {
                                                val configurations =
                                                    AppPreferences.configurationsForService(service)
                                                if (configurations.size > 0)
                                                    PhotoSyncApp.settingsServiceConfiguration =
                                                        configurations.first()
                                                else
                                                    PhotoSyncApp.settingsServiceConfiguration = null
                                            }

                                            val multipleConfigurationSettingsFragment =
                                                MultipleConfigurationSettingsFragment()
                                            // Replaces the content of R.id.settings and adds the
                                            // change to the back stack, so Back returns to this
                                            // list.
                                            val transaction =
                                                parentFragmentManager.beginTransaction()
                                            transaction.replace(
                                                R.id.settings,
                                                multipleConfigurationSettingsFragment
                                            )
                                            transaction.addToBackStack(null)
                                            transaction.commit()
                                        } else {
                                            // A null SKU means a tap on a service that fails
                                            // isValidService does nothing.
                                            val sku = PhotoSyncPrefs.getSkuForService(service)
                                            sku?.let {

                                                this@ConfigureFragment.activity?.let { _activity ->

                                                    val expired =
                                                        PhotoSyncPrefs.isExpiredTrial(sku)
                                                    // An expired trial gets the expired dialog, whose
                                                    // result goes to trialExpiredContract; otherwise the
                                                    // trial message's result goes to
                                                    // trialSingleConfigurationResultContract, which
                                                    // opens MultipleConfigurationSettingsFragment on
                                                    // success.
                                                    if (expired) {
                                                        PhotoSyncPrefs.openTrialExpiredDialog(
                                                            _activity,
                                                            sku,
                                                            this@ConfigureFragment.trialExpiredContract,
                                                            false
                                                        )
                                                    } else {
                                                        PhotoSyncPrefs.showTrialMessage(
                                                            sku,
                                                            _activity,
                                                            this@ConfigureFragment.trialSingleConfigurationResultContract,
                                                            false
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    } else {

                                        if (service.supportsMultipleConfigurations == false) {
                                            val configurations =
                                                AppPreferences.configurationsForService(service)
                                            if (configurations.size > 0)
                                                PhotoSyncApp.settingsServiceConfiguration =
                                                    configurations.first()
                                            else
                                                PhotoSyncApp.settingsServiceConfiguration = null
                                        }

                                        val multipleConfigurationSettingsFragment =
                                            MultipleConfigurationSettingsFragment()
                                        val transaction = parentFragmentManager.beginTransaction()
                                        transaction.replace(
                                            R.id.settings,
                                            multipleConfigurationSettingsFragment
                                        )
                                        transaction.addToBackStack(null)
                                        transaction.commit()
                                    }
                                }
                            }
                        }
                    } else {

                        // The intent carries only the service id under the key service, set on the
                        // preference together with the fragment name below.
                        val extras = Intent()
                        extras.putExtra("service", service.id)
                        editable.intent = extras

                        editable.setOnClickListener {
                            if (this@ConfigureFragment.overallEditMode) {
                                editable.targetVisibility = !editable.targetVisibility
                                editable.editMode = true
                            } else {
                                // Unlike the branch above, this runs whether or not the service is
                                // enabled.
                                PhotoSyncApp.settingsService = service

                                if (PhotoSyncPrefs.isRelease40) {
                                    if (PhotoSyncPrefs.isValidService(service)) {

                                        if (service.supportsMultipleConfigurations == false) {
                                            val configurations =
                                                AppPreferences.configurationsForService(service)
                                            if (configurations.size > 0)
                                                PhotoSyncApp.settingsServiceConfiguration =
                                                    configurations.first()
                                            else
                                                PhotoSyncApp.settingsServiceConfiguration = null
                                        }

                                        // activity here is the local value captured when the rows
                                        // were built in addServices, not a fresh read of the
                                        // fragment's activity. A NullPointerException while
                                        // pushing is caught and logged under TAG.
                                        try {
                                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                                service.settingsFragement,
                                                null
                                            )
                                        } catch (nullPointerException: NullPointerException) {
                                            val logger = Logger.getLogger(TAG)
                                            logger.error(
                                                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                                    nullPointerException,
                                                    "Cannot open fragment " + service.settingsFragement + ": "
                                                )
                                            )
                                        }

                                    } else {
                                        // Same trial routing as above, except that a successful
                                        // trial goes through trialResultContract, which pushes
                                        // service.settingsFragement.
                                        val sku = PhotoSyncPrefs.getSkuForService(service)
                                        sku?.let {

                                            this@ConfigureFragment.activity?.let { _activity ->

                                                val expired = PhotoSyncPrefs.isExpiredTrial(sku)
                                                if (expired) {
                                                    PhotoSyncPrefs.openTrialExpiredDialog(
                                                        _activity,
                                                        sku,
                                                        this@ConfigureFragment.trialExpiredContract,
                                                        false
                                                    )
                                                } else {
                                                    PhotoSyncPrefs.showTrialMessage(
                                                        sku,
                                                        _activity,
                                                        this@ConfigureFragment.trialResultContract,
                                                        false
                                                    )
                                                }
                                            }
                                        }
                                    }
                                } else {

                                    if (service.supportsMultipleConfigurations == false) {
                                        val configurations =
                                            AppPreferences.configurationsForService(service)
                                        if (configurations.size > 0)
                                            PhotoSyncApp.settingsServiceConfiguration =
                                                configurations.first()
                                        else
                                            PhotoSyncApp.settingsServiceConfiguration = null
                                    }

                                    try {
                                        (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                            service.settingsFragement,
                                            null
                                        )
                                    } catch (nullPointerException: NullPointerException) {
                                        val logger = Logger.getLogger(TAG)
                                        logger.error(
                                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                                nullPointerException,
                                                "Cannot open fragment " + service.settingsFragement + ": "
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        // Records the service's settings fragment class name on the preference
                        // itself, next to the intent set above.
                        editable.fragment = service.settingsFragement
                    }

                    // Every row shows the service's status text as its summary, even an empty one;
                    // hideSummaryInEditMode hides it while editing.
                    val summaryForStatus = PhotoSyncApp.getServiceStatusText(service)
                    editable.summary = summaryForStatus

                    // Rows are appended in AppPreferences.allservices order, which is also the
                    // order onRowClear numbers them after a drag.
                    preferences.add(editable)
                }
            }

            latch.countDown()
        }

        try {
            // If the wait is interrupted the method returns at once, and preferences may still be
            // filling on the background coroutine.
            latch.await()
        } catch (interruptedException: InterruptedException) {
            // Ignore
        }
    }

    /**
     * Applies the mode to every row in preferences. Each of the three row types has its own
     * editMode property, so the type is checked before assigning.
     */
    override fun setEditMode(mode: Boolean, pref: Preference) {
        for (preference in this@ConfigureFragment.preferences) {
            if (preference is CustomEditablePreference) {
                preference.editMode = mode
            } else if (preference is CustomSelectablePreference) {
                preference.editMode = mode
            } else if (preference is CustomPreference) {
                preference.editMode = mode
            }
        }
    }

    /**
     * Sets a row summary from the service status. For a web service with at least one
     * configuration the summary becomes the status text, but only if
     * PhotoSyncApp.isServiceConfigured is true. In every other case the status text is used only
     * when it isn't empty, so an empty status keeps the earlier summary. isWebService is compared
     * with true, so null counts as not a web service.
     */
    private fun setServiceSummary(service: PhotoSyncService, serviceScreen: Preference) {
        val serviceScreenProcessing = serviceScreen
        if (service.isWebService == true) {
            val configurationsForService = PhotoSyncApp.getConfigurationsForService(service)
            var selectedConfig: ServiceConfiguration? = null
            // Only the first configuration is checked, and only to tell whether any exists.
            if (configurationsForService.size > 0) selectedConfig = configurationsForService[0]
            if (selectedConfig != null) {
                val summaryForStatus = PhotoSyncApp.getServiceStatusText(service)
                if (PhotoSyncApp.isServiceConfigured(service)) {
                    serviceScreenProcessing.summary =
                        if (service.isWebService == true) summaryForStatus else resourceTranslation(
                            R.string.configured
                        )
                }
            } else {
                val summaryForStatus = PhotoSyncApp.getServiceStatusText(service)
                if (summaryForStatus.isNotEmpty()) serviceScreenProcessing.summary = summaryForStatus
            }
        } else {
            val summaryForStatus = PhotoSyncApp.getServiceStatusText(service)
            if (summaryForStatus.isNotEmpty()) serviceScreenProcessing.summary = summaryForStatus
        }
    }

    /**
     * Starts the drag through the helper attached in onViewCreated.
     */
    override fun requestDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper?.startDrag(viewHolder)
    }

    /**
     * Called while a row is dragged over others. Positions are adapter positions, and nothing is
     * saved here; the order is stored once the drag ends, in onRowClear.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        val recyclerViewLocal = recyclerView
        if (recyclerViewLocal != null) {
            val customPreferenceAdapter =
                recyclerViewLocal.adapter as CustomPreferenceAdapter?
            customPreferenceAdapter?.let {

                // Update the backing model. Custom implementation in
                // the Adapter.
                it.swapItems(fromPosition, toPosition)

                // Tell adapter to render the model update.
                it.notifyItemMoved(fromPosition, toPosition)
            }
        }
    }

    /**
     * Raises the picked-up row with the theme's default background and an elevation of
     * PhotoSyncApp.px(8). Posting to uiScope keeps the view change on that scope even if the
     * callback arrives elsewhere.
     */
    override fun onRowSelected(myViewHolder: RecyclerView.ViewHolder) {
        uiScope.launch {
            myViewHolder.itemView.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBColorTypeBackgroundDefaultLight,
                    R.color.TBColorTypeBackgroundDefaultDark
                )
            )

            ViewCompat.setElevation(myViewHolder.itemView, PhotoSyncApp.px(8).toFloat())
        }
    }

    /**
     * Ends a drag: restores the row's look, then renumbers all services in their new adapter order
     * and saves each one.
     */
    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        // The selectableItemBackground attribute is resolved from the application context's theme
        // before launching, so the coroutine only applies the resulting resource id.
        val outValue = TypedValue()
        PhotoSyncApp.appContext.getTheme()
            .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        uiScope.launch {
            myViewHolder.itemView.setBackgroundResource(outValue.resourceId)

            ViewCompat.setElevation(myViewHolder.itemView, 0F)
        }

        // Numbering follows the adapter's item order, not the preferences order. For example,
        // after dragging the third of rows A, B, C to the top, the items C, A, B get
        // customsequence 0, 1 and 2.
        val adapter = recyclerView?.adapter
        adapter?.let {
            val customPreferenceAdapter = it as CustomPreferenceAdapter?

            var numItem = 0
            customPreferenceAdapter?.items?.let {
                it.forEach {
                    val serviceScreen = it as Preference?
                    if (serviceScreen is CustomEditablePreference) {
                        val customData =
                            serviceScreen.customData
                        // Only rows holding a service get a number, so rows without customData
                        // don't leave gaps in the sequence. Each service is written back through
                        // the services box one by one.
                        customData?.let {
                            (customData as PhotoSyncService).customsequence = numItem++
                            AppPreferences.getServicesBox()?.put(customData)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the list once the view exists: divider, layout manager, adapter over preferences,
     * and the drag helper. The RecyclerView is looked up through the activity, not through the
     * fragment's own view, so nothing is set up while no activity is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setActionBar(resourceTranslation(R.string.configure), true, false)

        val activity = this@ConfigureFragment.activity
        activity?.let {
            recyclerView = it.findViewById<View>(R.id.recyclerview) as RecyclerView
            recyclerView?.let { _recyclerview ->
                _recyclerview.itemAnimator = DefaultItemAnimator()
                _recyclerview.addItemDecoration(
                    DividerItemDecoration(
                        requireActivity(),
                        DividerItemDecoration.VERTICAL
                    ).apply {
                        // The divider drawable is picked for the light or dark theme and then
                        // forced non-null, so a missing drawable throws here.
                        val drawable = ContextCompat.getDrawable(
                            requireActivity(),
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.preference_divider_light,
                                R.drawable.preference_divider_dark
                            )
                        )

                        setDrawable(
                            drawable!!
                        )
                    }
                )

                layoutManager = LinearLayoutManager(it)
                _recyclerview.layoutManager = layoutManager

                // The adapter gets the same preferences instance that addServices refills, so
                // callOnResume only has to notify the adapter after a rebuild.
                recylerViewAdapter = CustomPreferenceAdapter(this.preferences, it)

                _recyclerview.adapter = recylerViewAdapter
                // PreferenceDragCallback receives this fragment as the drag contract and the
                // activity cast to SettingsActivity, so this screen needs a SettingsActivity host,
                // while the tap handlers cast the host to CustomSettingsActivity.
                val callback: ItemTouchHelper.Callback =
                    object : PreferenceDragCallback(this, it as SettingsActivity) {
                        // Swipes are left empty, so a swipe doesn't remove or change a row.
                        override fun onSwiped(
                            viewHolder: RecyclerView.ViewHolder,
                            direction: Int
                        ) {
                        }
                    }

                // The helper is attached only after the adapter is set, and requestDrag uses it to
                // start drags from row handles.
                touchHelper = ItemTouchHelper(callback)
                touchHelper?.attachToRecyclerView(recyclerView)
            }
        }
    }

    private fun setAdapterData() {
        val recyclerViewLocal = recyclerView

        recyclerViewLocal?.adapter
    }

    /**
     * Refreshes the title and, outside edit mode, rebuilds all rows so status texts and visibility
     * reflect changes made on other screens. While editing nothing is rebuilt, so rows being
     * toggled or reordered keep their state.
     */
    private fun callOnResume() {
        this@ConfigureFragment.setActionBar(
            resourceTranslation(R.string.configure),
            true,
            false
        )

        if (this@ConfigureFragment.overallEditMode == false) {
            this@ConfigureFragment.root?.let {
                // addServices blocks until the rows are rebuilt, so the notify below sees the new
                // list.
                this@ConfigureFragment.addServices(it)
            }

            // Marks positions 0 to preferences.size - 1 as changed so the adapter rebinds every
            // row from the refreshed list.
            this@ConfigureFragment.recyclerView?.adapter?.notifyItemRangeChanged(
                0,
                preferences.size
            )
        }
    }

    /**
     * Refreshes when this fragment is on top of the back stack again, for example after Back from
     * a service's settings screen pushed on top of it.
     */
    override fun backStackChanged() {
        super.backStackChanged()

        if (this.onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * The rows are refreshed before the superclass's onResume runs.
     */
    override fun onResume() {
        callOnResume()

        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    companion object {
        val TAG: String = "ConfigureFragment"
    }
}
