/*
 * Opens the authorization URL in a Custom Tab and closes this activity when the user comes back to
 * it. onCreate opens the tab only on a fresh start with a URL and sets firstLaunch. The first
 * onResume clears that flag, and the next resume finishes the activity.
 */
package com.elsavo.photosync.activities

import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.elsavo.photosync.PhotoSyncApp

open class OAuthLoginActivity2 : PhotoSyncAppCompatActivity() {

    companion object {
        val TAG : String = OAuthLoginActivity2::class.java.simpleName
        public val PARAM_AUTHORIZATION_URL = "AUTH_URL"
        public val RESULT_PARAM_CODE = "RESULT_CODE"
        public val RESULT_PARAM_LOCATIONID = "RESULT_LOCATIONID"
        public val RESULT_PARAM_HOSTNAME = "RESULT_HOSTNAME"
        public val RESULT_PARAM_OAUTH_VERIFYER = "RESULT_VERIFYER"
    }

    /**
     * Not saved in the instance state, so after recreation it starts false and the next resume
     * finishes the activity.
     */
    var firstLaunch: Boolean = false

    @Suppress( "DEPRECATION" )
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(PhotoSyncApp.getThemeStyle(22))
        super.onCreate(savedInstanceState)

        // The savedInstanceState check stops recreation from opening a second tab; with no URL
        // extra nothing opens, and the first resume finishes at once.
        if( savedInstanceState == null ) this.intent.getStringExtra(PARAM_AUTHORIZATION_URL)?.let {
            firstLaunch = true
            openWebAuthentication(it)
        }

    }


    fun openWebAuthentication(authorizationUrl: String) {
        val builder = CustomTabsIntent.Builder()
        // Only THEME_DARK gets the dark tab scheme; every other theme value gets light.
        if( PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK )
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
        else
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT);
        val customTabsIntent = builder.build()
        // The tab opens above this activity, which stays underneath until the user returns.
        customTabsIntent.launchUrl(this, Uri.parse(authorizationUrl))
        
    }

    override fun onResume() {
        super.onResume()

        //The first resume directly follows onCreate, so it is skipped.
        if( firstLaunch ) {
            firstLaunch = false
            return
        }
        //Any later resume means the user came back from the custom tab, so close this activity
        this.finish()
        
    }

}
