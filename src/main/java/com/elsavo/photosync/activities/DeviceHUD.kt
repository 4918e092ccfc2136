/*
 * Shows a picker of devices for one photo service: discovered devices are listed through
 * DeviceHUDListAdapter, and an HTML help page replaces the list when discovery has found nothing
 * after a second. onCreate looks up the service from the "service" extra and wires the list, the
 * manual-add link, the cancel button and the help WebView. Tapping a row builds a
 * ComputerSendProvider or IOSSendProvider from its ServiceRecord and hands it to the app, then
 * opens folder selection or the send HUD and closes. Manual entries come back from DialogAddIP
 * through onActivityResult and are saved, then added to the adapter. Cancel, finish and both
 * forward screens stop the Bonjour listener.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.DeviceHUDListAdapter
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.computer.ComputerSendProvider
import com.elsavo.photosync.services.ios.IOSSendProvider
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.zeroconf.ServiceRecord

import java.util.Locale

import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger

class DeviceHUD : AppCompatActivity() {
    private var adapter: DeviceHUDListAdapter? = null
    private var service: PhotoSyncService? = null

    private var devices: ListView? = null
    private var cancelButton: Button? = null
    private var addDeviceManually: TextView? = null
    private var hudTitle: TextView? = null
    private var hudTitleRow: LinearLayout? = null

    /**
     * 0 while the ViewSwitcher shows the device list and 1 while it shows the not-found page.
     * setViewVisibility flips it together with showNext or showPrevious so the switcher is never
     * stepped twice in the same direction.
     */
    var activeView: Int = 0
    private var tableView: RelativeLayout? = null
    private var viewSwitcher: ViewSwitcher? = null
    private var description: WebView? = null
    private var buttonPanel: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        setTheme(PhotoSyncApp.getApp().getThemeStyle(3))

        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)   //will hide the status bar
        // Taps outside the window no longer close it, so the screen only closes through cancel, a
        // row pick or the system back action.
        setFinishOnTouchOutside(false)

        setContentView(R.layout.hud_device_scanner)

        hudTitleRow = findViewById<View>(R.id.device_hud_title_row) as LinearLayout
        hudTitle = findViewById<View>(R.id.device_hud_title) as TextView
        devices = findViewById<View>(R.id.devicelist) as ListView
        addDeviceManually = findViewById<View>(R.id.add_device) as TextView
        cancelButton = findViewById<View>(R.id.btn_cancel) as Button
        tableView = findViewById<View>(R.id.tableview) as RelativeLayout
        viewSwitcher = findViewById<View>(R.id.viewswitcher) as ViewSwitcher
        description = findViewById<View>(R.id.error_description) as WebView
        buttonPanel = findViewById<View>(R.id.buttonPanel) as LinearLayout

        // With no extra, the id is 0. The service field stays nullable throughout: a null service
        // makes row taps do nothing and selects the iOS help page and iOS manual-add defaults.
        val serviceId = intent.getLongExtra("service", 0)
        service = AppPreferences.serviceWithId(serviceId)
        Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "service = " + service?.title)
        adapter = DeviceHUDListAdapter(this, service)

        // Runs the first empty-list check before any listeners are attached.
        setViewVisibility()

        addDeviceManually!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                addIPDialog()
            }
        })

        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            addDeviceManually!!.setBackgroundResource(R.drawable.hud_device_scanner_row_selector_dark)
        }
        else {
            addDeviceManually!!.setBackgroundResource(R.drawable.hud_device_scanner_row_selector_light)
        }

        if (devices != null) {
            devices!!.setAdapter(adapter)
        }

        if (devices != null) {
            devices!!.setTextFilterEnabled(true)
        }

        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            if (devices != null) {
                devices!!.setDivider(getResources().getDrawable(R.drawable.hud_device_scanner_list_separator_dark))
            }
        }
        else {
            if (devices != null) {
                devices!!.setDivider(getResources().getDrawable(R.drawable.hud_device_scanner_list_separator_light))
            }
        }

        // The service title is matched case-insensitively. Any title other than "computer" or
        // "ios" falls through, and the HUD stays open. Each branch needs at least one
        // configuration and a non-null selectFolder on the first one.
        devices!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val record = adapter!!.getItem(position) as ServiceRecord
                var config: ServiceConfiguration
                if (service != null) {
                    when (service!!.title.lowercase(Locale.getDefault())) {
                        "computer"  -> {
                            var provider = ComputerSendProvider(record)
                            config = (service as PhotoSyncService).configurations[0] as ServiceConfiguration
                            provider.destinationServiceConfiguration = config
                            // The provider must be stored on the app before the next activity
                            // starts, because neither start method passes it in the intent.
                            PhotoSyncApp.getApp().setSendProvider(provider)

                            if (config.selectFolder!!) {
                                startFolderSelection()
                            }
                            else {
                                startSendHUD()
                            }
                            // The overridden finish calls stopBonjourListener again after the
                            // start method has already called it.
                            finish()
                        }

                        "ios"       -> {
                            var provider = IOSSendProvider(record)
                            config = (service as PhotoSyncService).configurations[0] as ServiceConfiguration
                            provider.destinationServiceConfiguration = config
                            PhotoSyncApp.getApp().setSendProvider(provider)

                            if (config.selectFolder!!) {
                                startFolderSelection()
                            }
                            else {
                                startSendHUD()
                            }
                            finish()
                        }
                    }
                }
            }
        })

        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            if (hudTitleRow != null) {
                hudTitleRow!!.setBackgroundResource(R.drawable.hud_title_dark)
            }
        }
        else {
            if (hudTitleRow != null) {
                hudTitleRow!!.setBackgroundResource(R.drawable.hud_title_light)
            }
        }

        if (description != null) {
            description!!.setBackgroundColor(0x00000000)
        }

        if (description != null) {
            description!!.setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The transparent background is applied again each time a page finishes
                    // loading, not only once before the load.
                    description!!.setBackgroundColor(0x00000000)
                    super.onPageFinished(view, url)
                }
            })
        }

        // Defaults to the iOS page. Only a title equal to "computer" in any case picks the
        // computer page.
        var name = "ios_not_found"

        if (service != null) {
            val title: String = service!!.title
            if (title.lowercase(Locale.getDefault()) == "computer") {
                name = "computer_not_found"
            }
        }

        var template: String? = PhotoSyncApp.getApp().getTemplateWithName(name)
        template = StringUtils.replace(template, "\$css", PhotoSyncApp.getApp().getThemeCSS())
        val webAddress = String.format("http://%1\$s:%2\$d", PhotoSyncApp.getCurrentIpAddress(), PhotoSyncPrefs.getInstance().getWebServerPort())
        template = StringUtils.replace(template, "\$address", webAddress)

        if (description != null) {
            // There is no base URL and no history URL, so the HTML is shown as a standalone
            // document.
            description!!.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null)
        }

        if (description != null) {
            description!!.computeScroll()
        }

        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            buttonPanel!!.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark)
        }
        else {
            buttonPanel!!.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light)
        }

        if (cancelButton != null) {
            cancelButton!!.setText(R.string.cancel)
        }
        if (cancelButton != null) {
            cancelButton!!.setTextColor(PhotoSyncApp.getApp().buttonColorStateList())
        }

        if (cancelButton != null) {
            cancelButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The listener is stopped before finish is posted to the UI thread, and the
                    // finish override stops it once more.
                    PhotoSyncApp.getApp().stopBonjourListener()

                    runOnUiThread(Runnable {
                        finish()
                    })
                }
            })
        }

        // Applies the zoom animation to the opening of this screen.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    fun setViewVisibility() {
        // Synchronized on the activity. Only the immediate check sits inside the try. The delayed
        // block runs a second later, outside both catches, which is why it checks for a null
        // listener itself.
        synchronized(this) {
            try {
                // switch to the "not found" page if no device shows up within a second
                if (PhotoSyncApp.getApp().getBonjourListener()!!.services().size == 0) {
                    // The no-argument Handler posts to the looper of the calling thread. The block
                    // re-checks both the service count and activeView. If several checks are
                    // queued during the same second, only the first one advances the switcher.
                    // After that, activeView is 1 and the rest are skipped.
                    Handler().postDelayed({
                        if (PhotoSyncApp.getApp().getBonjourListener() != null) {
                            if ((PhotoSyncApp.getApp().getBonjourListener()!!.services().size == 0) and (activeView == 0)) {
                                if (viewSwitcher != null) {
                                    viewSwitcher!!.showNext()
                                }
                                activeView = 1
                            }
                        }
                    }, 1000)

                }
                else {
                    // Once services exist, the list page is restored only if the not-found page is
                    // currently shown.
                    if (activeView == 1) {
                        if (viewSwitcher != null) {
                            viewSwitcher!!.showPrevious()
                        }
                        activeView = 0
                    }
                }
            }
            catch (ex: IllegalStateException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Tried to modify listview on non-UI thread.")
            }
            catch (ex: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "NULL pointer exception. Cannot set view visibility for device HUD")
            }
        }
    }

    private fun startFolderSelection() {
        PhotoSyncApp.getApp().stopBonjourListener()
        val intent = Intent(this, FolderSelectionActivity::class.java)

        if (service != null) {
            val method: String = service!!.title
            if (method.lowercase(Locale.getDefault()) == "computer") {
                // Computer targets get method "GET", and every other title gets "PUT". A null
                // service adds no "method" extra at all.
                intent.putExtra("method", "GET")
            }
            else {
                intent.putExtra("method", "PUT")
            }
        }
        startActivity(intent)
    }

    private fun startSendHUD() {
        PhotoSyncApp.getApp().stopBonjourListener()
        val intent = Intent(this, SendHUD::class.java)
        // This "service" extra is the lowercased title as a string, unlike the long id this
        // activity itself reads.
        intent.putExtra("service", (service!!.title).lowercase(Locale.getDefault()))
        startActivity(intent)
    }

    private fun addIPDialog() {
        val i = Intent(this, DialogAddIP::class.java)

        // The defaults are the iOS values. A null service or an unmatched title keeps them, and
        // "computer" switches to port 9000 and the computer help template.
        var port = 8080
        var template = "find_ip_ios"

        when (service?.title?.lowercase(Locale.getDefault())) {
            "computer" -> {
                port = 9000
                template = "find_ip_computer"
            }
            "ios" -> {
                port = 8080
                template = "find_ip_ios"
            }
        }

        i.putExtra("port", port)
        i.putExtra("template", template)

        // The request code 3001 must match the check in onActivityResult.
        startActivityForResult(i, 3001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 3001) {
            // Results are handled only when the dialog returns RESULT_OK. Missing name, service
            // and address strings become empty strings. The port string must be present and
            // numeric, or the !! operator or toInt throws.
            if (resultCode == RESULT_OK) {
                val ipAddress: String? = data!!.getStringExtra("ipaddress")
                val portString: String? = data!!.getStringExtra("port")
                val serviceName: String? = data!!.getStringExtra("service")
                val deviceName: String? = data!!.getStringExtra("devicename")
                var deviceType: String? = data!!.getStringExtra("devicetype")
                if (deviceType == null) {
                    deviceType = ""
                }

                val port = portString!!.toInt()
                val device = ManualDevice(0, deviceName ?: "", serviceName ?: "", deviceType, ipAddress ?: "", port)
                // The device is saved before the adapter sees it, so the entry persists beyond
                // this screen.
                device.save()

                adapter!!.addManualDevice(device)
            }
        }

        // super runs for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    override fun finish() {
        // Stops discovery before the activity closes. Placing overridePendingTransition after
        // super.finish gives the zoom animation to the closing screen as well.
        PhotoSyncApp.getApp().stopBonjourListener()
        super.finish()

        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    companion object {

        /**
         * Logger name for this class, the simple class name "DeviceHUD".
         */
        val TAG = DeviceHUD::class.java.getSimpleName()
    }
}
