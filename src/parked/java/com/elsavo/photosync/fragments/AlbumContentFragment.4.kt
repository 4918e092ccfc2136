package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import com.elsavo.android.Foreground
import com.elsavo.extensions.releaseOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HUDReceiveInfo
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.viewer.ImageViewer
import java.util.Observer

import org.apache.log4j.Logger

/**
 * Main view fragment for content browser
 *
 */
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    companion object {
        /**
         * Used as the log4j logger name in onDestroy.
         */
        private val TAG: String = AlbumContentFragment::class.java.simpleName
    }

    /**
     * Starts as "none".
     */
    private var actionmode_album_status:String="none"

    /**
     * Holds the key name "ALBUMID", not an album id.
     */
    private var PARAM_ALBUMID: String? = "ALBUMID"
    /**
     * Null until an album bucket is assigned.
     */
    private var _mBucket_id: String? = null

    private var foregroundListener: Foreground.Listener? = null

    /**
     * onDestroy reads every one of these receivers, so each must be assigned before the fragment
     * is destroyed.
     */
    private lateinit var _selectionChangedReceiver: BroadcastReceiver
    private lateinit var _cameraReceiver: BroadcastReceiver
    private lateinit var _deleteQueuedMediaFilesReceiver: BroadcastReceiver
    private lateinit var _shareContentReceiver: BroadcastReceiver
    private lateinit var _configureShortcutReceiver: BroadcastReceiver
    private lateinit var _showRefreshReceiver: BroadcastReceiver
    private lateinit var _hideRefreshReceiver: BroadcastReceiver
    private lateinit var _showNewFeaturesReceiver: BroadcastReceiver
    private lateinit var _localErrorReceiver: BroadcastReceiver
    private lateinit var _browseFromComputerReceiver: BroadcastReceiver
    private lateinit var _deleteMediaReceiver: BroadcastReceiver
    private lateinit var _openReceiveInfoReceiver: BroadcastReceiver
    private lateinit var _showTransferErrorReceiver: BroadcastReceiver
    private lateinit var _viewMediaItemReceiver: BroadcastReceiver
    private lateinit var _showReceivingHUDReceiver: BroadcastReceiver
    private lateinit var _openFilesConfigReceiver: BroadcastReceiver
    private lateinit var _switchViewModeReceiver: BroadcastReceiver
    private lateinit var _startDeviceSearchReceiver: BroadcastReceiver
    private lateinit var _startUSBSearchReceiver: BroadcastReceiver
    private lateinit var _requestExactAlarmPermissionReceiver: BroadcastReceiver
    private lateinit var _showQuickstartReceiver: BroadcastReceiver
    private lateinit var _zoomInReceiver: BroadcastReceiver
    private lateinit var _zoomOutReceiver: BroadcastReceiver
    private lateinit var _viewSquareReceiver: BroadcastReceiver
    private lateinit var _viewAspectReceiver: BroadcastReceiver
    private lateinit var _removeMarkedForDeletion: BroadcastReceiver
    private lateinit var _receiveCalledReceiver: BroadcastReceiver
    private lateinit var _quicktransferCalledReceiver: BroadcastReceiver
    private lateinit var _viewerItemChangedReceiver: BroadcastReceiver
    private lateinit var _restrictionsReceiver: BroadcastReceiver
    private lateinit var _receiveErrorsReceiver: BroadcastReceiver
    private lateinit var _contentChangedReceiver: BroadcastReceiver
    private lateinit var _toggleViewOptionsReceiver: BroadcastReceiver
    private lateinit var _setViewFilterReceiver: BroadcastReceiver
    private lateinit var _setViewOrderReceiver: BroadcastReceiver
    private lateinit var _openContextMenuReceiver: BroadcastReceiver
    private lateinit var _contentRefreshReceiver: BroadcastReceiver
    private lateinit var _sendUnconfiguredServiceReceiver: BroadcastReceiver
    private lateinit var _startWebServiceTransferReceiver: BroadcastReceiver
    private lateinit var _connectionEstablishedReceiver: BroadcastReceiver
    private lateinit var _receiveUnconfiguredServiceReceiver: BroadcastReceiver
    private lateinit var _crossSendUnconfiguredServiceReceiver: BroadcastReceiver
    private lateinit var _remoteBrowserBroadcast: BroadcastReceiver
    private lateinit var _openWebBroadcast: BroadcastReceiver
    private lateinit var _albumStatusBroadcast: BroadcastReceiver
    private lateinit var _moveSelectedReceiver: BroadcastReceiver
    private lateinit var _copySelectedReceiver: BroadcastReceiver
    private lateinit var _redrawReceiver: BroadcastReceiver
    private lateinit var _startWebServiceSendReceiver: BroadcastReceiver
    private lateinit var _transferQualityChoiceReceiver: BroadcastReceiver
    private lateinit var _startAutotransferReceiver: BroadcastReceiver
    private lateinit var _grantWritePermissions: BroadcastReceiver

    lateinit var startQuickstartContract: ActivityResultLauncher<Intent>
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    /**
     * The setter is private, so only this class can assign this launcher.
     */
    lateinit var startSelectBeforeTransferContract: ActivityResultLauncher<Intent>
        private set
    lateinit var startReceivingSettingsConfigurationContract: ActivityResultLauncher<Intent>
        private set
    lateinit var startNewFeaturesContract: ActivityResultLauncher<Intent>
    lateinit var startCrossTransferSettingsConfigurationContract: ActivityResultLauncher<Intent>
        private set
    lateinit var startSettingsConfigurationContract: ActivityResultLauncher<Intent>
        private set

    lateinit var authenticationWithGooglePhotosResultContract: ActivityResultLauncher<Intent>

    protected fun setViewOption(option: String) {
        // The preference is written and the content reopened only when the option actually
        // changes, which avoids a reload for a repeated choice.
        if (PhotoSyncPrefs.getViewOptions() != option) {
            PhotoSyncPrefs.setStringPreference("pref_key_view_options", option)
            openContent()
        }
    }

    /**
     * Same pattern as setViewOption: store the new value first, then apply it; an unchanged filter
     * does nothing.
     */
    protected fun setViewFilter(filter: Int) {
        if (PhotoSyncPrefs.getViewFilter() != filter) {
            PhotoSyncPrefs.setIntPreference("pref_key_view_filter", filter)
            selectFilter(filter)
        }
    }

    /**
     * An unchanged sort order is ignored; otherwise it is stored under "pref_key_sort_order_value"
     * before being applied.
     */
    protected fun setViewOrder(order: Int) {
        if (PhotoSyncPrefs.getSortOrder() != order) {
            PhotoSyncPrefs.setIntPreference("pref_key_sort_order_value", order)
            selectOrder(order)
        }
    }

    /**
     * Grouping is stored under "pref_key_moments_view" and applied only when it differs from the
     * saved value.
     */
    protected fun setGroupBy(groupBy: Int) {
        if (PhotoSyncPrefs.getGroupBy() != groupBy) {
            PhotoSyncPrefs.setIntPreference("pref_key_moments_view", groupBy)
            selectGroupBy(groupBy)
        }
    }

    fun openHUDReceiveInfo(service: PhotoSyncService) {
        // Websharing is forced on before the HUD opens, whether or not Wi-Fi is available.
        PhotoSyncApp.setForceWebsharing(true)
        val bundle = Bundle()
        val templateName: String

        // The service title is matched case-insensitively, so "iOS" and "IOS" both pick the iOS
        // template.
        if (service.title.lowercase() == "ios") {
            bundle.putString("ttitle", R.string.receive_from_ios.resourceTranslation())
            templateName = "receive_from_ios"
        } else {
            bundle.putString("ttitle", R.string.receive_from_computer.resourceTranslation())
            templateName = "receive_from_computer"
        }

        var message = PhotoSyncApp.getTemplateWithName(templateName)
        // The "$" is escaped so the placeholder is matched literally rather than read as a Kotlin
        // string template; replacement is case-sensitive.
        message = message.replace("\$css", PhotoSyncApp.getThemeCSS(), ignoreCase = false)

        // Only the iOS template carries "$deviceaddress"; its text comes from a second template
        // chosen by Wi-Fi state.
        if (templateName == "receive_from_ios") {
            var ioss = ""
            if (PhotoSyncApp.isWifi()) {
                var addresstext = PhotoSyncApp.getTemplateWithName("device_address_wifi")
                val currentIpAddress = PhotoSyncApp.getCurrentIpAddress()
                // A missing IP address removes the "$ipaddress" token instead of leaving it in the
                // text shown to the user.
                if (currentIpAddress != null) addresstext =
                    addresstext.replace("\$ipaddress", currentIpAddress, ignoreCase = false)
                else addresstext = addresstext.replace("\$ipaddress", "", ignoreCase = false)

                addresstext = addresstext.replace("\$port", PhotoSyncPrefs.getWebServerPort().toString(), ignoreCase = false)

                ioss = ioss + addresstext
            } else {
                var addresstext = PhotoSyncApp.getTemplateWithName("device_address_no_wifi")
                addresstext = addresstext.replace("\$ipaddress", resources.getString(R.string.no_wifi), ignoreCase = false)
                ioss = ioss + addresstext
            }

            message = message.replace("\$deviceaddress",ioss, ignoreCase = false)
        } else {
            if (PhotoSyncApp.isWifi()) {
                message = message.replace("\$address", String.format("http://%1\$s:%2\$d", PhotoSyncApp.getCurrentIpAddress(), PhotoSyncPrefs.getWebServerPort()), ignoreCase = false)
            } else {
                val no_wifi_text = resources.getString(R.string.no_wifi)
                message = message.replace("\$address",no_wifi_text, ignoreCase = false)
            }
        }
        bundle.putString("tmessage", message)
        // Nothing is shown when the fragment is not attached to an activity.
        activity?.let { it.startHUDFor(HUDReceiveInfo::class.java, openReceiveInfoResultContract, bundle) }

    }

    private fun viewItem(bucket_id: String?, itemId: String) {
        // Orientation is released before the viewer starts, so it can rotate freely.
        activity?.releaseOrientation()
        val intent = Intent(activity, ImageViewer::class.java)
        intent.putExtra("bucket", PhotoSyncApp.getActiveAlbumID())
        try {
            intent.putExtra("selected", id.toLong())
        } catch (ex: NumberFormatException) {
            intent.putExtra("selected", id)
        }
        // The viewer receives the bucket and item id through this bundle, and "selected" is passed
        // as a string.
        val bundle = Bundle()
        bundle.putString("bucket", bucket_id)
        bundle.putString("selected", itemId)
        activity?.startActivityFor(ImageViewer::class.java, emptyResultContract, bundle)
    }

    /**
     * Without a view nothing happens; the animation runs even if the text view is absent.
     */
    protected fun selectRange(rangeText: String?) {
        if(view != null) {
            if (view?.findViewById<TextView>(R.id.multiselectiontext) != null) view?.findViewById<TextView>(R.id.multiselectiontext)?.text = rangeText
            multiSelectionAnimation()
        }
    }

    /**
     * Shows the multi-selection info panel and attaches the multiselection animation to it; each
     * lookup is null-checked, so a layout without the panel is skipped.
     */
    fun multiSelectionAnimation() {
        if(view != null) {
            if (view?.findViewById<LinearLayout>(R.id.multiselectioninfo) != null) view?.findViewById<LinearLayout>(R.id.multiselectioninfo)?.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(view?.context, R.anim.multiselection)
            anim?.interpolator = AccelerateDecelerateInterpolator()
            // fillAfter keeps the final frame of the animation applied once it ends.
            anim?.fillAfter = true
            if (view?.findViewById<LinearLayout>(R.id.multiselectioninfo) != null) view?.findViewById<LinearLayout>(R.id.multiselectioninfo)?.animation = anim
            if (view?.findViewById<LinearLayout>(R.id.multiselectioninfo) != null) view?.findViewById<LinearLayout>(R.id.multiselectioninfo)?.visibility = View.INVISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView: View
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.album_content, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed before the try block so the foreground listener is dropped even when an
        // unregistration throws.
        Foreground.removeListener(foregroundListener)
        // All unregistrations share one try, so the first call that throws
        // IllegalArgumentException or NullPointerException ends the sequence and the receivers
        // listed after it stay registered; the failure is only logged.
        try {
            ReceiverManager.unregisterReceiver(_selectionChangedReceiver)
            ReceiverManager.unregisterReceiver(_cameraReceiver)
            ReceiverManager.unregisterReceiver(_deleteQueuedMediaFilesReceiver)
            ReceiverManager.unregisterReceiver(_shareContentReceiver)
            ReceiverManager.unregisterReceiver(_configureShortcutReceiver)
            ReceiverManager.unregisterReceiver(_showRefreshReceiver)
            ReceiverManager.unregisterReceiver(_hideRefreshReceiver)
            ReceiverManager.unregisterReceiver(_showNewFeaturesReceiver)
            ReceiverManager.unregisterReceiver(_localErrorReceiver)
            ReceiverManager.unregisterReceiver(_browseFromComputerReceiver)
            ReceiverManager.unregisterReceiver(_deleteMediaReceiver)
            ReceiverManager.unregisterReceiver(_openReceiveInfoReceiver)
            ReceiverManager.unregisterReceiver(_showTransferErrorReceiver)
            ReceiverManager.unregisterReceiver(_viewMediaItemReceiver)
            ReceiverManager.unregisterReceiver(_showReceivingHUDReceiver)
            ReceiverManager.unregisterReceiver(_openFilesConfigReceiver)
            ReceiverManager.unregisterReceiver(_switchViewModeReceiver)
            ReceiverManager.unregisterReceiver(_startDeviceSearchReceiver)
            ReceiverManager.unregisterReceiver(_startUSBSearchReceiver)
            ReceiverManager.unregisterReceiver(_requestExactAlarmPermissionReceiver)
            ReceiverManager.unregisterReceiver(_showQuickstartReceiver)
            ReceiverManager.unregisterReceiver(_zoomInReceiver)
            ReceiverManager.unregisterReceiver(_zoomOutReceiver)
            ReceiverManager.unregisterReceiver(_viewSquareReceiver)
            ReceiverManager.unregisterReceiver(_viewAspectReceiver)
            ReceiverManager.unregisterReceiver(_removeMarkedForDeletion)
            ReceiverManager.unregisterReceiver(_receiveCalledReceiver)
            ReceiverManager.unregisterReceiver(_quicktransferCalledReceiver)
            ReceiverManager.unregisterReceiver(_viewerItemChangedReceiver)
            ReceiverManager.unregisterReceiver(_restrictionsReceiver)
            ReceiverManager.unregisterReceiver(_receiveErrorsReceiver)
            ReceiverManager.unregisterReceiver(_openContextMenuReceiver)
            ReceiverManager.unregisterReceiver(_toggleViewOptionsReceiver)
            ReceiverManager.unregisterReceiver(_setViewFilterReceiver)
            ReceiverManager.unregisterReceiver(_setViewOrderReceiver)
            ReceiverManager.unregisterReceiver(_contentRefreshReceiver)
            ReceiverManager.unregisterReceiver(_contentChangedReceiver)
            ReceiverManager.unregisterReceiver(_sendUnconfiguredServiceReceiver)
            ReceiverManager.unregisterReceiver(_startWebServiceTransferReceiver)
            ReceiverManager.unregisterReceiver(_connectionEstablishedReceiver)
            ReceiverManager.unregisterReceiver(_receiveUnconfiguredServiceReceiver)
            ReceiverManager.unregisterReceiver(_crossSendUnconfiguredServiceReceiver)
            ReceiverManager.unregisterReceiver(_remoteBrowserBroadcast)
            ReceiverManager.unregisterReceiver(_openWebBroadcast)
            ReceiverManager.unregisterReceiver(_albumStatusBroadcast)
            ReceiverManager.unregisterReceiver(_moveSelectedReceiver)
            ReceiverManager.unregisterReceiver(_copySelectedReceiver)
            ReceiverManager.unregisterReceiver(_redrawReceiver)
            ReceiverManager.unregisterReceiver(_startWebServiceSendReceiver)
            ReceiverManager.unregisterReceiver(_transferQualityChoiceReceiver)
            ReceiverManager.unregisterReceiver(_startAutotransferReceiver)
            ReceiverManager.unregisterReceiver(_grantWritePermissions)
        } catch (iae: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(iae, ": "))
        } catch (ne: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(ne, ": "))
        }
    }
}
