/*
 * On click, puts the lowercased, translated service title into a bundle under "title" and has the
 * attached activity, cast to SettingsActivity, push ServiceSettingsConfigurationTitleFragment with
 * that bundle.
 */
package com.elsavo.photosync.services.webdav

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment

class ServiceTitleClickListener(private val fragment: WebDAVSettingsFragment, private val attachedActivity: FragmentActivity?) : View.OnClickListener {
    override fun onClick(v: View) {
        val args = Bundle().apply {
            // The activity serves as the translation context when present; the elvis falls back to
            // the context-free overload whenever that branch yields null, including a null
            // activity.
            putString("title", fragment.service.title.lowercase().let { t -> attachedActivity?.let { t.translationForResourceName(it) } ?: t.translationForResourceName() })
        }

        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
            ServiceSettingsConfigurationTitleFragment::class.java.name,
            args
        )
    }
}
