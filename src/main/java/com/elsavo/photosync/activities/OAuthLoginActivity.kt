/*
 * Runs an OAuth sign-in inside an embedded WebView shown in a dialog-sized window, and hands the
 * callback data back to the caller as the activity result. onCreate reads the authorization URL
 * and callback prefix from the intent, wipes cookies, cache and history, then loads the page.
 * onAttachedToWindow later resizes the attached window. The WebViewClient checks each navigation
 * against finishCondition; the first URL that starts with it ends the flow with its verifier and
 * full URL as RESULT_OK.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

open class OAuthLoginActivity : PhotoSyncActivity() {

    companion object {
        val TAG = OAuthLoginActivity::class.java.simpleName
        const val ACTIVITY_RESULT = 876
        const val OAUTH_VERIFYER = "oauth_verifier"
        const val OAUTH_FINISH_URL = "finish_url"
        /**
         * Intent extra key for the callback URL prefix; its value becomes finishCondition.
         */
        const val PARAMETER_CALLBACK_URL = "finish_url_prefix"
        const val PARAMETER_AUTHORIZATION_URL = "authorization_url"
    }

    protected var webview: WebView? = null
    /**
     * URL prefix that ends the login; set in onCreate before the WebViewClient reads it with !!,
     * and never null after onCreate because of the default.
     */
    protected var finishCondition: String? = null
    protected var authorization_url: String? = null

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val window = window
        val windowManager = windowManager
        val params = window.decorView.layoutParams as WindowManager.LayoutParams
        params.gravity = Gravity.CENTER
        if (PhotoSyncApp.isTablet()) {
            // Tablet sizes are computed in dp and capped, e.g. 800 dp wide gives 0.9*800 = 720,
            // capped to 480; 1000 dp high gives 800, capped to 640; the result goes through
            // PhotoSyncApp.px.
            params.width = PhotoSyncApp.px(Math.min(Math.round(0.9f.times(PhotoSyncApp.screenWidthDP())), 480))
            params.height = PhotoSyncApp.px(Math.min(Math.round(0.8f.times(PhotoSyncApp.screenHeightDP())), 640))
        } else {
            // Phone sizes use screenWidth/screenHeight directly with no cap, e.g. 1080 gives 972.
            params.width = Math.round(0.9f.times(PhotoSyncApp.screenWidth()))
            params.height = Math.round(0.8f.times(PhotoSyncApp.screenHeight()))
        }
        // Applies the edited params to the already attached decor view; changing the params object
        // alone does not relayout the window.
        windowManager.updateViewLayout(window.decorView, params)
    }

    @Suppress( "DEPRECATION" )
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the views created afterwards use it.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)

        val intent = intent
        if (intent != null) {
            authorization_url = intent.getStringExtra(PARAMETER_AUTHORIZATION_URL)
            finishCondition = intent.getStringExtra(PARAMETER_CALLBACK_URL)
        }
        // With no intent or no prefix extra, any URL starting with "photosync" ends the flow.
        if (finishCondition == null) {
            finishCondition = "photosync"
        }
        val window = window
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setFinishOnTouchOutside(false)
        setContentView(R.layout.logincontroller)
        val controllerLayout = findViewById<LinearLayout>(R.id.controllerLayout)
        controllerLayout?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(
                R.color.PhotoSyncLightTintColor,
                R.color.TBColorTypeBackgroundViewer
            )
        )
        // Removing all cookies and flushing means the login page opens with no session left from
        // an earlier login.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        webview = findViewById(R.id.webview)
        webview?.clearCache(true)
        webview?.clearHistory()
        webview?.settings?.userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.98 Mobile Safari/537.36"
        webview?.settings?.javaScriptEnabled = true
        webview?.settings?.domStorageEnabled = true


        webview?.webViewClient = object : WebViewClient() {
            override fun onLoadResource(pWebView: WebView?, pUrl: String?) {
                super.onLoadResource(pWebView, pUrl)
            }

            override fun onReceivedError(pWebView: WebView?, pRequest: WebResourceRequest?, pError: WebResourceError?) {
                super.onReceivedError(pWebView, pRequest, pError)
            }

            override fun shouldOverrideUrlLoading(pWebview: WebView?, pRequest: WebResourceRequest?): Boolean {
                val requestUrl: String? = pRequest?.let { pRequest.url.toString() }
                if (requestUrl != null && requestUrl.startsWith(finishCondition!!, false)) {
                    val parsedUrl = Uri.parse(requestUrl)
                    val oauthVerifyer =parsedUrl.getQueryParameter(OAUTH_VERIFYER)
                    val result = Intent()
                    result.putExtra(OAUTH_VERIFYER, oauthVerifyer)
                    result.putExtra(OAUTH_FINISH_URL, requestUrl)
                    setResult(RESULT_OK, result)
                    finish()
                    // Returning true stops the WebView from loading the callback URL itself.
                    return true
                } else {
                    // Any other URL gets the default handling, so it loads in the WebView.
                    return super.shouldOverrideUrlLoading(pWebview, pRequest)
                }
            }
        }
        // With no authorization URL the WebView stays blank until the user leaves.
        if (authorization_url != null) {
            webview?.loadUrl(authorization_url!!, HashMap<String, String>())
        }
    }

}
