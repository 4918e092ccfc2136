package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.builder.api.DefaultApi10a
import com.github.scribejava.core.model.OAuth1RequestToken

/**
 * scribejava API of SmugMug's OAuth 1.0a endpoints. Full access with modify permission is asked
 * for, since the app uploads and deletes.
 */
class SmugMugApi private constructor() : DefaultApi10a() {

    override fun getRequestTokenEndpoint(): String = "$OAUTH_URL/getRequestToken"

    override fun getAccessTokenEndpoint(): String = "$OAUTH_URL/getAccessToken"

    override fun getAuthorizationUrl(requestToken: OAuth1RequestToken): String =
        "$OAUTH_URL/authorize?oauth_token=${requestToken.token}&Access=Full&Permissions=Modify"

    companion object {
        private const val OAUTH_URL = "https://api.smugmug.com/services/oauth/1.0a"
        private val INSTANCE by lazy { SmugMugApi() }

        @JvmStatic
        fun instance(): SmugMugApi = INSTANCE
    }
}
