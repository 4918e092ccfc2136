/*
 * Hosts one remote browsing fragment, either a folder list or a gallery list, under a themed
 * toolbar. onCreate picks the theme for tablet or phone and reads the fragment class name and the
 * gallery flag from the launching intent. On phones it then sets a slide-in enter transition over
 * a screenshot background and holds that transition until the first draw. It then styles the
 * content and toolbar views and, in gallery mode, hides the path selector and close button.
 * Finally it reuses a fragment restored by the fragment manager or creates one from the class
 * name, and the Home action forwards to that fragment to open its parent folder.
 */
package com.elsavo.photosync.activities

import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.objectFromClassname
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.styleSystemBars
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import com.elsavo.photosync.settings.fragments.RemoteGalleryListFragment

class FolderBrowserActivity : PhotoSyncAppCompatActivity() {


    private var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
        private set
    /**
     * The toolbar child views are looked up in onCreate only when the toolbar exists, and each
     * stays null if its id is absent from the toolbar layout.
     */
    var toolbarIcon: ImageView? = null
    var closeButton: ImageButton? = null
    var overflowMenu: ImageButton? = null
    var pathInfoTitle: TextView? = null
    var pathInfoSelector: ImageView? = null
    var commandButton: AppCompatButton? = null

    /**
     * A class name from the "fragment" extra, passed to objectFromClassname only when no fragment
     * was restored.
     */
    private var fragmentClass: String? = null

    /**
     * At most one of these two is set in onCreate, chosen by isGallery, and onOptionsItemSelected
     * calls whichever one is non-null.
     */
    private var folderBrowserFragment: RemoteFolderListFragment? = null
    private var galleryBrowserFragment: RemoteGalleryListFragment? = null

