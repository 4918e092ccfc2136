/*
 * Turns a sort-menu item id into a sort-order broadcast. Each of the six known ids owns a pair of
 * values, an odd one and the even one after it. The handler reads the current order from
 * PhotoSyncPrefs, picks one value of the pair, stores it under "pref_key_sort_order_value" and
 * sends it through the application context. This class only reads the stored order and never
 * writes it.
 */
package com.elsavo.photosync.adapters

import android.content.Intent
import android.view.View
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs

internal class SortOrderPopupClickCallback() : CustomClickCallbackInterface {
    // Choosing the sort key that is already active switches to its other direction.
    override fun call(view: View, id: Int) {
        // The odd value of a pair is the default. It is sent whenever the current order is
        // anything other than that odd value, including an order that belongs to another id or the
        // pair's own even value. For example, with a stored order of 4, id 15100 sends 3, and once
        // the stored order has become 3 the same id sends 4.
        when (id) {
            15100 -> {
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                if (PhotoSyncPrefs.getSortOrder() == 3) {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        4
                    )
                } else {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        3
                    )
                }
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            // The pairs do not follow id order: 15100 uses 3 and 4, 15101 uses 5 and 6, 15102 uses
            // 1 and 2, 15103 uses 9 and 10, 15104 uses 7 and 8, and 15105 uses 11 and 12.
            15101 -> {
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                if (PhotoSyncPrefs.getSortOrder() == 5) {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        6
                    )
                } else {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        5
                    )
                }
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15102 -> {
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                if (PhotoSyncPrefs.getSortOrder() == 1) {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        2
                    )
                } else {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        1
                    )
                }
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15103 -> {
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                if (PhotoSyncPrefs.getSortOrder() == 9) {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        10
                    )
                } else {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        9
                    )
                }
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15104 -> {
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                if (PhotoSyncPrefs.getSortOrder() == 7) {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        8
                    )
                } else {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        7
                    )
                }
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            15105 -> {
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                if (PhotoSyncPrefs.getSortOrder() == 11) {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        12
                    )
                } else {
                    i.putExtra(
                        "pref_key_sort_order_value",
                        11
                    )
                }
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }

            else -> {
                // Unknown ids send 4 without reading the current order, so they never toggle, and
                // repeated clicks keep sending the same value.
                val i = Intent("com.elsavo.photosync.setvieworder-broadcast")
                i.putExtra(
                    "pref_key_sort_order_value",
                    4
                )
                PhotoSyncApp.getAppContext().sendBroadcast(i)
            }
        }
    }
}
