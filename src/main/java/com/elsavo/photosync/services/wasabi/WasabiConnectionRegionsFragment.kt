/*
 * Shows a selectable list of Wasabi regions fetched as JSON over HTTP and hands the chosen region
 * back to the calling settings screen. onCreate seeds the list with a local unknown entry and
 * shows progress, then loadRegionUpdate fetches on networkScope and reports through an
 * IRegionUpdateListener, whose success path rebuilds wasabiRegions on the UI thread. addEntries
 * turns each pair into a CustomSelectablePreference and keeps selectedRegionValue and
 * selectedRegionName in step with clicks. On close, onFragmentClose returns both values in a
 * Bundle under region and region-name.
 */
package com.elsavo.photosync.services.wasabi

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference

import java.io.IOException

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException

class WasabiConnectionRegionsFragment: ServiceSettingsFragment(), FragmentCloseListener {
    /**
     * Pairs of region value to display name; the unknown entry is always placed first, both in
     * onCreate and after a successful load.
     */
    private var wasabiRegions: ArrayList<Pair<String, String>> = ArrayList()
    /**
     * Empty and unknown both mean no region chosen; addEntries highlights the unknown row for
     * either.
     */
    var selectedRegionValue = ""
    var selectedRegionName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        arguments?.let {
            // These keys match the ones written in onFragmentClose, so reopening the screen with
            // those arguments restores the previous choice.
            selectedRegionValue = this.arguments?.getString("region", "")?:""
            selectedRegionName = this.arguments?.getString("region-name", "")?:""
        }
        // The screen is built while wasabiRegions is still empty, so this first pass adds no rows.
        preferenceScreen = createPreferenceHierarchy()
        val unknownRegionName = resources.getString(R.string.s3_region_unkown)
        wasabiRegions.add(Pair<String, String>("unknown", unknownRegionName))
        showProgress(resources.getString(R.string.loading))
        loadRegionUpdate(object: IRegionUpdateListener {
            override fun onRegionUpdateSuccess(regions: ArrayList<Pair<String, String>>) {
                super.onRegionUpdateSuccess(regions)
                activity?.runOnUiThread {
                    // The response can arrive after the fragment is detached, and resources and
                    // the screen must not be touched then, so the update is skipped.
                    if (!isAdded) return@runOnUiThread
                    wasabiRegions.clear()
                    // the first server entry is dropped; the local "unknown" entry takes its place
                    if (regions.isNotEmpty()) regions.removeAt(0)
                    // Example: server entries [A, B, C] become [unknown, B, C].
                    wasabiRegions.add(Pair<String, String>("unknown", unknownRegionName))
                    wasabiRegions.addAll(regions)
                    hideProgressAndUpdate()
                }
            }

            override fun onRegionUpdateFailure() {
                super.onRegionUpdateFailure()
                // The list keeps only the unknown entry seeded in onCreate.
                hideProgressAndUpdate()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers this fragment as the activity's close listener; onFragmentClose removes the
        // registration again.
        activity?.let {
            (activity as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    /**
     * Unregisters first, then returns the selection under the same keys that onCreate reads; it
     * always returns true.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let {
            (activity as SettingsActivity).setFragmentCloseListener(null)
        }
        val arguments = Bundle()
        arguments.putString("region", selectedRegionValue)
        arguments.putString("region-name", selectedRegionName)
        returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(arguments)
        return true
    }

    private fun loadRegionUpdate(updateListener: IRegionUpdateListener) {
        networkScope.launch {
            val url = "https://updates.vendor.example/serviceupdates/wasabi.php"
            val request = Request.Builder().url(url).build()
            val client = OkHttpClient()
            // enqueue runs the call on OkHttp's own threads, so both callbacks below arrive off
            // the main thread.
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    updateListener.onRegionUpdateFailure()
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body
                    if (body != null) {
                        val bodyString = body.string()
                        val wasabiTargetObj: JSONArray
                        // Malformed JSON degrades to an empty array, so the listener still gets
                        // success with no regions.
                        wasabiTargetObj = try {
                            JSONArray(bodyString)
                        } catch (e: JSONException) {
                            JSONArray()
                        }
                        val wasabiTargets = ArrayList<Pair<String, String>>()
                        for (i in 0 until wasabiTargetObj.length()) {
                            // Only the first key of each object counts; for example,
                            // {"us-west-1":"Oregon"} yields the pair (us-west-1, Oregon).
                            val key = wasabiTargetObj.getJSONObject(i).keys().next()
                            wasabiTargets.add(Pair(key, wasabiTargetObj.getJSONObject(i).getString(key)))
                        }
                        updateListener.onRegionUpdateSuccess(wasabiTargets)
                    } else {
                        // A response without a body counts as success with an empty list, not as
                        // failure.
                        updateListener.onRegionUpdateSuccess(ArrayList())
                    }
                }
            })
        }
    }

    /**
     * Builds the screen once and caches it in root; later calls return the cached screen without
     * adding entries again.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (this.root == null) {
            this.root = preferenceManager.createPreferenceScreen(requireActivity())
            this.root?.let { this.addEntries(it) }
        }
        return this.root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // No rows are built while the fragment has no activity.
        val context = activity ?: return
        // Clearing first lets this run again after wasabiRegions changes without duplicating rows.
        screen.removeAll()

        for (wasabiRegion in wasabiRegions) {
            val wasabiPrefs = CustomSelectablePreference(context)
            wasabiPrefs.title = wasabiRegion.second

            // An empty or unknown selection marks the unknown row; any other value marks only the
            // row whose first matches. Example: "" highlights unknown, and "us-east-1" highlights
            // just that row.
            if ((selectedRegionValue == "" || selectedRegionValue == "unknown") && wasabiRegion.first == "unknown"
                || selectedRegionValue == wasabiRegion.first) {
                wasabiPrefs.showSelection()
            }

            wasabiPrefs.onClickListener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears the mark on every row so only the clicked one stays selected; the
                    // selection strings change only after this.
                    for (i in 0 until screen.preferenceCount) {
                        removePreferenceSelection(screen.getPreference(i))
                    }

                    wasabiPrefs.showSelection()
                    selectedRegionValue = wasabiRegion.first
                    selectedRegionName = wasabiRegion.second
                }
            }
            screen.addPreference(wasabiPrefs)
        }
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.wasabi_regions), true, false, true)
    }
}
