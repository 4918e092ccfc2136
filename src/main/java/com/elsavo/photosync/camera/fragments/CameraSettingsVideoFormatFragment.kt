/*
 * Builds a settings screen for the camera's video codec and resolution as a preference hierarchy
 * created in onCreate, with one category per setting and a selectable entry per option. Each
 * entry's click handler makes its group behave as a single choice. It clears the selection on
 * every entry whose key shares its group prefix, marks itself, and writes the choice to
 * PhotoSyncPrefs. Resolution entries start selected according to the stored preference. On resume
 * the fragment sets the action bar title and registers itself as a shared-preference listener
 * until onPause.
 */
package com.elsavo.photosync.camera.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.camera.activities.PhotoSyncCameraOptions
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class CameraSettingsVideoFormatFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        val TAG: String = "CameraSettingsVideoFormatFragment"
    }


    private var unconfiguredConfiguration: ServiceConfiguration? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
        this.setAllowDividerAfterLastItem(false)
    }


    /**
     * Returns null when no activity is attached, which leaves the fragment without a screen.
     * Otherwise the root gets, in this order, the codec category, its H.264 entry, the resolution
     * category and one entry per supported resolution.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        unconfiguredConfiguration = null
        val context: Context? = activity
        if (context != null) {
            val root = preferenceManager.createPreferenceScreen(context)

            // Codec
            val groupCodec = CustomPreferenceCategory(context)
            groupCodec.setTitle(R.string.video_codec)
            root.addPreference(groupCodec)

            val pH264 = CustomSelectablePreference(context)
            if(Integer.valueOf(PhotoSyncPrefs.getCameraVideoFormat()).equals("H.264")) {
                pH264.showSelection()
            }

            // The CODEC_ prefix ties this entry to the codec group, so the click handler below
            // clears only codec entries and never resolution ones.
            pH264.key = "CODEC_" + "H.264"
            pH264.title = "H.264"
            // Marks H.264 as selected whatever format is stored, so it is always shown as chosen.
            pH264.showSelection()
            pH264.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Scans the whole root because entries of both groups sit directly in it; the
                    // null check skips entries that have no key.
                    for (i in 0 until root.preferenceCount) {
                        var preference = root.getPreference(i)
                        if(preference.key != null && preference.key.startsWith("CODEC")) {
                            removePreferenceSelection(preference)
                        }
                    }

                    pH264.showSelection()
                    // Persists the numeric format value 2 for this choice.
                    PhotoSyncPrefs.setCameraVideoFormat(2)
                }
            })
            root.addPreference(pH264)

            // Resolution
            val group = CustomPreferenceCategory(context)
            group.setTitle(R.string.video_resolution)
            root.addPreference(group)

            val supportedResolutions = PhotoSyncCameraOptions.supportedVideoResolutions
            for (resolution in supportedResolutions) {
                val p = CustomSelectablePreference(context)
                // An entry starts selected only when its shortNotation equals the stored
                // resolution string.
                if(PhotoSyncPrefs.getCameraVideoResolution().equals(resolution.shortNotation)) {
                    p.showSelection()
                }

                // The RESOLUTION_ prefix plus the resolution's string form lets the click handler
                // find every resolution entry and no codec entry.
                p.key = "RESOLUTION_" + resolution
                p.title = resolution.shortNotation
                p.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Clearing the whole group before marking this entry leaves at most one
                        // resolution selected after any click.
                        for (i in 0 until root.preferenceCount) {
                            var preference = root.getPreference(i)
                            if (preference.key != null && preference.key.startsWith("RESOLUTION")) {
                                removePreferenceSelection(preference)
                            }
                        }

                        p.showSelection()
                        PhotoSyncPrefs.setCameraVideoResolution(resolution.shortNotation)
                    }
                })
                root.addPreference(p)
            }

            return root
        }

        return null
    }


    /**
     * Home asks the host to pop or close and returns true; the cast requires the host to be a
     * CustomSettingsActivity.
     */
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                if (activity != null) {
                    (activity as CustomSettingsActivity).popOrClose()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    override fun onResume() {
        super.onResume()

        setActionBar(resourceTranslation(R.string.video_format), true, false)

        val sharedPrefs = preferenceScreen?.sharedPreferences
        // Paired with the unregister in onPause, so the listener is attached only while the
        // fragment is resumed. If preferenceScreen is null because no activity was found, nothing
        // is registered.
        sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    }


    override fun onPause() {
        super.onPause()

        val sharedPrefs = preferenceScreen?.sharedPreferences
        sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
