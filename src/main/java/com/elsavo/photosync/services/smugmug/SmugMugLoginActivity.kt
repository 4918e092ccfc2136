package com.elsavo.photosync.services.smugmug

import android.content.Intent
import android.os.Bundle
import com.elsavo.photosync.activities.OAuthLoginActivity2

class SmugMugLoginActivity : OAuthLoginActivity2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The OAuth redirect comes back as a new intent. Its oauth_verifier is returned as the verifier,
     * and missing data or a missing verifier cancels the login.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val uri = intent.getData()
        if (uri != null) {
            val oauth_token = uri.getQueryParameter("oauth_verifier");
            if (oauth_token != null) {
                val result = Intent()
                result.putExtra(RESULT_PARAM_OAUTH_VERIFYER, oauth_token)
                setResult(RESULT_OK, result)
                finish()
            }
            else {
                setResult(RESULT_CANCELED, null)
                finish()
            }
        }
        else {
            setResult(RESULT_CANCELED, null)
            finish()
        }
    }
}
