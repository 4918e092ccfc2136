package com.elsavo.photosync.services.onedrive

import com.github.scribejava.core.builder.api.DefaultApi20
import com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor
import com.github.scribejava.core.extractors.TokenExtractor
import com.github.scribejava.core.model.OAuth2AccessToken

/**
 * scribejava API of the Microsoft identity platform (v2.0 endpoints) for the global cloud. The
 * national clouds only differ in the login host.
 */
open class OneDriveApi protected constructor(private val loginHost: String = "login.microsoftonline.com") : DefaultApi20() {

    override fun getAccessTokenEndpoint(): String = "https://$loginHost/common/oauth2/v2.0/token"

    override fun getAuthorizationBaseUrl(): String = "https://$loginHost/common/oauth2/v2.0/authorize"

    override fun getAccessTokenExtractor(): TokenExtractor<OAuth2AccessToken> = OAuth2AccessTokenJsonExtractor.instance()

    companion object {
        private val INSTANCE by lazy { OneDriveApi() }

        @JvmStatic
        fun instance(): OneDriveApi = INSTANCE
    }
}
