/*
 * On each click, sends the URL given at construction as the "url" extra of an app-wide broadcast,
 * and opens nothing itself.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.view.View

import com.elsavo.photosync.PhotoSyncApp

class SetupCameraOnClick(private val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent("com.elsavo.photosync.openweb-broadcast")
        intent.putExtra("url", url)
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }
}
