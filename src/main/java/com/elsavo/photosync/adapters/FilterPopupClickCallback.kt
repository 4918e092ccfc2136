/*
 * Turns a popup menu item id into a view-filter broadcast. Each branch builds an Intent with the
 * same action, stores one integer under "pref_key_view_filter" and sends it through the
 * application context from PhotoSyncApp. No state is kept here, so every click sends exactly one
 * broadcast whose value depends only on the id.
 */
package com.elsavo.photosync.adapters

import android.content.Intent
import android.view.View
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.photosync.PhotoSyncApp

internal class FilterPopupClickCallback() : CustomClickCallbackInterface {
    /**
     * Ids 15001 through 15008 send 1, 2, 4, 8, 16, 32, 64 and 128, each value double the one
     * before, while 15000 sends 0; for example id 15004 sends 8.
     */
    override fun call(view: View, id: Int) {
        when (id) {
            15000 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 0)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15001 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 1)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15002 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 2)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15003 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 4)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15004 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 8)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15005 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 16)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15006 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 32)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15007 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 64)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15008 -> {
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 128)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            else -> {
                // Any id outside 15000 to 15008 lands here and sends 0, the same value as 15000,
                // so an unknown id still produces a broadcast instead of being ignored.
                val i = Intent("com.elsavo.photosync.setviewfilter-broadcast")
                i.putExtra("pref_key_view_filter", 0)
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }
        }
    }
}
