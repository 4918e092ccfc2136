/*
 * Adds a popup menu to an Activity with two entries that export a configuration's client-side
 * encryption settings, either as plain text or as an rclone config. Choosing an entry launches a
 * coroutine on the given scope. The coroutine writes the generated text as UTF-8 into a temporary
 * file named after the configuration identifier, then offers that file through a share chooser
 * using a content URI. The popup does not open on anchor click, and it is shown with offsets
 * derived from the anchor's x position and the screen width.
 */
package com.elsavo.photosync.encryption

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.elsavo.extensions.cleanFilename
import com.elsavo.extensions.clientSideEncryptionrCloneAsrCloneConf
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds a new popup on each call, and nothing is written until an entry is clicked.
 */
fun Activity.openDownloadMenu(forView: View, config: ServiceConfiguration, defaultScope: CoroutineScope) {
    val menu = CustomMenuPopup.Builder(this, forView)
        .triggerOnAnchorClick(false)
    val txtItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.download_as_txt))
    txtItem.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
    // This id has to match the 11150 branch in the click handler, or a click on this entry falls
    // into the empty else branch.
    txtItem.setId(11150)
    val rcloneItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.download_as_rclone))
    rcloneItem.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
    rcloneItem.setId(11151)

    menu.addMenuItem(txtItem)
    menu.addMenuItem(rcloneItem)

    // The 340 here is the same width that the offset calculation subtracts from the screen width.
    menu.setMinWidth(PhotoSyncApp.px(340))
    menu.setHeight(PhotoSyncApp.getIntegerDimen(R.dimen.modify_selection_menu_height))

    menu.setOnClick(object : CustomClickCallbackInterface {
        override fun call(view: View, id: Int) {
            when (id) {
                11150 -> {
                    defaultScope.launch {
                        // The name is the identifier after cleanFilename, with spaces turned into
                        // underscores and the result lowercased. If getTemporaryFile returns null,
                        // the click does nothing.
                        val shareFile =
                            TemporaryDataManager.getTemporaryFile(
                                "",
                                "photosync_${config.configurationIdentifier.cleanFilename(
                                    config
                                ).replace(" ", "_").lowercase()}_crypt",
                                ".txt"
                            )
                        if (shareFile != null) {
                            // If writing fails, the stack trace is printed and the coroutine
                            // returns before the share intent is built, so no chooser appears.
                            try {
                                FileOutputStream(shareFile).use { fileOutputStream ->
                                    fileOutputStream.write(
                                        config.clientSideEncryptionrCloneAsTxt().toByteArray(
                                            Charset.forName("UTF-8")
                                        )
                                    )
                                    fileOutputStream.close()
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                return@launch
                            }
                            val shareIntent = Intent(Intent.ACTION_SEND)

                            // Without this flag the receiving app could not open the content URI
                            // placed in EXTRA_STREAM.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            shareIntent.type = "application/octet-stream"

                            // The URI carries only the file name under the settingsprovider
                            // authority, not the file's path.
                            shareIntent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse("content://com.elsavo.photosync.settingsprovider/" + shareFile.name)
                            )
                            this@openDownloadMenu.startActivity(
                                Intent.createChooser(
                                    shareIntent,
                                    this@openDownloadMenu.resources.getString(R.string.share_using)
                                )
                            )
                        }
                    }
                }

                // Same flow as the text branch, but it writes the rclone config output to a file
                // ending in _rclone.conf.
                11151 -> {
                    defaultScope.launch {
                        val shareFile =
                            TemporaryDataManager.getTemporaryFile(
                                "",
                                "photosync_${config.configurationIdentifier.cleanFilename(
                                    config
                                ).replace(" ", "_").lowercase()}_rclone",
                                ".conf"
                            )
                        if (shareFile != null) {
                            try {
                                FileOutputStream(shareFile).use { fileOutputStream ->
                                    fileOutputStream.write(
                                        config.clientSideEncryptionrCloneAsrCloneConf().toByteArray(
                                            Charset.forName("UTF-8")
                                        )
                                    )
                                    fileOutputStream.close()
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                return@launch
                            }
                            // The MIME type and URI are built the same way as in the text branch,
                            // so both exports reach the chooser in the same form.
                            val shareIntent = Intent(Intent.ACTION_SEND)

                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            shareIntent.type = "application/octet-stream"

                            shareIntent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse("content://com.elsavo.photosync.settingsprovider/" + shareFile.name)
                            )
                            this@openDownloadMenu.startActivity(
                                Intent.createChooser(
                                    shareIntent,
                                    this@openDownloadMenu.resources.getString(R.string.share_using)
                                )
                            )
                        }
                    }
                }

                else -> {
                }
            }
        }
    })
    // The click handler must be set before build, because the built popup is what gets shown.
    val popup = menu.build()
    // Shift the popup so that it ends up horizontally centred on screen
    val xOffset = abs(PhotoSyncApp.px(PhotoSyncApp.screenWidthDP() - 340) / 2 - forView.x.toInt())
    // For example, if px(screenWidthDP() - 340) / 2 is 90 and forView.x is 200, then xOffset is
    // |90 - 200| = 110. Since 200 > 90, the popup is shown at -110, a shift to the left. An anchor
    // at x = 40 gives +50, a shift to the right. The vertical offset is always px(128) upward.
    popup.show(if (forView.x > PhotoSyncApp.px(PhotoSyncApp.screenWidthDP() - 340) / 2) -1 * xOffset else xOffset, -1 * PhotoSyncApp.px(128))
}
