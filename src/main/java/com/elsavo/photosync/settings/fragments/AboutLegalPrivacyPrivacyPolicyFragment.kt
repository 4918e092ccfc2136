/*
 * Shows a remote privacy-policy page in a WebView on a settings screen and restyles it to match
 * the app's light or dark theme. onCreateView inflates a shared WebView layout, sets the view
 * background from the theme, clears cached data and history, installs a client and then loads the
 * page. Each time a page finishes loading, the client applies the background colour again and
 * injects a theme-specific stylesheet through a javascript: URL. The action-bar title is set in
 * onResume, and again from backStackChanged whenever this fragment is back on top of the back
 * stack.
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
 * A settings screen whose content is a single WebView; it has no fields besides the companion TAG,
 * so all state lives in the inflated view and its WebViewClient.
 */
class AboutLegalPrivacyPrivacyPolicyFragment : CustomLayoutSettingsFragment() {

    companion object {
        /**
         * The fragment's simple class name, kept on the companion so it can be read without an
         * instance.
         */
        val TAG = AboutLegalPrivacyPrivacyPolicyFragment::class.java.simpleName
    }

    /**
     * Only delegates to the superclass; no arguments or saved state are read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Because the cache and history are cleared and the URL loaded here, each recreation of the
     * view starts a fresh load instead of restoring earlier navigation state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preference_custom_webview, container, false)

        view?.apply {
            // Even an empty listener makes the container clickable, so taps on it are consumed
            // here and do not reach views beneath this fragment.
            findViewById<ConstraintLayout>(R.id.content_container)?.setOnClickListener {  }

            var webView : WebView? = null
            // If the layout has no view with this id, this is null; every later call uses ?., so
            // the layout then shows without loading anything.
            webView = findViewById<WebView>(R.id.webview)
            // getResourceForTheme picks between the light and dark background colour resources;
            // the injected CSS leaves the body transparent, so this colour is what shows behind
            // the page text.
            webView?.setBackgroundColor(ResourcesCompat.getColor(this@AboutLegalPrivacyPrivacyPolicyFragment.resources, PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark), null))
            // Passing true also removes disk-cached files, so the page is fetched again rather
            // than served from an earlier cached copy.
            webView?.clearCache(true)
            webView?.clearHistory()

            webView?.apply {
                // JavaScript must be on for the javascript: URL run in onPageFinished to execute;
                // DOM storage is also available to the page's own scripts.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // There is no shouldOverrideUrlLoading override, so links the user follows load in
                // this WebView, and onPageFinished restyles each of those pages too.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // Uses the captured webView rather than the callback's view parameter;
                        // here both refer to the same WebView.
                        webView?.setBackgroundColor(ResourcesCompat.getColor(this@AboutLegalPrivacyPrivacyPolicyFragment.resources, PhotoSyncApp.getResourceForTheme(R.color.TBColorTypeBackgroundDefaultLight, R.color.TBColorTypeBackgroundDefaultDark), null))

                        // Dark stylesheet with light grey text on a transparent body. Its first
                        // rule also covers links (a), so they take the same grey, and body.legal
                        // gets 18px side margins.
                        val cssContentDark =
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
                            "}\n\n\n" +
                            "div.instructions\n" +
                            "{\n" +
                            "    margin-left: 25px;\n" +
                            "    position: relative;\n" +
                            "    margin-right: 25px;\n\n" +
                            "}\n\n\n" +
                            "h1 {\n" +
                            "\tfont-size: 16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #c8c8c3;\n" +
                            "}\n\n" +
                            "h2 {\n" +
                            "\tfont-size: 14px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #c8c8c3;\n" +
                            "}\n\n" +
                            "h3 {\n" +
                            "\tfont-size: 12px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #c8c8c3;\n" +
                            "}\n\n" +
                            "dt {\n" +
                            "  padding: 0 5px;\n" +
                            "\tfont-size:16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "}\n\n\n" +
                            "ol\n" +
                            "{\n" +
                            "    margin-left:0px;\n" +
                            "    padding-left:18px;\n" +
                            "}\n\n" +
                            "ol.hud, ul.hud{\n" +
                            "    margin-left: 9px;\n" +
                            "    padding-left: 13px;\n" +
                            "    padding-right: 2px;\n" +
                            "    margin-right: 2px;\n" +
                            "}\n\n" +
                            "span.hud\n" +
                            "{\n" +
                            "    margin-top:0px;\n" +
                            "\tfont-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "\tfont-size: 14px;\n" +
                            "\tcolor: #c8c8c3;\n\n" +
                            "}\n\n" +
                            "p.hud\n" +
                            "{\n" +
                            "    margin-right:7px;\n" +
                            "    margin-left:7px;\n" +
                            "}\n\n" +
                            ".highlight\n" +
                            "{\n" +
                            "\tcolor: #f2f3f1;\n" +
                            "\ttext-shadow: 0px -1.5px #1d1b1b;\n\n" +
                            "}\n"

                        // Light stylesheet with the same selectors as the dark one, with these
                        // differences: the first rule covers only body, body.legal gets 36px side
                        // margins, text is near black, and .highlight has no text shadow.
                        val cssContentLight =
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
                            "}\n\n\n" +
                            "div.instructions\n" +
                            "{\n" +
                            "    margin-left: 25px;\n" +
                            "    position: relative;\n" +
                            "    margin-right: 25px;\n\n" +
                            "}\n\n\n" +
                            "h1 {\n" +
                            "\tfont-size: 16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #0d0d0d;\n" +
                            "}\n\n" +
                            "h2 {\n" +
                            "\tfont-size: 14px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #0d0d0d;\n" +
                            "}\n\n" +
                            "h3 {\n" +
                            "\tfont-size: 12px;\n" +
                            "\tfont-weight: bold;\n" +
                            "    color: #0d0d0d;\n" +
                            "}\n\n" +
                            "dt {\n" +
                            "  padding: 0 5px;\n" +
                            "\tfont-size:16px;\n" +
                            "\tfont-weight: bold;\n" +
                            "}\n\n" +
                            "ol\n" +
                            "{\n" +
                            "    margin-left:0px;\n" +
                            "    padding-left:18px;\n" +
                            "}\n\n" +
                            "ol.hud, ul.hud{\n" +
                            "    margin-left: 9px;\n" +
                            "    padding-left: 13px;\n" +
                            "    padding-right: 2px;\n" +
                            "    margin-right: 2px;\n" +
                            "}\n\n" +
                            "span.hud\n" +
                            "{\n" +
                            "    margin-top:0px;\n" +
                            "\tfont-family: HelveticaNeue, Helvetica, sans-serif;\n" +
                            "\tfont-size: 14px;\n" +
                            "\tcolor: #000000;\n\n" +
                            "}\n\n" +
                            "p.hud\n" +
                            "{\n" +
                            "    margin-right:7px;\n" +
                            "    margin-left:7px;\n" +
                            "}\n\n" +
                            ".highlight\n" +
                            "{\n" +
                            "\tcolor: #797979;\n\n" +
                            "}\n"

                        // Any theme value other than THEME_DARK falls back to the light
                        // stylesheet; the chosen CSS is turned into UTF-8 bytes for encoding.
                        val cssContentBytes = if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) cssContentDark.toByteArray(Charsets.UTF_8) else cssContentLight.toByteArray(Charsets.UTF_8)
                        // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet has
                        // no quotes or backslashes, so the multi-line CSS fits inside the
                        // single-quoted JavaScript string below without escaping.
                        val cssContentEncoded = Base64.encodeToString(cssContentBytes, Base64.NO_WRAP)
                        // The script creates a style element, decodes the CSS with atob and
                        // appends the element as the last child of head. The injected rules
                        // therefore come after the page's own stylesheets and win over rules of
                        // equal specificity. If the page has no head element, item(0) is null, the
                        // script stops with an error and the page stays unstyled.
                        webView?.loadUrl("javascript:(function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var style = document.createElement('style');" +
                                "style.type = 'text/css';" +
                                "style.innerHTML = window.atob('" + cssContentEncoded + "');" +
                                "parent.appendChild(style)" +
                                "})()");

                        super.onPageFinished(view, url)
                    }
                }
            }
            // Loading starts only after the client is installed above, so the first page's
            // onPageFinished already runs the theme injection.
            webView?.loadUrl("https://www.photosync-app.com/legal-notice/privacy-policy-for-photosync-for-android-app")
            webView?.computeScroll()
        }


        return view
    }

    /* Actionbar/toolbar */
    private fun callOnResume() {
        // Sets the action-bar title to the translated legal-and-privacy string; onResume and
        // backStackChanged both call this, so both paths give the same title.
        setActionBar(resourceTranslation(R.string.legal_and_privacy), true, false)
    }

    /**
     * Refreshes the title only when getOnTopOfStack reports this fragment on top, so a change
     * while another screen is above it does not overwrite that screen's title.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (getOnTopOfStack()) {
            callOnResume()
        }
    }

    /**
     * Sets the title on every resume, which covers both the first display and a return to the
     * screen.
     */
    override fun onResume() {
        super.onResume()
        callOnResume()
    }
}
