package com.elsavo.photosync.services.pcloud

import com.github.scribejava.core.builder.api.DefaultApi20
import com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor
import com.github.scribejava.core.extractors.TokenExtractor
import com.github.scribejava.core.model.OAuth2AccessToken

/**
 * scribejava API of pCloud's OAuth 2.0 endpoints. The token is fetched from the API host that the
 * authorization redirect names (apiurl), since pCloud keeps US and EU accounts apart.
 */
class PCloudApi private constructor() : DefaultApi20() {

    var apiurl: String = "api.pcloud.com"

    override fun getAccessTokenEndpoint(): String = "https://$apiurl/oauth2_token"

    override fun getAuthorizationBaseUrl(): String = "https://my.pcloud.com/oauth2/authorize"

    override fun getAccessTokenExtractor(): TokenExtractor<OAuth2AccessToken> = OAuth2AccessTokenJsonExtractor.instance()

    companion object {
        private val INSTANCE by lazy { PCloudApi() }

        @JvmStatic
        fun instance(): PCloudApi = INSTANCE
    }
}
