/*
 * Turns a popup item click into a broadcast that tells any registered listeners which remote view
 * filter to apply. The caller passes the clicked item's id. Ids 15000 through 15008 map to filter
 * values 0 through 8. Each branch builds an Intent with the same action, stores the value under
 * the remote_view_filter extra and sends it through PhotoSyncApp.appContext. No state is kept
 * between calls, so each click is handled on its own, and every receiver registered for that
 * action gets the value.
 */
package com.elsavo.photosync.adapters

import android.content.Intent
import android.view.View
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.photosync.PhotoSyncApp

// Broadcasts the remote view filter picked in the popup; unknown ids fall back to filter 0.
class FilterPopupCallback : CustomClickCallbackInterface {

    /**
     * For each handled id the value sent is the id minus 15000, so 15004 sends 4. The mapping
     * lives only in these branches, so a new filter needs its own branch with the next id and
     * value.
     */
    override fun call(view: View, id: Int) {
        when (id) {
            15000 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra("remote_view_filter", 0)
                // sendBroadcast returns at once and receivers get the value asynchronously, so the
                // filter has not yet been applied when call returns.
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15001 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra("remote_view_filter", 1)
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15002 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    2
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15003 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    3
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15004 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    4
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15005 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    5
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15006 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    6
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15007 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    7
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            15008 -> run {
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra(
                    "remote_view_filter",
                    8
                )
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
            else -> {
                // An id outside 15000 to 15008 sends exactly the same broadcast as 15000, so
                // receivers cannot tell this fallback from an explicit choice of filter 0.
                val newFilterIntent = Intent("com.elsavo.photosync.setremoteviewfilter-broadcast")
                newFilterIntent.putExtra("remote_view_filter", 0)
                PhotoSyncApp.appContext.sendBroadcast(newFilterIntent)
            }
        }
    }
}
