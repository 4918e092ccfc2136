/*
 * Supplies ScribeJava with the Amazon login endpoints for an OAuth 2.0 authorization-code flow.
 * One lazily created instance is handed out through a holder class. The authorization URL is built
 * from the OAuth configuration, and the access token is requested by POST from the token endpoint.
 */
package com.elsavo.photosync.services.clouddrive;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuthConfig;
import com.github.scribejava.core.model.ParameterList;
import com.github.scribejava.core.model.Verb;

import java.util.Map;

public class CloudDriveApi extends DefaultApi20 {

    protected CloudDriveApi() {
    }

    /**
     * The JVM initializes this holder on the first call to instance() and runs that initialization
     * once, so every caller gets the same object.
     */
    private static class InstanceHolder {

        private static final CloudDriveApi INSTANCE = new CloudDriveApi();
    }

    public static CloudDriveApi instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public Verb getAccessTokenVerb() {
        return Verb.POST;
    }

    private static final String AUTHORIZE_URL = "https://www.amazon.com/ap/oa?client_id=%s&redirect_uri=%s&response_type=code";
    private static final String SCOPED_AUTHORIZE_URL = AUTHORIZE_URL + "&scope=%s";

    @Override
    protected String getAuthorizationBaseUrl() {
        // getAuthorizationUrl is overridden to build the whole URL itself, so this base URL has no
        // use, and calling it throws.
        throw new UnsupportedOperationException("use getAuthorizationUrl instead");
    }

    @Override
    public String getAuthorizationUrl(OAuthConfig config, Map<String, String> additionalParams) {
        // Caller-supplied parameters come first, then client_id and response_type=code;
        // redirect_uri and scope are added only when the configuration has them, so a config
        // without a scope yields just client_id, redirect_uri and response_type after any extras.
        ParameterList params = new ParameterList(additionalParams);
        params.add("client_id", config.getApiKey());
        final String callback = config.getCallback();
        if (callback != null) {
            params.add("redirect_uri", callback);
        }
        params.add("response_type", "code");
        final String scope = config.getScope();
        if (scope != null) {
            params.add("scope", scope);
        }

        return params.appendTo("https://www.amazon.com/ap/oa");
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.amazon.com/auth/o2/token";
    }
}
