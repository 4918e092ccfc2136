/*
 * Shows a remote licenses page in a WebView and restyles it to match the app theme. onCreateView
 * inflates a WebView layout, sets the theme background, clears cache and history, enables
 * JavaScript and DOM storage, installs a WebViewClient and starts the load. When each page
 * finishes, the client re-applies the background and injects a stylesheet chosen by theme. The CSS
 * text is Base64-encoded and passed in a javascript: URL, which decodes it with window.atob and
 * appends it as a style element in the page head. The action bar title is set on resume, and again
 * when a back stack change leaves this fragment on top.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.util.Base64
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

/**
 * Its content is an inflated layout holding a WebView, not a PreferenceScreen, so unlike the menu
 * fragments it builds no preference hierarchy and has no addEntries.
 */
class AboutLegalPrivacyLicensesFragment : CustomLayoutSettingsFragment() {
    /**
     * Only forwards to super; all view setup happens in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Everything is configured inside apply on the inflated root, so findViewById searches that
     * layout. this@AboutLegalPrivacyLicensesFragment is needed to reach the fragment's resources
     * rather than the view's context.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.preference_custom_webview, container, false)?.apply {
        // Even an empty listener marks the container clickable, so taps landing on it are consumed
        // here instead of reaching views beneath it.
        findViewById<ConstraintLayout>(R.id.content_container)?.setOnClickListener {
        }
        val webview: WebView? = findViewById(R.id.webview)
        // getResourceForTheme chooses between the light and dark background colour resources.
        // Setting the colour before any page loads keeps the blank WebView in the theme colour
        // instead of its default.
        webview?.setBackgroundColor(ResourcesCompat.getColor(this@AboutLegalPrivacyLicensesFragment.resources, PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark), null))

        // Passing true also clears disk cache files. Together with clearHistory, each opening
        // fetches the page afresh and starts with no back history.
        webview?.clearCache(true)
        webview?.clearHistory()

        // JavaScript must be on for the javascript: URL in onPageFinished to run at all; DOM
        // storage is enabled alongside it.
        webview?.settings?.javaScriptEnabled = true
        webview?.settings?.domStorageEnabled = true
        webview?.webViewClient = object : WebViewClient() {
            // Called for every page that finishes loading in this WebView, including pages reached
            // through links. Each of them gets the background and the stylesheet applied again.
            override fun onPageFinished(view: WebView, url: String) {
                webview?.setBackgroundColor(ResourcesCompat.getColor(this@AboutLegalPrivacyLicensesFragment.resources, PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark), null))

                // Only THEME_DARK selects the dark stylesheet; any other themeValue falls through
                // to the light one. The two sheets differ in text and heading colours and in
                // body.legal side margins (18px dark, 36px light). The dark sheet also styles
                // links together with body and gives .highlight a text shadow.
                val css = (if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                    "body, a {\n" +
                            "\tmargin: 0;\n" +
                            "\tpadding: 0 5px;\n" +
                            "\tbackground-color: transparent;\n" +
                            "\tfont-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "\tfont-size: 14px;\n" +
                            "\tcolor: #c8c8c3;\n" +
                            "}\n" +
                            "\n" +
                            "body.legal {\n" +
                            "    margin-left: 18px;\n" +
                            "    margin-right: 18px;\n" +
                            "    padding: 0 5px;\n" +
                            "    background-color: transparent;\n" +
                            "    font-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "    font-size: 14px;\n" +
                            "    color: #acabab;\n" +
                            "}\n" +
                            "\n" +
                            "\n" +
                            "div.instructions\n" +
                            "{\n" +
                            "    margin-left: 25px;\n" +
                            "    position: relative;\n" +
                            "    margin-right: 25px;\n" +
                            "\n" +
                            "}\n" +
                            "\n" +
                            "\n" +
                            "h1 {\n" +
                            "\tfont-size: 16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #c8c8c3;\n" +
                            "}\n" +
                            "\n" +
                            "h2 {\n" +
                            "\tfont-size: 14px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #c8c8c3;\n" +
                            "}\n" +
                            "\n" +
                            "h3 {\n" +
                            "\tfont-size: 12px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #c8c8c3;\n" +
                            "}\n" +
                            "\n" +
                            "dt {\n" +
                            "  padding: 0 5px;\n" +
                            "\tfont-size:16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "}\n" +
                            "\n" +
                            "\n" +
                            "ol\n" +
                            "{\n" +
                            "    margin-left:0px;\n" +
                            "    padding-left:18px;\n" +
                            "}\n" +
                            "\n" +
                            "ol.hud, ul.hud{\n" +
                            "    margin-left: 9px;\n" +
                            "    padding-left: 13px;\n" +
                            "    padding-right: 2px;\n" +
                            "    margin-right: 2px;\n" +
                            "}\n" +
                            "\n" +
                            "span.hud\n" +
                            "{\n" +
                            "    margin-top:0px;\n" +
                            "\tfont-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "\tfont-size: 14px;\n" +
                            "\tcolor: #c8c8c3;\n" +
                            "\n" +
                            "}\n" +
                            "\n" +
                            "p.hud\n" +
                            "{\n" +
                            "    margin-right:7px;\n" +
                            "    margin-left:7px;\n" +
                            "}\n" +
                            "\n" +
                            ".highlight\n" +
                            "{\n" +
                            "\tcolor: #f2f3f1;\n" +
                            "\ttext-shadow: 0px -1.5px #1d1b1b;\n" +
                            "\n" +
                            "}\n"
                } else {
                    "body {\n" +
                            "\tmargin: 0;\n" +
                            "\tpadding: 0 5px;\n" +
                            "\tbackground-color: transparent;\n" +
                            "\tfont-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "\tfont-size: 14px;\n" +
                            "\tcolor: #000000;\n" +
                            "}\n" +
                            "\n" +
                            "body.legal {\n" +
                            "    margin-left: 36px;\n" +
                            "    margin-right: 36px;\n" +
                            "    padding: 0 5px;\n" +
                            "    background-color: transparent;\n" +
                            "    font-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "    font-size: 14px;\n" +
                            "    color: #333333;\n" +
                            "}\n" +
                            "\n" +
                            "\n" +
                            "div.instructions\n" +
                            "{\n" +
                            "    margin-left: 25px;\n" +
                            "    position: relative;\n" +
                            "    margin-right: 25px;\n" +
                            "\n" +
                            "}\n" +
                            "\n" +
                            "\n" +
                            "h1 {\n" +
                            "\tfont-size: 16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #0d0d0d;\n" +
                            "}\n" +
                            "\n" +
                            "h2 {\n" +
                            "\tfont-size: 14px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #0d0d0d;\n" +
                            "}\n" +
                            "\n" +
                            "h3 {\n" +
                            "\tfont-size: 12px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #0d0d0d;\n" +
                            "}\n" +
                            "\n" +
                            "dt {\n" +
                            "  padding: 0 5px;\n" +
                            "\tfont-size:16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "}\n" +
                            "\n" +
                            "ol\n" +
                            "{\n" +
                            "    margin-left:0px;\n" +
                            "    padding-left:18px;\n" +
                            "}\n" +
                            "\n" +
                            "ol.hud, ul.hud{\n" +
                            "    margin-left: 9px;\n" +
                            "    padding-left: 13px;\n" +
                            "    padding-right: 2px;\n" +
                            "    margin-right: 2px;\n" +
                            "}\n" +
                            "\n" +
                            "span.hud\n" +
                            "{\n" +
                            "    margin-top:0px;\n" +
                            "\tfont-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "\tfont-size: 14px;\n" +
                            "\tcolor: #000000;\n" +
                            "\n" +
                            "}\n" +
                            "\n" +
                            "p.hud\n" +
                            "{\n" +
                            "    margin-right:7px;\n" +
                            "    margin-left:7px;\n" +
                            "}\n" +
                            "\n" +
                            ".highlight\n" +
                            "{\n" +
                            "\tcolor: #797979;\n" +
                            "\n" +
                            "}\n"
                }).toByteArray(Charsets.UTF_8)
                // Raw CSS holds newlines, tabs and quotes that would break the single-quoted
                // JavaScript string below. Base64 output contains only letters, digits, +, / and
                // =, and NO_WRAP stops the encoder from inserting line breaks every 76 characters.
                // For example, "body {\n" becomes "Ym9keSB7Cg==", which fits inside the quotes
                // unchanged.
                val encodedCss = Base64.encodeToString(css, Base64.NO_WRAP)

                // Runs in the current page: the script takes the first head element, creates a
                // style element whose text is window.atob of the encoded CSS, and appends it.
                // Because it is appended last, these rules follow the page's existing head styles
                // and win over equally specific ones.
                webview?.loadUrl("javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "style.innerHTML = window.atob('" + encodedCss + "');" +
                        "parent.appendChild(style)" +
                        "})()")
                // The base class is called only after the injection has been queued.
                super.onPageFinished(view, url)
            }
        }
        // This only starts the load; the styling happens later in onPageFinished, once the
        // document and its head exist.
        webview?.loadUrl("https://www.vendor.example/legal-notice/3rd-party-licences-android-app")
        webview?.computeScroll()
    }

    /**
     * Uses the legal_and_privacy string, the same title as the menu screen that opened this page.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.legal_and_privacy), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Refreshes the title only when this fragment is on top after a back stack change;
        // onResume covers the other path.
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    companion object {
        val TAG = "AboutLegalPrivacyLicensesFragment"
    }
}
