/*
 * Returns the oauth_verifier from the URI delivered to onNewIntent as RESULT_OK, otherwise
 * RESULT_CANCELED, and finishes either way; startOauthContract in FlickrFolderBrowserFragment
 * reads this result.
 */
package com.elsavo.photosync.services.flickr

import android.content.Intent
import android.os.Bundle
import com.elsavo.photosync.activities.OAuthLoginActivity2

class FlickrLoginActivity : OAuthLoginActivity2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val data = intent.data
        if (data != null) {
            val token = data.getQueryParameter("oauth_verifier")
            if (token != null) {
                val result = Intent()
                result.putExtra(RESULT_PARAM_OAUTH_VERIFYER, token)
                setResult(RESULT_OK, result)
                finish()
                return
            }
        }
        // An intent without data or without the verifier parameter cancels the login.
        setResult(RESULT_CANCELED, null)
        finish()
    }
}
