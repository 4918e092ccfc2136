/*
 * Shows a remote terms-and-conditions page in a WebView on a settings screen. It follows the same
 * flow as the privacy-policy fragment: inflate the shared WebView layout, apply the themed
 * background, clear cache and history, install a client and load the URL. Unlike that fragment, it
 * injects no stylesheet, so the page keeps its own styling and only the view background follows
 * the theme.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class AboutLegalPrivacyTermsConditionsFragment : CustomLayoutSettingsFragment() {

    companion object {
        val TAG = AboutLegalPrivacyTermsConditionsFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preference_custom_webview, container, false)

        view?.apply {
            // The empty listener makes the container clickable, so taps are consumed here rather
            // than passed to views beneath.
            findViewById<ConstraintLayout>(R.id.content_container)?.setOnClickListener {  }

            var webView : WebView? = null
            webView = findViewById<WebView>(R.id.webview)
            webView?.setBackgroundColor(ResourcesCompat.getColor(this@AboutLegalPrivacyTermsConditionsFragment.resources, PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark), null))
            webView?.clearCache(true)
            webView?.clearHistory()

            webView?.apply {
                // JavaScript and DOM storage are enabled only for the page's own scripts; this
                // class runs no script of its own.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // Only the themed background is applied again when each page finishes; the
                        // page's own CSS decides whether that colour shows through.
                        webView?.setBackgroundColor(ResourcesCompat.getColor(this@AboutLegalPrivacyTermsConditionsFragment.resources, PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark), null))

                        super.onPageFinished(view, url)
                    }
                }
            }
            webView?.loadUrl("https://www.photosync-app.com/iOS-terms-conditions")
            webView?.computeScroll()
        }


        return view
    }

    /* Actionbar/toolbar */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.legal_and_privacy), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // The title is refreshed only while this fragment is on top of the back stack, so screens
        // above it keep their titles.
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }
}
