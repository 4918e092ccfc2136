/*
 * Builds a settings screen in code that lists premium-upgrade promotions, each of which opens the
 * OnBoardingToPremium activity. onCreate calls createPreferenceHierarchy, which makes a fresh
 * PreferenceScreen from the hosting activity, stores it in root and fills it through addEntries.
 * The returned root then becomes the fragment's preferenceScreen. Each entry's click handler
 * builds an Intent whose extras select the onboarding flow: target is "premiumcross" under the
 * first category and "premium" under the second, plus boolean flags such as pro, bundle, nas,
 * autotransfer or no_ads. The fragment also registers itself as a SharedPreferences listener while
 * visible and unregisters on pause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.onboarding.activities.OnBoardingToPremium
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/**
 * Implements the SharedPreferences listener only so it can register itself in onViewCreated and
 * onResume; its change callback has an empty body.
 */
class PromoFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        val TAG: String = "PromoFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigning the screen here, before the view exists, lets the preference framework show
        // these entries when it builds its list. If there is no activity yet, whatever root
        // already holds, possibly null, is assigned instead.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Returns the root field rather than a local, so later addEntries calls work on the same
     * screen instance. When activity is null, no screen is created and root is returned unchanged.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            addEntries()
        }
        return root
    }

    fun addEntries() {
        // Clears existing entries first, so calling addEntries again rebuilds the list instead of
        // appending a second copy. The clear runs even when the early returns below then skip the
        // rebuild, which leaves an empty screen.
        root?.removeAll()
        // ctx is captured by every click listener below, so the intents use the activity present
        // when the list was built, not the one present at click time.
        val ctx = activity ?: return
        val preferenceScreen = root ?: return

        // cpc and cp are reassigned for each new item. Every assignment creates a fresh object,
        // and the object already added stays in the screen.
        var cpc = CustomPreferenceCategory(ctx)
        cpc.title = "Cross-Platform Promotions"
        preferenceScreen.addPreference(cpc)

        var cp = CustomPreference(ctx)
        // Every key in this screen is distinct; the Android group below repeats the upgrade flows
        // under keys that contain "android premium".
        cp.key = "new users"
        cp.setHasChildren(true)
        cp.title = "Premium Onboarding"
        // This entry sends only target "premiumcross" with no source flags, so the onboarding
        // screen receives target=premiumcross and nothing else.
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "pro to premium"
        cp.setHasChildren(true)
        cp.title = "Pro to Premium"
        // Same target as the entry above plus pro=true, e.g. extras {target=premiumcross,
        // pro=true}.
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            intent.putExtra("pro", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "bundle to premium"
        cp.setHasChildren(true)
        cp.title = "Legacy Bundle to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            intent.putExtra("bundle", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "nasauto to premium"
        cp.setHasChildren(true)
        cp.title = "Legacy NAS & Autotransfer to Premium"
        // Combined legacy case: nas and autotransfer are both set true in one intent, unlike the
        // two single-flag entries that follow.
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            intent.putExtra("nas", true)
            intent.putExtra("autotransfer", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "auto to premium"
        cp.setHasChildren(true)
        cp.title = "Legacy Autotransfer to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            intent.putExtra("autotransfer", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "nas to premium"
        cp.setHasChildren(true)
        cp.title = "Legacy NAS to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            intent.putExtra("nas", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "noads to premium"
        cp.setHasChildren(true)
        cp.title = "Legacy No Ads to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premiumcross")
            intent.putExtra("no_ads", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        // Second group: it repeats the first group's flag combinations except the flagless new
        // users entry, with target "premium" instead of "premiumcross". That gives six entries
        // here against seven above.
        cpc = CustomPreferenceCategory(ctx)
        cpc.title = "Android Promotions"
        preferenceScreen.addPreference(cpc)

        cp = CustomPreference(ctx)
        cp.key = "pro to android premium"
        cp.setHasChildren(true)
        cp.title = "Pro to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premium")
            intent.putExtra("pro", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "bundle to android premium"
        cp.setHasChildren(true)
        cp.title = "Legacy Bundle to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premium")
            intent.putExtra("bundle", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "nasauto to android premium"
        cp.setHasChildren(true)
        cp.title = "Legacy NAS & Autotransfer to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premium")
            intent.putExtra("nas", true)
            intent.putExtra("autotransfer", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "auto to android premium"
        cp.setHasChildren(true)
        cp.title = "Legacy Autotransfer to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premium")
            intent.putExtra("autotransfer", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "nas to android premium"
        cp.setHasChildren(true)
        cp.title = "Legacy NAS to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premium")
            intent.putExtra("nas", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)

        cp = CustomPreference(ctx)
        cp.key = "noads to android premium"
        cp.setHasChildren(true) 
        cp.title = "Legacy No Ads to Premium"
        cp.setOnClickListener {
            var intent = Intent(ctx, OnBoardingToPremium::class.java)
            intent.putExtra("target", "premium")
            intent.putExtra("no_ads", true)
            startActivity(intent)
        }
        preferenceScreen.addPreference(cp)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers as soon as the view exists. onResume registers again, and onPause removes the
        // listener so no change callbacks arrive while the fragment is paused.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The action bar title is set on every resume, so it is applied again when the user comes
        // back from an onboarding activity started by one of the entries.
        setActionBar(com.elsavo.photosync.R.string.service_support.resourceTranslation(), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registrations in onViewCreated and onResume; the next onResume restores
        // the listener.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }



    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

}
