/*
 * Shows three selectable entries (background, shadow, stroke) on a preference screen built in
 * code, each toggling one bit of an integer mask of camera date effects that starts from
 * PhotoSyncPrefs. Clicks change only the in-memory mask; when the hosting SettingsActivity reports
 * that the fragment is closing, the mask goes back in a Bundle to the return listener. The screen
 * is created in onCreate, and its entries are built inside defaultScope while screen changes are
 * launched on uiScope. Resume and back-stack changes refresh the action bar and register the
 * shared-preference listener, which onPause unregisters.
 */
package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlinx.coroutines.launch

class CameraSettingsDateEffectsFragment : ServiceSettingsFragment(), OnSharedPreferenceChangeListener,
    FragmentCloseListener {
    // Bit flags: 1 = background, 2 = shadow, 4 = stroke
    private var valueEffects: Int = PhotoSyncPrefs.getCameraDateEffects()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration must be set before the hierarchy is built, because addEntries adds
        // nothing while serviceConfiguration is null.
        this.serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        this.preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        (activity as SettingsActivity?)?.setFragmentCloseListener(this)
    }

    /**
     * Always returns true. The mask is passed on only if the fragment still has an activity and a
     * return listener is set; for example, with background and stroke selected, the key carries 1
     * + 4 = 5.
     */
    override fun onFragmentClose(): Boolean {
        if (activity != null) {
            val bundle = Bundle()
            bundle.putInt("PREF_KEY_CAMERA_DATE_EFFECTS", valueEffects)

            returnFromPrefFragmentListener?.let {
                it.onReturnFromPreferenceFragment(bundle)
            }
        }
        return true;
    }

    /**
     * The root screen is built once and then reused. If there is no activity yet, root stays null
     * and null is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            activity?.let { activity ->
                root = preferenceManager.createPreferenceScreen(activity)
                root?.let { addEntries(it) }
            }
        }

        return root;
    }

    /**
     * Each entry is built in defaultScope, but removeAll and every addPreference are launched on
     * uiScope. Clearing the screen first keeps earlier entries from piling up when entries are
     * added again.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { configuration ->

                    uiScope.launch {
                        screen.removeAll()
                    }

                    run {
                        val effectBackground = CustomSelectablePreference(activity)
                        effectBackground.key = "effectBackground"
                        effectBackground.title = R.string.effects_background.resourceTranslation()

                        // The starting highlight follows bit 0 of the mask as read when the
                        // fragment was created.
                        if ((valueEffects and 1) == 1)
                            effectBackground.showSelection()

                        effectBackground.setOnClickListener {
                            // Example: a mask of 6 (shadow and stroke) becomes 6 xor 1 = 7, and a
                            // second click returns it to 6. The highlight is then redrawn from the
                            // new bit.
                            valueEffects = toggleBit(valueEffects, 0)

                            if ((valueEffects and 1) == 1)
                                effectBackground.showSelection()
                            else
                                effectBackground.hideSelection()
                        }
                        uiScope.launch {
                            screen.addPreference(effectBackground)
                        }

                        val effectShadow = CustomSelectablePreference(activity)
                        effectShadow.key = "effectShadow"
                        effectShadow.title = R.string.effects_shadow.resourceTranslation()

                        if ((valueEffects and 2) == 2)
                            effectShadow.showSelection()

                        effectShadow.setOnClickListener {
                            // Bit 1 has the value 2, so 7 becomes 5 and the shadow highlight is
                            // hidden.
                            valueEffects = toggleBit(valueEffects, 1)

                            if ((valueEffects and 2) == 2)
                                effectShadow.showSelection()
                            else
                                effectShadow.hideSelection()
                        }
                        uiScope.launch {
                            screen.addPreference(effectShadow)
                        }

                        val effectStroke = CustomSelectablePreference(activity)
                        effectStroke.key = "effectStroke"
                        effectStroke.title = R.string.effects_stroke.resourceTranslation()

                        if ((valueEffects and 4) == 4)
                            effectStroke.showSelection()

                        effectStroke.setOnClickListener {
                            // Bit 2 has the value 4; for example, 1 becomes 5.
                            valueEffects = toggleBit(valueEffects, 2)

                            if ((valueEffects and 4) == 4)
                                effectStroke.showSelection()
                            else
                                effectStroke.hideSelection()
                        }
                        uiScope.launch {
                            screen.addPreference(effectStroke)
                        }
                    }
                }
            }
        }
    }

    /**
     * XOR with a single shifted bit flips only bit n and leaves the others unchanged; for example,
     * num 5 with n 2 gives 5 xor 4 = 1.
     */
    private fun toggleBit(num: Int, n: Int): Int {
        return num xor (1 shl n)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Shared by onResume and backStackChanged, so the action bar title is set each time the screen
     * becomes visible again.
     */
    private fun callOnResume() {
        setActionBar(R.string.effects.resourceTranslation(), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Runs only when this fragment is back on top of the stack, such as after a fragment
        // pushed above it is popped.
        if (onTopOfStack)
            callOnResume()
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // valueEffects is never written to PhotoSyncPrefs in this class, so saving here does not
        // store the clicks; they leave only through onFragmentClose.
        PhotoSyncPrefs.save()
    }

    override fun populateSettings() {
        uiScope.launch {
            if (serviceConfiguration == null)
                return@launch

            if (activity == null)
                return@launch
        }
    }

    companion object {
    }
}
