/*
 * scribejava API definition that points OAuth 2.0 sign-in for Google Photos at Google's
 * authorization and token endpoints, and reads token replies as JSON.
 */
package com.elsavo.photosync.services.googleplus

import com.github.scribejava.core.builder.api.DefaultApi20
import com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor
import com.github.scribejava.core.extractors.TokenExtractor
import com.github.scribejava.core.model.OAuth2AccessToken

/**
 * scribejava API of Google's OAuth 2.0 endpoints, as used for Google Photos.
 */
class GooglePlusApi private constructor() : DefaultApi20() {

    override fun getAccessTokenEndpoint(): String = "https://www.googleapis.com/oauth2/v4/token"

    override fun getAuthorizationBaseUrl(): String = "https://accounts.google.com/o/oauth2/auth"

    override fun getAccessTokenExtractor(): TokenExtractor<OAuth2AccessToken> = OAuth2AccessTokenJsonExtractor.instance()

    companion object {
        // Created on the first call to instance(). Kotlin's default lazy is synchronized, so all
        // threads share one object.
        private val INSTANCE by lazy { GooglePlusApi() }

        // @JvmStatic lets Java code call GooglePlusApi.instance() without going through Companion.
        @JvmStatic
        fun instance(): GooglePlusApi = INSTANCE
    }
}
