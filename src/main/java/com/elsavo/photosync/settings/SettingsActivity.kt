/*
 * Hosts the settings screens and, when launched to configure a service for a pending send, receive
 * or cross-send, moves that transfer on once the service is set up. onCreate registers the result
 * launchers and loads either a named service configuration fragment or MainSettingsFragment. It
 * then routes on intent extras to a shortcut, a licensing or trial prompt, the service's own
 * settings, a requested fragment or a files configuration. configureService resolves the service
 * lazily from the CONFIGURE_SERVICE extra, and the three transfer-mode checks only report true
 * when it is non-null. Picker results come back through startSelectBeforeTransferContract, while
 * the other transfers end in app-wide broadcasts followed by finish().
 */
package com.elsavo.photosync.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import androidx.fragment.app.Fragment
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.fragments.ConfigureFragment
import com.elsavo.photosync.settings.fragments.MainSettingsFragment
import com.elsavo.photosync.settings.fragments.ShortcutsFragment
import org.apache.log4j.Logger

/**
 * The class is open and its transfer helpers are protected, so subclasses can reuse the send and
 * receive flows.
 */
open class SettingsActivity : CustomSettingsActivity() {
    companion object {
        private const val TAG = "SettingsActivity"
        /**
         * Intent extra and fragment argument key naming a preference to open; it is forwarded only
         * alongside EXTRA_SHOW_FRAGMENT.
         */
        const val OPEN_PREFERENCE: String = "OPEN_PREFERENCE"
        /**
         * Long extra holding the service id to configure; a missing extra or a value of 0 or below
         * leaves configureService null.
         */
        const val CONFIGURE_SERVICE: String = "CONFIGURE_SERVICE"
        /**
         * Boolean extras selecting the transfer mode; each one is read only when configureService
         * resolves to a service.
         */
        const val PARAM_IS_SENDING: String = "is_sending"
        const val PARAM_IS_RECEIVING: String = "is_receiving"
        const val PARAM_IS_CROSS_SENDING: String = "is_cross_sending"
        /**
         * When true, service settings fragments are pushed without the autologin argument.
         */
        const val PARAM_NO_AUTOLOGIN: String = "no_autologin"
        /**
         * Extra naming a fragment class to push; it is consulted only when there is neither a
         * shortcut id nor a configure service.
         */
        const val EXTRA_SHOW_FRAGMENT: String = ":android:show_fragment"
    }

