package com.elsavo.photosync.services.pcloud

import android.content.Intent
import android.os.Bundle
import com.elsavo.photosync.activities.OAuthLoginActivity2

class PCloudLoginActivity : OAuthLoginActivity2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The OAuth redirect (photosync://pcloud) comes back as a new intent. Its code, hostname and
     * locationid are returned; if any of them is missing the login is cancelled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val uri = intent.getData()
        val code = uri?.getQueryParameter("code")
        val hostname = uri?.getQueryParameter("hostname")
        val locationId = uri?.getQueryParameter("locationid")
        if (code != null && hostname != null && locationId != null) {
            val result = Intent()
            result.putExtra(RESULT_PARAM_CODE, code)
            result.putExtra(RESULT_PARAM_HOSTNAME, hostname)
            result.putExtra(RESULT_PARAM_LOCATIONID, locationId)
            setResult(RESULT_OK, result)
        } else {
            setResult(RESULT_CANCELED, null)
        }
        finish()
    }
}
