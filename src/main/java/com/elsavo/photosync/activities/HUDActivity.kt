/*
 * Base activity for stacked HUD screens. onCreate registers the activity with HUDHelper, installs
 * an always-enabled back callback that calls the overridable backPressed, and registers a result
 * launcher whose results go to the app's send provider. finish pops this HUD and makes the HUD
 * then on top visible again from the UI scope.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.photosync.HUDHelper
import com.elsavo.photosync.PhotoSyncApp
import kotlinx.coroutines.launch

open class HUDActivity : PhotoSyncAppCompatActivity() {

    /**
     * The callback is enabled from construction, so system back reaches only backPressed, which
     * does nothing unless a subclass overrides it.
     */
    val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPressed()
        }
    }

    lateinit var sendproviderAlertDialogResultContract: ActivityResultLauncher<Intent>

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        HUDHelper.pushHUD(this)
        onBackPressedDispatcher.addCallback(onBackPressedCallback)
        // The launcher is registered in onCreate because activity result registration must happen
        // before the activity is started.
        sendproviderAlertDialogResultContract =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                PhotoSyncApp.sendProvider?.alertDialogResult(result)
            }
    }

    override fun finish() {
        super.finish()
        HUDHelper.popHUD(this)
        HUDHelper.getTopHUD()?.let { callingHUD ->
            uiScope.launch {
                callingHUD.setVisible(true)
            }
        }
    }

    open fun backPressed() {

    }

}
