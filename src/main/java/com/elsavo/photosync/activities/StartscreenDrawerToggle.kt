/*
 * Ties the drawer layout and toolbar to the activity as an action bar toggle. On each opening it
 * asks the album sidebar fragment, if there is one, to update its selection.
 */
package com.elsavo.photosync.activities

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.elsavo.photosync.R

class StartscreenDrawerToggle(private val activity: PhotoSyncMainActivity, drawerLayout: DrawerLayout, toolbar: Toolbar) : ActionBarDrawerToggle(
    activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close
) {
    override fun onDrawerStateChanged(newState: Int) {
        super.onDrawerStateChanged(newState)
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        try {
            // Posting to the main looper runs setSelection after the open callback returns, and
            // the catch covers only the posting, not the block that runs later.
            Handler(Looper.getMainLooper()).post {
                activity.get_albumSidebarFragment()?.setSelection()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
