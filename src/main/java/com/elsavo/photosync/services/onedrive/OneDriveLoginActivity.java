/*
 * A login screen built on OAuthLoginActivity that watches the WebView's navigation to find out
 * which Microsoft cloud the sign-in belongs to and to catch the redirect that ends the OAuth flow.
 * onCreate reads the launch extras and guesses a starting cloud from the authorization URL. It
 * then installs a WebViewClient whose shouldOverrideUrlLoading either finishes the activity with a
 * result or leaves the load to the base class. The national_cloud field links the two steps: it
 * starts as "global", may be changed in onCreate or by a redirect, and is copied into every result
 * intent.
 */
package com.elsavo.photosync.services.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elsavo.photosync.activities.OAuthLoginActivity;

public class OneDriveLoginActivity extends OAuthLoginActivity{

    /**
     * Extra keys: the national cloud key names the value returned in the result intent, and the
     * three authorize keys are read from the launching intent.
     */
    public final static String PARAMETER_NATIONAL_CLOUD = "national_cloud";
    public final static String PARAMETER_AUTHORIZE_URL_DE = "auth_de";
    public final static String PARAMETER_AUTHORIZE_URL_CN = "auth_cn";
    public final static String PARAMETER_AUTHORIZE_URL_US = "auth_us";

    /**
     * Stays "global" unless the start URL or a redirect matches one of the national login hosts.
     */
    private String national_cloud = "global";
    private String auth_de = "";
    private String auth_cn = "";
    private String auth_us = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        auth_de = intent.getStringExtra(PARAMETER_AUTHORIZE_URL_DE);
        auth_cn = intent.getStringExtra(PARAMETER_AUTHORIZE_URL_CN);
        auth_us = intent.getStringExtra(PARAMETER_AUTHORIZE_URL_US);

        // The prefix checks below pick the cloud, so a start URL on the global host keeps
        // "global".
        String authorization_url = intent.getStringExtra("authorization_url");
        // Try to determine national cloud by predefined login endpoints
        if (authorization_url.startsWith("https://login.microsoftonline.de")) national_cloud = "de";
        else if (authorization_url.startsWith("https://login.chinacloudapi.cn")) national_cloud = "cn";
        else if (authorization_url.startsWith("https://login-us.microsoftonline.com")) national_cloud = "us";

        getWebview().setWebViewClient(new WebViewClient() {

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.v("calling URL", url);
                // Redirects to a national cloud login endpoint end the activity with that cloud as result
                if (url.startsWith("https://login") && !url.startsWith("https://login.microsoftonline.com")) {
                    Uri parsedUri = Uri.parse(url);
                    String _auth_hint = parsedUri.getQueryParameter("login_hint");
                    if (url.startsWith("https://login.microsoftonline.de")) {
                        national_cloud = "de";
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(PARAMETER_NATIONAL_CLOUD, national_cloud);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                        return true;
                    }
                    if (url.startsWith("https://login.chinacloudapi.cn")) {
                        national_cloud = "cn";
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(PARAMETER_NATIONAL_CLOUD, national_cloud);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                        return true;
                    }
                    if (url.startsWith("https://login-us.microsoftonline.com")) {
                        national_cloud = "us";
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(PARAMETER_NATIONAL_CLOUD, national_cloud);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                        return true;
                    }
                }
                // Returning true stops the WebView from loading the redirect target; the full URL
                // is returned so the caller can read any query parameter, and verifier is null
                // when the URL has none.
                if (url.startsWith(getFinishCondition())) {
                    Uri parsedUri = Uri.parse(url);
                    String verifier = parsedUri.getQueryParameter("oauth_verifier");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("oauth_verifier", verifier);
                    resultIntent.putExtra("finish_url", url);
                    resultIntent.putExtra(PARAMETER_NATIONAL_CLOUD, national_cloud);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                    return true;
                }
                // Any other URL is handled by the base class.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }
}
