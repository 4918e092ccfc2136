/*
 * Shows a "what's new" screen listing either the release 4.0 or the release 5.0 features,
 * depending on PhotoSyncPrefs.isRelease40. Two inputs steer almost every choice: whether the
 * intent carried the "fullscreen" extra (calledOnStartup) and whether PhotoSyncApp reports a
 * tablet. onCreate has to run in a fixed order: theme, then super.onCreate, then the base layout,
 * then the feature layout added into the scroll view, then the views that may come from that
 * inflated layout. calledOnStartup is set once in onCreate and read again by
 * onConfigurationChanged, onOptionsItemSelected and finish to choose resizing and exit behaviour.
 */
package com.elsavo.photosync.activities

import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat

import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.stripUnderlines
import com.elsavo.extensions.styleSystemBars
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.PhotoSyncPrefs

import me.saket.bettermovementmethod.BetterLinkMovementMethod

class NewFeaturesActivity : PhotoSyncAppCompatActivity() {

    private var fullscreenBackground: ConstraintLayout? = null
    private var scrollview: ScrollView? = null

    /**
     * Kept as a field so onConfigurationChanged can resize it. It is looked up only after the
     * feature layout has been added, so a view with this id inside the inflated layout is found
     * too.
     */
    private var container: LinearLayoutCompat? = null

    /**
     * Stays false when the intent has no extras or no "fullscreen" key. Together with isTablet it
     * picks one of four setups, for example tablet with false uses theme 19 and a fade animation
     * on finish instead of window transitions.
     */
    private var calledOnStartup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        //checks if started from code or from startup
        val extras = intent.extras
        if (extras != null) {
            // getBoolean falls back to false, so an extra of the wrong type or a missing one
            // counts as not started on startup.
            calledOnStartup = extras.getBoolean("fullscreen", false)
        }

