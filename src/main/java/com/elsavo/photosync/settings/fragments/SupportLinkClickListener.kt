/*
 * Opens the support web page in a Custom Tab on a click, using the activity given at construction.
 */
package com.elsavo.photosync.settings.fragments

import android.net.Uri
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity

class SupportLinkClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View) {
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        // The activity must be non-null at click time, or the !! throws.
        customTabsIntent.launchUrl(attachedActivity!!, Uri.parse("https://www.photosync-app.com/photosync/en/support.html"))
    }

}