    /**
     * True whenever the intent carries any "gallery" string extra, whatever its value.
     */
    private var isGallery: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so that inflated views
        // pick it up.
        if (PhotoSyncApp.isTablet()) {
            setTheme(PhotoSyncApp.getThemeStyle(16))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(2))
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.folderbrowser_activity)

        intent?.let {
            fragmentClass = it.getStringExtra("fragment")
            isGallery = (it.getStringExtra("gallery") != null)
        }


        // Only phones get the slide-up entry, and tablets keep the theme's default window
        // animation.
        if (PhotoSyncApp.isTablet() == false) {
            val window = window
            val slideIn =
                TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_bottom)
            // The system bar backgrounds are excluded so that they stay in place while the content
            // slides.
            slideIn.excludeTarget(android.R.id.statusBarBackground, true)
            slideIn.excludeTarget(android.R.id.navigationBarBackground, true)
            window.enterTransition = slideIn
            window.exitTransition = null
            window.reenterTransition = null
            window.allowEnterTransitionOverlap = true
            window.allowReturnTransitionOverlap = true

            // The bitmap held by Screenshot.image becomes the window background, so it shows
            // behind the content while the content slides in.
            window.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))

            // The third styleSystemBars argument is false only for the dark theme.
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                styleSystemBars(this, false, false)
            } else {
                styleSystemBars(this, false, true)
            }

            // The enter transition waits until the decor view's first pre-draw, when layout is
            // done. The listener removes itself so it fires only once, and it returns true so that
            // the frame still draws.
            supportPostponeEnterTransition()

            val decor = window.decorView

            decor.viewTreeObserver
                .addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            decor.viewTreeObserver.removeOnPreDrawListener(this)
                            supportStartPostponedEnterTransition()
                            return true
                        }
                    }
                )
        }

        val contentArea = findViewById<CardView>(R.id.contentArea)

        val parentArea = findViewById<LinearLayoutCompat>(R.id.container)

        // Tablets also tint the card, while both branches give the outer container the same light
        // or dark window color.
        if (PhotoSyncApp.isTablet()) {
            contentArea?.setCardBackgroundColor(
                ResourcesCompat.getColor(
                    getResources(),
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBSettingsWindowBackgroundColorLight,
                        R.color.TBSettingsWindowBackgroundColorDark
                    ), null
                )
            )

            parentArea.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBSettingsWindowBackgroundColorLight,
                    R.color.TBSettingsWindowBackgroundColorDark
                )
            )
        } else {
            parentArea.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBSettingsWindowBackgroundColorLight,
                    R.color.TBSettingsWindowBackgroundColorDark
                )
            )
        }

        toolbar = findViewById(R.id.photosync_toolbar)
        toolbar?.let {
            setSupportActionBar(it)

            // The command button is labelled with the translated "select" string and given
            // theme-dependent background and text colors.
            commandButton = it.findViewById(R.id.commandButton)
            commandButton?.let {
                it.text = resourceTranslation(R.string.select)
            }
            commandButton?.let {
                it.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.preference_top_toolbar_button_background_light,
                        R.drawable.preference_top_toolbar_button_background_dark
                    )
                )
            }
            commandButton?.let {
                it.setTextColor(
                    ResourcesCompat.getColorStateList(
                        getResources(), PhotoSyncApp.getResourceForTheme(
                            R.color.preference_top_toolbar_button_text_color_light,
                            R.color.preference_top_toolbar_button_text_color_dark
                        ), null
                    )
                )
            }
            toolbarIcon = it.findViewById(R.id.icon)
            overflowMenu = it.findViewById(R.id.overflow_menu)
            overflowMenu?.let {
                it.imageTintList = PhotoSyncApp.buttonImageColorStateList(
                    R.color.TBToolbarIconColorLight,
                    R.color.TBToolbarIconColorDark
                )
            }

            pathInfoTitle = it.findViewById(R.id.title)
            pathInfoSelector = it.findViewById(R.id.selector)
            // Gallery mode has no path selector to open, so it is removed from the layout, not
            // just hidden.
            if (isGallery && pathInfoSelector != null) {
                pathInfoSelector!!.visibility = View.GONE
            }

            closeButton = it.findViewById<ImageButton>(R.id.close_button)
        }
        // closeButton is only assigned inside the toolbar block, so with no toolbar this call and
        // the gallery check below do nothing.
        closeButton?.let { it.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.toolbar_icon_close_light, R.drawable.toolbar_icon_close_dark)) }
        // INVISIBLE keeps the button's space, so the toolbar layout does not shift in gallery
        // mode.
        if (isGallery && closeButton != null) {
            closeButton!!.visibility = View.INVISIBLE
        }

        // After recreation the fragment manager has already restored the fragment into its
        // container, so reusing it avoids a second instance being added.
        val restoredFragment = supportFragmentManager.findFragmentById(R.id.folderbrowser_fragment)
        val fragObj = restoredFragment ?: fragmentClass?.let { objectFromClassname(it) }


        // The cast follows isGallery, not the real type, so a class name that does not match the
        // gallery flag throws ClassCastException here.
        fragObj?.let {
            if (isGallery) {
                galleryBrowserFragment = fragObj as RemoteGalleryListFragment
            } else {
                folderBrowserFragment = fragObj as RemoteFolderListFragment
            }

            if (restoredFragment == null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.folderbrowser_fragment, it as Fragment)
                    .commit()
            }
        }

        fixOrientation(this, false)
    }

    /**
     * On tablets finish swaps in a fade in and out, and phones keep the default exit animation.
     */
    override fun finish() {
        super.finish()
        if (PhotoSyncApp.isTablet()) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation;
    }

    /**
     * Home goes up one folder level in the hosted fragment and is consumed, so it never closes the
     * activity here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // respond to menu item selection
        if (item.itemId == android.R.id.home) {
            folderBrowserFragment?.let {
                it.openParentFolder()
            }
            galleryBrowserFragment?.let {
                it.openParentFolder()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    companion object {

        val TAG = "FolderBrowserActivity"

    }
}