    /**
     * Activity result contracts.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    /**
     * Both launchers are assigned in onCreate, and reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>

    /**
     * Registered by a property initializer during construction, which meets the Activity Result
     * API rule that launchers exist before STARTED. On RESULT_OK it continues only when the active
     * configuration has a non-empty target folder; otherwise the activity stays open. Any other
     * result closes the activity.
     */
    private val startSelectBeforeTransferContract =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val scDestination = PhotoSyncApp.activeServiceConfiguration
                if (scDestination != null &&
                    scDestination.targetFolder.isNotEmpty()
                ) {
                    // send activity that starts and shows the transfer HUD
                    startWebServiceSendHUD()

                    // close this activity
                    finish()
                }
            } else {
                finish()
            }
        }
    /**
     * These ids are held only for the accessor pairs below; null means no id has been set.
     */
    private var serviceId: Long? = null
    private var configurationId: Long? = null

    /**
     * Assigned in onCreate; its callback activates a trial and, on success, opens the service's
     * settings fragment.
     */
    lateinit var trialResultContract: ActivityResultLauncher<Intent>

    fun getServiceId(): Long? {
        return serviceId
    }

    fun setServiceId(serviceId: Long?) {
        this.serviceId = serviceId
    }

    fun getConfigurationId(): Long? {
        return configurationId
    }

    fun setConfigurationId(configurationId: Long?) {
        this.configurationId = configurationId
    }

    override fun onResume() {
        // update the top most activity
        PhotoSyncApp.setTopMostActivity(this)
        super.onResume()
        // Runs after super.onResume(), so the title is reset to the settings string on every
        // resume.
        setTitle(R.string.settings)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // findItem returns null when the menu has no such item, and then nothing is renamed.
        val deleteItem = menu.findItem(R.id.delete_configuration)
        if (deleteItem != null) {
            deleteItem.title = PhotoSyncApp.getMenuItemString(R.string.delete_configuration)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Stores sc in the slot that matches the transfer mode. Send and receive both write the active
     * configuration, while cross-send writes the cross target. With no mode the call does nothing,
     * and because the checks run in order, sending wins if several extras are true.
     */
    fun setCurrentServiceConfiguration(sc: ServiceConfiguration?) {
        if (sendToUnconfiguredService()) {
            PhotoSyncApp.setActiveServiceConfiguration(sc)
        } else if (receiveFromUnconfiguredService()) {
            PhotoSyncApp.setActiveServiceConfiguration(sc)
        } else if (crossSendToUnconfiguredService()) {
            PhotoSyncApp.setCrossTargetServiceConfiguration(sc)
        }
    }

    /**
     * True only when configureService resolves and at least one mode extra is set; a plain
     * settings launch gives false.
     */
    fun isInitiatingTransfer(): Boolean {
        return (sendToUnconfiguredService() || receiveFromUnconfiguredService() || crossSendToUnconfiguredService())
    }

    // Determines if we're showing a not yet configured service that we want to send pictures to
    fun sendToUnconfiguredService(): Boolean {
        // Without a resolved service the extra is ignored, so an is_sending flag on its own never
        // marks a transfer.
        if (configureService != null) {
            return intent.getBooleanExtra(PARAM_IS_SENDING, false)
        }
        return false
    }

    // Determines if we're showing a not yet configured service that we want to receive pictures from
    fun receiveFromUnconfiguredService(): Boolean {
        if (configureService != null) {
            return intent.getBooleanExtra(PARAM_IS_RECEIVING, false)
        }
        return false
    }

    fun crossSendToUnconfiguredService(): Boolean {
        if (configureService != null) {
            return intent.getBooleanExtra(PARAM_IS_CROSS_SENDING, false)
        }
        return false
    }

    /**
     * Dispatches with the same precedence as setCurrentServiceConfiguration and does nothing when
     * no mode applies. Send may open a picker first, receive finishes and broadcasts, and
     * cross-send broadcasts and finishes.
     */
    fun startTransfer() {
        if (sendToUnconfiguredService()) {
            // do the sending if that is the right thing to do
            startWebServiceSendProcess()
        } else if (receiveFromUnconfiguredService()) {
            // do the receiving if that is the right thing to do
            startWebServiceReceiveProcess()
        } else if (crossSendToUnconfiguredService()) {
            // do the cross sending if that is the right thing to do
            // we send a broadcast to continue the transfer
            val i = Intent("com.elsavo.photosync.continuecrosstransfer-broadcast")
            // The application context sends the broadcast independently of this activity, which is
            // finished on the next step.
            PhotoSyncApp.getAppContext().sendBroadcast(i)

            // close the settings activity
            finish()
        }
    }

    /**
     * Exposes the picker launcher so callers outside the class can start pickers whose results
     * follow the same completion path.
     */
    fun getStartSelectBeforeTransferContract() = startSelectBeforeTransferContract

    /** Shows [fragment] over the current settings page, on the back stack when [addToBackStack] is set. */
    fun navigateToFragment(fragment: Fragment, addToBackStack: Boolean) {
        val ft = supportFragmentManager.beginTransaction()
        // Reordering lets the FragmentManager optimise this add together with other pending
        // operations.
        ft.setReorderingAllowed(true)
        // add rather than replace keeps the current page in the container, so popping the back
        // stack shows it again.
        ft.add(R.id.settings, fragment)
        if (addToBackStack) {
            // The class name becomes the back stack entry name, so popBackStack can target the
            // entry by that name.
            ft.addToBackStack(fragment.javaClass.name)
        }
        ft.commit()
    }

    /**
     * Needs both an active service and an active configuration; without them nothing happens and
     * the activity stays open. Captions are cleared before any branch runs. With folder selection
     * off and a target folder set, it goes straight to the HUD. Otherwise the user picks first, on
     * the caption screen or in the remote folder browser, and both report back through
     * startSelectBeforeTransferContract.
     */
    protected fun startWebServiceSendProcess() {
        val activeConfiguration = PhotoSyncApp.activeServiceConfiguration
        val active = PhotoSyncApp.activeService
        if (active != null && activeConfiguration != null) {
            PhotoSyncApp.setCaptions(null)

            // without folder selection and with a target folder we're ready to send
            if (!activeConfiguration.selectFolder && activeConfiguration.targetFolder.isNotEmpty()) {
                // send activity that starts and shows the transfer HUD
                startWebServiceSendHUD()

                // close this activity
                finish()
            } else {
                // A non-empty caption fragment name routes to CaptionChangeActivity; an empty name
                // falls through to the folder browser.
                if (active.captionChangeFragement!!.isNotEmpty()) {
                    val args = Bundle()
                    args.putString("fragment", active.captionChangeFragement)
                    args.putBoolean("isTransfer", true)
                    // pass on the parameter to check if we start for result
                    args.putBoolean("isStartedForResult", true)
                    // pass on parameter if we're sending to unconfigured service
                    args.putBoolean(
                        "sendToUnconfiguredService",
                        sendToUnconfiguredService()
                    )

                    // With startSelectBeforeTransferContract, RESULT_OK continues into the send
                    // HUD and any other result closes settings.
                    startTabletAwareActivity(
                        CaptionChangeActivity::class.java,
                        startSelectBeforeTransferContract, args
                    )
                } else {
                    val args = Bundle()
                    args.putString("fragment", active.remoteFolderBrowserFragment)
                    // Services that are not folder based also get the gallery argument.
                    if (!active.isFolderBased) {
                        args.putString(
                            "gallery",
                            "1"
                        )
                    }
                    // pass on the parameter to check if we start for result
                    args.putBoolean("isTransfer", true)
                    args.putBoolean("isStartedForResult", true)
                    // pass on parameter if we're sending to unconfigured service
                    args.putBoolean(
                        "sendToUnconfiguredService",
                        sendToUnconfiguredService()
                    )
                    startTabletAwareActivity(
                        FolderBrowserActivity::class.java,
                        startSelectBeforeTransferContract, args
                    )
                }
            }
        }
    }

    /**
     * Only broadcasts the action; whatever receives it starts the HUD, and both callers in this
     * class finish the activity afterwards.
     */
    protected fun startWebServiceSendHUD() {
        val i = Intent("com.elsavo.photosync.webservice-send")
        PhotoSyncApp.getAppContext().sendBroadcast(i)
    }

    protected fun startWebServiceReceiveProcess() {
        // finish() only schedules the close, so the code below still runs. The activity closes
        // even when there is no active service and no broadcast is sent.
        finish()
        val active = PhotoSyncApp.activeService
        if (active != null) {
            val i = Intent("com.elsavo.photosync.remotebrowser-broadcast")
            if (!active.isFolderBased) {
                i.putExtra("gallery", "1")
            }
            PhotoSyncApp.getAppContext().sendBroadcast(i)
        }
    }

    /**
     * Resolved lazily from CONFIGURE_SERVICE on first read and cached in the backing field. A
     * missing extra defaults to 0, and ids of 0 or below leave the field null, so every read
     * repeats the check until a service is found. For example, extra 7 looks up service 7 once,
     * and later reads return the cached object.
     */
    var configureService: PhotoSyncService? = null
        get() {
            if (field == null) {
                val serviceId = intent.getLongExtra(
                    CONFIGURE_SERVICE,
                    0
                )
                if (serviceId > 0) {
                    // If the lookup returns null the field stays null, and the next read looks the
                    // service up again.
                    field = AppPreferences.serviceWithId(serviceId)
                }
            }
            return field
        }
        private set

    override fun onPause() {
        Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "on onPause")
        super.onPause()
    }


    /**
     * Registers the result contracts and opens the settings fragment requested by the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get the configureService variable set
        var i = this.configureService

        // Results from screens launched through this launcher are ignored; the trial failure alert
        // below uses it.
        emptyResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> }

        // When the result asks for the store page, it resolves the active service's SKU and then
        // the store URL. A null SKU or a null URL does nothing.
        trialExpiredContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == 10) { // result code requesting the store page
                val active = PhotoSyncApp.activeService
                if (active != null) {
                    // open this in the app store
                    try {
                        val sku = PhotoSyncPrefs.getSkuForService(active)
                        if (sku != null) {
                            val webAddress = PhotoSyncPrefs.getStoreURL(sku)
                            if (webAddress != null) {
                                // This local intent shadows the activity's intent only inside this
                                // block.
                                val intent = Intent(Intent.ACTION_VIEW, webAddress)
                                startActivity(intent)
                            }
                        }
                    } catch (e: ActivityNotFoundException) {
                        // A missing handler for ACTION_VIEW is logged instead of letting the
                        // exception escape the callback.
                        Logger.getLogger(TAG).error(
                            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                e,
                                "There is no app installed that is able to handle web URLs: "
                            )
                        )
                    }
                }
            }
        }

        // activates the trial when the trial dialog returns
        trialResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == 10) { // result code requesting trial activation
                val active = PhotoSyncApp.activeService
                if (active != null) {
                    PhotoSyncPrefs.activateTrial(
                        PhotoSyncPrefs.getSkuForService(active),
                        object : TrialActivationListener {
                            // Repeats the validity and file-service checks from onCreate, then
                            // remembers the service and pushes its settings fragment. Autologin is
                            // requested unless PARAM_NO_AUTOLOGIN is true.
                            override fun onTrialActivationSuccess() {
                                // now open the settings fragment for this service
                                val service = configureService
                                if (service != null) {
                                    if (PhotoSyncPrefs.isValidService(service) && !service.isFileService()) {
                                        PhotoSyncApp.setSettingsService(service)
                                        val args = Bundle()
                                        // The intent is checked before use, so a null intent
                                        // simply means autologin is not requested.
                                        if (this@SettingsActivity.intent != null) {
                                            if (!this@SettingsActivity.intent.getBooleanExtra(
                                                    PARAM_NO_AUTOLOGIN,
                                                    false
                                                )
                                            ) {
                                                args.putBoolean("autologin", true)
                                            }
                                        }
                                        pushPreferenceFragmentWithClassname(
                                            service.settingsFragement, args
                                        )
                                    }
                                }
                            }

                            // Shows an alert with a translated error title, message and cancel
                            // button. It is launched through emptyResultContract, so the dialog's
                            // result is discarded.
                            override fun onTrialActivationFailure(error: String) {
                                val args = Bundle()
                                args.putString(
                                    "ttitle",
                                    R.string.error.resourceTranslation()
                                )
                                args.putString(
                                    "tmessage",
                                    R.string.trial_activation_failure.resourceTranslation()
                                )
                                args.putString(
                                    "tnegative",
                                    R.string.cancel.resourceTranslation()
                                )
                                args.putInt(
                                    "dialogtype",
                                    2
                                )
                                args.putBoolean("bforcelight", true)
                                this@SettingsActivity.startAlertDialogFor(
                                    emptyResultContract, args
                                )
                            }
                        })
                }
            }
        }

        // Chooses the base page. A non-empty open_service_configuration class name replaces the
        // content with that fragment; otherwise MainSettingsFragment fills R.id.settings. A null
        // extra is normalised to an empty string, so the !! below cannot fail.
        var openServiceConfiguration: String? = ""
        val intent = getIntent()
        if (intent != null) {
            // set the fragment type
            openServiceConfiguration = intent.getStringExtra("open_service_configuration")
            if (openServiceConfiguration == null) {
                openServiceConfiguration = ""
            }
        }
        if (openServiceConfiguration!!.isNotEmpty()) {
            // load service settings in main settings frame
            replacePreferenceFragmentWithClassname(
                openServiceConfiguration,
                null
            )
        } else {
            // load main preferences in main frame
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, MainSettingsFragment()).commit()
        }

        // if there's a shortcut, open it immediately
        val shortcutIntent = getIntent()
        // Only the first kind of request that matches is handled, in this order: a shortcut id,
        // then a configure service, then EXTRA_SHOW_FRAGMENT, then a files configuration. Each of
        // these pushes onto the base page loaded above.
        if (shortcutIntent != null) {
            val openServiceConfigurationId = shortcutIntent.getLongExtra("shortcut_id", -1)
            // The -1 default marks a missing shortcut id, so 0 is a valid id; shortcut_id 0 opens
            // ShortcutsFragment with id 0.
            if (openServiceConfigurationId >= 0) {
                val args = Bundle()
                args.putLong("shortcut_id", openServiceConfigurationId)
                // open shortcut settings fragment
                pushPreferenceFragmentWithClassname(
                    ShortcutsFragment::class.java.getName(), args
                )
                return
            } else if (i != null) {
                // before we proceed, check if license is valid or in trial
                if (PhotoSyncPrefs.isValidService(i) == false) {
                    // When PhotoSyncPrefs.isRelease40 is true, the trial flow is offered.
                    // Otherwise FeatureLevelActivity opens with request_upgrade_to_premium, and
                    // the service's settings are not shown.
                    if (PhotoSyncPrefs.isRelease40) {
                        // check if there is a trial available or had been activated earlier
                        val sku = PhotoSyncPrefs.getSkuForService(i)
                        // A null SKU skips both trial dialogs and leaves the base page showing.
                        if (sku != null) {
                            // An expired trial goes to the store-page flow through
                            // trialExpiredContract. Otherwise the trial offer runs through
                            // trialResultContract, whose success callback opens the settings.
                            if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                                // pass on the fact that this is coming from the configuration screen
                                PhotoSyncPrefs.openTrialExpiredDialog(
                                    this,
                                    sku, trialExpiredContract, false
                                )
                                return
                            } else {
                                PhotoSyncPrefs.showTrialMessage(
                                    sku, this,
                                    trialResultContract, false
                                )
                                return
                            }
                        }
                    } else {
                        // set parameters for FeatureLevelActivity
                        val args = HashMap<String, Boolean?>()
                        args["request_upgrade_to_premium"] = true
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                            this, FeatureLevelActivity::class.java, args
                        )
                        return
                    }
                } else {
                    // File services skip the push and leave the base page showing.
                    if (!i.isFileService()) {
                        // remember the service being configured
                        PhotoSyncApp.setSettingsService(i)
                        val args = Bundle()
                        if (!intent.getBooleanExtra(PARAM_NO_AUTOLOGIN, false)) {
                            args.putBoolean("autologin", true)
                        }
                        pushPreferenceFragmentWithClassname(
                            i.settingsFragement, args
                        )
                        return
                    }
                }
            } else {
                // The variable is reused for the fragment class to push; an empty string counts as
                // no request.
                openServiceConfiguration = shortcutIntent.getStringExtra(EXTRA_SHOW_FRAGMENT)
                if (openServiceConfiguration != null && openServiceConfiguration.length > 0) {
                    val openPreference = shortcutIntent.getStringExtra(OPEN_PREFERENCE)
                    var args: Bundle? = null
                    // A Bundle is created only when a preference is named, so the fragment may
                    // receive null arguments.
                    if (openPreference != null) {
                        args = Bundle()
                        args.putString(OPEN_PREFERENCE, openPreference)
                    }
                    pushPreferenceFragmentWithClassname(
                        shortcutIntent.getStringExtra(EXTRA_SHOW_FRAGMENT), args
                    )
                    return
                }
                // reopen files configuration
                val filesConfiguration =
                    shortcutIntent.getLongExtra("appstart_reopen_files_configuration", -1)
                // The -1 default marks a missing extra, and 0 or above reopens ConfigureFragment
                // with the configuration id and destination folder. The folder is null when its
                // extra is missing.
                if (filesConfiguration > -1) {
                    // A NullPointerException while building the arguments or pushing the fragment
                    // is logged, and the base page stays.
                    try {
                        val args = Bundle()
                        args.putLong("appstart_reopen_files_configuration", filesConfiguration)
                        // send used local folder to fragment
                        args.putString(
                            "appstart_reopen_files_destination_folder",
                            shortcutIntent.getStringExtra("appstart_reopen_files_destination_folder")
                        )
                        // push the files configuration fragment
                        pushPreferenceFragmentWithClassname(
                            ConfigureFragment::class.java.getName(), args
                        )
                    } catch (ex: NullPointerException) {
                        // log message
                        Logger.getLogger(TAG).error(
                            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                ex,
                                "Cannot open fragment ConfigureFragment: "
                            )
                        )
                    }
                }
            }
        }
    }
}
