/*
 * Gives scribejava Box's OAuth 2.0 authorization and token endpoints and a JSON token extractor,
 * through one lazily created shared instance.
 */
package com.elsavo.photosync.services.box

import com.github.scribejava.core.builder.api.DefaultApi20
import com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor
import com.github.scribejava.core.extractors.TokenExtractor
import com.github.scribejava.core.model.OAuth2AccessToken

/**
 * scribejava API of Box's OAuth 2.0 endpoints.
 */
class BoxApi private constructor() : DefaultApi20() {

    override fun getAccessTokenEndpoint(): String = "https://api.box.com/oauth2/token"

    override fun getAuthorizationBaseUrl(): String = "https://app.box.com/api/oauth2/authorize"

    override fun getAccessTokenExtractor(): TokenExtractor<OAuth2AccessToken> = OAuth2AccessTokenJsonExtractor.instance()

    companion object {
        // Built on the first call to instance() and shared after that. The private constructor
        // allows no other instance.
        private val INSTANCE by lazy { BoxApi() }

        @JvmStatic
        fun instance(): BoxApi = INSTANCE
    }
}