        //on tablet and not called on startup we use a separate theme
        if (PhotoSyncApp.isTablet && !calledOnStartup) {
            // setTheme must come before super.onCreate and setContentView so the inflated views
            // pick up this theme.
            setTheme(PhotoSyncApp.getThemeStyle(19))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(18))
        }

        super.onCreate(savedInstanceState)

        //on tablet and called on startup we use fullscreen background
        if (PhotoSyncApp.isTablet && calledOnStartup) {
            setContentView(R.layout.new_features_fullscreen)
        } else {
            setContentView(R.layout.new_features)
        }

        // findViewById returns null when the chosen layout has no view with this id, and the safe
        // call then skips the background.
        fullscreenBackground = findViewById<View>(R.id.fullscreen_background) as ConstraintLayout?
        fullscreenBackground?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(
                R.color.TBNewFeaturesWindowBackgroundColorLight,
                R.color.TBNewFeaturesWindowBackgroundColorDark
            )
        )

        scrollview = findViewById(R.id.scrollView)

        //on tablet and called on startup we use fullscreen layout
        if (PhotoSyncApp.isTablet && calledOnStartup) {
            //check which release's features to show
            if (PhotoSyncPrefs.isRelease40) {
                val inflaterV = LayoutInflater.from(this)
                // Inflating with a null parent ignores the layout_ attributes on the inflated
                // root, and addView then gives it the ScrollView's default params. A ScrollView
                // accepts one direct child, so the scroll view in the base layout must be empty
                // for addView to succeed.
                val addViewV = inflaterV.inflate(R.layout.new_features_40_fullscreen, null)
                scrollview?.addView(addViewV)
            } else {
                val inflaterV = LayoutInflater.from(this)
                val addViewV = inflaterV.inflate(R.layout.new_features_50_fullscreen, null)
                scrollview?.addView(addViewV)
            }
        } else {
            //check which release's features to show
            if (PhotoSyncPrefs.isRelease40) {
                // Not fullscreen (a phone, or a tablet not started on startup): the regular 4.0 or
                // 5.0 feature layout is used.
                val inflaterV = LayoutInflater.from(this)
                val addViewV = inflaterV.inflate(R.layout.new_features_40, null)
                scrollview?.addView(addViewV)
            } else {
                val inflaterV = LayoutInflater.from(this)
                val addViewV = inflaterV.inflate(R.layout.new_features_50, null)
                scrollview?.addView(addViewV)
            }
        }

        container = findViewById<View>(R.id.container) as LinearLayoutCompat?

        //not called on startup we use the background drawable
        if (!calledOnStartup) {
            // Not started on startup gets the themed drawable; a tablet started on startup gets
            // the themed colour; a phone started on startup sets nothing here and keeps whatever
            // the layout defines.
            container?.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.newfeatures_gui_tablet_background_light,
                    R.drawable.newfeatures_gui_tablet_background_dark
                )
            )
            //on tablet and called on startup we use fullscreen background
        } else if (calledOnStartup && PhotoSyncApp.isTablet) {
            container?.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBNewFeaturesWindowBackgroundColorLight,
                    R.color.TBNewFeaturesWindowBackgroundColorDark
                )
            )
        }

        //start loading transitions
        if (!PhotoSyncApp.isTablet || calledOnStartup) {
            // Window transitions are set up for phones in every case, and for tablets only when
            // started on startup. A tablet opened from within the app skips this block and relies
            // on the fade animation in finish.
            val win = window

            val inflater = TransitionInflater.from(
                this
            )

            val transitionFadeIn = inflater.inflateTransition(R.transition.fade_in)
            // Excluding the status and navigation bar backgrounds keeps the system bars from
            // fading or sliding along with the content.
            transitionFadeIn.excludeTarget(android.R.id.statusBarBackground, true)
            transitionFadeIn.excludeTarget(android.R.id.navigationBarBackground, true)

            val transitionFadeOut = inflater.inflateTransition(R.transition.fade_out)
            transitionFadeOut.excludeTarget(android.R.id.statusBarBackground, true)
            transitionFadeOut.excludeTarget(android.R.id.navigationBarBackground, true)

            val transitionSlideFromBottom =
                inflater.inflateTransition(R.transition.slide_in_from_bottom)
            transitionSlideFromBottom.excludeTarget(android.R.id.statusBarBackground, true)
            transitionSlideFromBottom.excludeTarget(android.R.id.navigationBarBackground, true)

            val transitionSlideToBottom =
                inflater.inflateTransition(R.transition.slide_out_to_bottom)
            transitionSlideToBottom.excludeTarget(android.R.id.statusBarBackground, true)
            transitionSlideToBottom.excludeTarget(android.R.id.navigationBarBackground, true)

            // Startup launches fade in and out; other launches slide in from the bottom and slide
            // back out to it.
            if (calledOnStartup) {
                win.enterTransition = transitionFadeIn
                win.exitTransition = transitionFadeOut
            } else {
                win.enterTransition = transitionSlideFromBottom
                win.exitTransition = transitionSlideToBottom
            }

            // Allowing overlap lets the incoming transition start while the outgoing one is still
            // running, instead of waiting for it to finish.
            win.allowEnterTransitionOverlap = true
            win.allowReturnTransitionOverlap = true

            // The bitmap held by Screenshot.image is drawn as the window background behind the
            // content.
            win.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))

            // Both flags passed to styleSystemBars follow the app theme: false and false for the
            // dark theme, true and true otherwise.
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                styleSystemBars(false, false)
            } else {
                styleSystemBars(true, true)
            }

            // The enter transition waits until the first pre-draw, when the views have been
            // measured and laid out. The listener removes itself first so it fires only once, and
            // returning true lets that frame draw.
            supportPostponeEnterTransition()
            val decorView = window.decorView
            decorView.viewTreeObserver
                .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        decorView.viewTreeObserver.removeOnPreDrawListener(this)
                        supportStartPostponedEnterTransition()
                        return true
                    }
                })
        }

        val continueButton = findViewById<View>(R.id.continueButton) as AppCompatButton?
        continueButton?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(
                R.drawable.continue_button_background_light, R.drawable.continue_button_background_dark
            )
        )

        // Reports RESULT_CANCELED and runs the exit transition before closing. The overridden
        // finish is still reached afterwards, so a tablet not started on startup also gets the
        // fade animation.
        continueButton?.setOnClickListener {
            setResult(RESULT_CANCELED)
            supportFinishAfterTransition()
        }

        // Each description view below follows the same steps: a themed link colour, the translated
        // string parsed as legacy-mode HTML, a SpannableString copy so stripUnderlines can change
        // its spans, and then a link handler.
        if (PhotoSyncPrefs.isRelease40) {
            val feature40Photoprism = findViewById<AppCompatTextView?>(R.id.feature_40_photoprism)
            feature40Photoprism?.setLinkTextColor(
                ResourcesCompat.getColor(
                    PhotoSyncApp.appContext.resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBNewFeaturesLinkColorLight,
                        R.color.TBNewFeaturesLinkColorDark
                    ),
                    null
                )
            )
            // The null check skips a view the inflated layout does not contain; the
            // setLinkTextColor call above was already safe-called.
            if (feature40Photoprism != null) {
                feature40Photoprism.text = SpannableString(HtmlCompat.fromHtml(
                    R.string.feature_40_photoprism_description.resourceTranslation(),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )).also {
                    //remove hyperlinks' underlines
                    it.stripUnderlines()
                }
                //making links clickable
                BetterLinkMovementMethod.linkifyHtml(feature40Photoprism)
                    .setOnLinkClickListener { _: TextView?, url: String? ->
                        url?.let {
                            // A null URL launches nothing but still returns true, so the tap
                            // counts as handled.
                            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(it))
                        }
                        true
                    }
            }

            val feature40LotsMore = findViewById<AppCompatTextView?>(R.id.feature_40_lots_more)
            feature40LotsMore?.setLinkTextColor(
                ResourcesCompat.getColor(
                    PhotoSyncApp.appContext.resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBNewFeaturesLinkColorLight,
                        R.color.TBNewFeaturesLinkColorDark
                    ),
                    null
                )
            )
            if (feature40LotsMore != null) {
                feature40LotsMore.text = SpannableString(HtmlCompat.fromHtml(
                    R.string.feature_40_lots_more_description.resourceTranslation(),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )).also {
                    //remove hyperlinks' underlines
                    it.stripUnderlines()
                }
                //making links clickable
                BetterLinkMovementMethod.linkifyHtml(feature40LotsMore)
                    .setOnLinkClickListener { _: TextView?, url: String? ->
                        url?.let {
                            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(it))
                        }
                        true
                    }
            }
        } else {
            // Release 5.0 branch. It uses the same steps as above, but casts through View instead
            // of typing findViewById directly.
            val newCloudServices = findViewById<View>(R.id.feature_50_new_cloud_services) as AppCompatTextView?
            newCloudServices?.setLinkTextColor(
                ResourcesCompat.getColor(
                    PhotoSyncApp.appContext.resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBNewFeaturesLinkColorLight,
                        R.color.TBNewFeaturesLinkColorDark
                    ),
                    null
                )
            )
            if (newCloudServices != null) {
                newCloudServices.text =
                    SpannableString(HtmlCompat.fromHtml(R.string.feature_50_new_cloud_services_description.resourceTranslation(), HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .also {
                            //remove hyperlinks' underlines
                            it.stripUnderlines()
                        }
                //making links clickable
                BetterLinkMovementMethod.linkifyHtml(newCloudServices)
                    .setOnLinkClickListener { _: TextView?, url: String? ->
                        url?.let {
                            // Parses url directly; inside the let block it is the same non-null
                            // value as it.
                            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
                        }
                        true
                    }
            }

            val lotsMore = findViewById<View>(R.id.feature_50_lots_more) as AppCompatTextView?
            lotsMore?.setLinkTextColor(
                ResourcesCompat.getColor(
                    PhotoSyncApp.appContext.resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBNewFeaturesLinkColorLight,
                        R.color.TBNewFeaturesLinkColorDark
                    ),
                    null
                )
            )
            if (lotsMore != null) {
                lotsMore.text =
                    SpannableString(HtmlCompat.fromHtml(R.string.feature_50_lots_more_description.resourceTranslation(), HtmlCompat.FROM_HTML_MODE_LEGACY)).also {
                        //remove hyperlinks' underlines
                        it.stripUnderlines()
                    }
                //making links clickable
                BetterLinkMovementMethod.linkifyHtml(lotsMore)
                    .setOnLinkClickListener { _: TextView?, url: String? ->
                        url?.let {
                            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
                        }
                        true
                    }
            }
        }

        //respect the orientation settings
        fixOrientation()
    }

    /**
     * This runs only for changes the activity declares it handles; otherwise Android recreates the
     * activity and onCreate runs again. Any orientation other than portrait or landscape leaves
     * the size unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                //called on startup we use fullscreen layout
                if (calledOnStartup) {
                    //adjusting the height/width to portrait
                    container?.layoutParams = (container?.layoutParams as ConstraintLayout.LayoutParams).apply {
                        // The percent height and width come from float dimension resources, one
                        // pair per orientation, read through getFloatDimen.
                        matchConstraintPercentHeight = PhotoSyncApp.getFloatDimen(R.dimen.newfeatures_fullscreen_viewport_height_portrait)
                        matchConstraintPercentWidth = PhotoSyncApp.getFloatDimen(R.dimen.newfeatures_fullscreen_viewport_width_portrait)
                    }
                }
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                //called on startup we use fullscreen layout
                if (calledOnStartup) {
                    //adjusting the height/width to landscape
                    container?.layoutParams = (container?.layoutParams as ConstraintLayout.LayoutParams).apply {
                        matchConstraintPercentHeight = PhotoSyncApp.getFloatDimen(R.dimen.newfeatures_fullscreen_viewport_height_landscape)
                        matchConstraintPercentWidth = PhotoSyncApp.getFloatDimen(R.dimen.newfeatures_fullscreen_viewport_width_landscape)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // android.R.id.home is the up button in the action bar.
        if (id == android.R.id.home) {
            //on tablet and not called on startup we finish without the shared transition
            if (PhotoSyncApp.isTablet && !calledOnStartup) {
                // A plain finish is used here because this setup has no window transitions; the
                // fade comes from the override below.
                finish()
            } else {
                // Runs the window exit transition set up in onCreate, then finishes.
                supportFinishAfterTransition()
            }
            return true
        }
        // Any other menu item is left to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        super.finish()
        //for tablets and not called on startup we use fade in/out transition
        if (PhotoSyncApp.isTablet && !calledOnStartup) {
            // overridePendingTransition is called right after super.finish so the fade replaces
            // the default close animation. Every finish path passes through here, including the
            // continue button and the up button.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
    }

}
