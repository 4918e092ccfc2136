/*
 * Shows a settings screen where the user picks an S3 region from a list downloaded over HTTP. The
 * screen starts with only a local "unknown" entry. When the download finishes, the list is rebuilt
 * on the UI thread. The incoming arguments seed selectedRegionValue and selectedRegionName, and
 * clicks on entries update them. When the hosting SettingsActivity calls onFragmentClose, both
 * values are returned through returnFromPrefFragmentListener.
 */
package com.elsavo.photosync.services.s3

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

class S3ConnectionRegionsFragment : ServiceSettingsFragment(), FragmentCloseListener {

    /**
     * Holds pairs of region value and display name. The "unknown" entry is always kept first, both
     * at start and after a successful download.
     */
    private val s3Regions = ArrayList<Pair<String, String>>()
    /**
     * Both an empty string and "unknown" cause the "unknown" entry to be shown as selected.
     */
    var selectedRegionValue: String = ""
    var selectedRegionName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        arguments?.let {
            selectedRegionValue = it.getString("region", "")
            selectedRegionName = it.getString("region-name", "")
        }
        // The list is still empty here, so addEntries adds nothing. The screen object is created
        // only once.
        preferenceScreen = createPreferenceHierarchy()

        s3Regions.add(Pair("unknown", resources.getString(R.string.s3_region_unkown)))
        showProgress(resources.getString(R.string.loading))
        loadRegionUpdate(object : IRegionUpdateListener {
            override fun onRegionUpdateSuccess(regions: ArrayList<Pair<String, String>>) {
                activity?.runOnUiThread {
                    // The fragment may have been detached while the request was running. Reading
                    // resources on a detached fragment throws, so the update is skipped instead.
                    if (!isAdded) return@runOnUiThread
                    s3Regions.clear()
                    // The first received entry is replaced by the local "unknown" entry
                    regions.removeFirstOrNull()
                    s3Regions.add(Pair("unknown", resources.getString(R.string.s3_region_unkown)))
                    // For example, a download of pairs A, B, C leaves the list as unknown, B, C.
                    s3Regions.addAll(regions)
                    hideProgressAndUpdate()
                }
            }

            override fun onRegionUpdateFailure() {
                hideProgressAndUpdate()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers this fragment so the SettingsActivity can call onFragmentClose. This requires
        // the host to be a SettingsActivity.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(this) }
    }

    override fun onFragmentClose(): Boolean {
        // Unregisters first, so later closes of the activity no longer reach this fragment.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(null)  }
        val result = Bundle()
        result.putString("region", selectedRegionValue)
        result.putString("region-name", selectedRegionName)
        // Sends the current selection even if it is unchanged. If no listener is set, the result
        // is dropped.
        returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(result)
        return true
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.s3_regions.resourceTranslation(), true, false, true)
    }

    private fun loadRegionUpdate(listener: IRegionUpdateListener) {
        networkScope.launch {
            val urlBuilder = Request.Builder()
                .url("https://updates.vendor.example/serviceupdates/s3.php")
            val request = urlBuilder.build()
            val client = OkHttpClient()
            // enqueue runs the call asynchronously, so both callbacks below run off the main
            // thread.
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    listener.onRegionUpdateFailure()
                }
                override fun onResponse(call: Call, response: Response) {
                    // A missing body counts as a success with an empty list. The screen then shows
                    // only "unknown".
                    response.body?.let {
                        val body = it.string()
                        var json: JSONArray
                        try {
                            json = JSONArray(body)
                        } catch (e: JSONException) {
                            json = JSONArray()
                        }
                        val regionList = ArrayList<Pair<String, String>>()
                        val jsonNodes = json.length()
                        for (i in 0 until jsonNodes) {
                            // Each element is read as an object. Its first key is the region
                            // value, and the string under that key is the display name. For
                            // example, {"k":"Name"} gives ("k", "Name").
                            val regionKey = json.getJSONObject(i).keys().next()
                            regionList.add(Pair(regionKey, json.getJSONObject(i).getString(regionKey)))
                        }
                        listener.onRegionUpdateSuccess(regionList)
                    } ?: listener.onRegionUpdateSuccess(ArrayList<Pair<String, String>>())
                }
            })
        }
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            root = preferenceManager.createPreferenceScreen(requireActivity())
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Clears the screen, then adds one selectable preference per region, in list order.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let {
            screen.removeAll()
            for (region in s3Regions) {
                val regionPref = CustomSelectablePreference(it)
                regionPref.title = region.second
                // The second check also highlights the entry whose value matches the saved region.
                if ((selectedRegionValue == "" || selectedRegionValue == "unknown") && region.first == "unknown") {
                    regionPref.showSelection()
                }
                if (selectedRegionValue == region.first) {
                    regionPref.showSelection()
                }
                regionPref.setOnClickListener {
                    // Clears the highlight on every entry before marking the clicked one, so only
                    // one entry appears selected.
                    for (i in 0 until screen.preferenceCount) {
                        val pref = screen.getPreference(i)
                        removePreferenceSelection(pref)
                    }
                    regionPref.showSelection()
                    // The choice is only stored in these fields. It reaches the caller through
                    // onFragmentClose.
                    selectedRegionValue = region.first
                    selectedRegionName = region.second
                }
                screen.addPreference(regionPref)
            }
        }
    }
}
