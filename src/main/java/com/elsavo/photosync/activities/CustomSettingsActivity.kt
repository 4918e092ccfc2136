package com.elsavo.photosync.activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.styleSystemBars
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.fragments.AutoTransferFragment
import com.elsavo.photosync.settings.fragments.AutoTransferIntroductionFragment
import com.elsavo.photosync.settings.fragments.QuickTransferFragment
import com.elsavo.photosync.settings.fragments.QuickTransferIntroductionFragment
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

import kotlinx.coroutines.launch

open class CustomSettingsActivity : PhotoSyncAppCompatActivity() {
    var toolbarTitle: AppCompatTextView? = null
    protected var toolbar: Toolbar? = null
    var isSimpleToolbar: Boolean = false
    protected var simpleToolbar: ConstraintLayout? = null
    protected var simpleToolbarCancelButton: AppCompatButton? = null
    protected var closeFragmentListener: FragmentCloseListener? = null

    protected var editToolbar: LinearLayoutCompat? = null
    protected var editButton: AppCompatButton? = null
    protected var addButton: AppCompatImageButton? = null

    var editButtonListener: View.OnClickListener? = null
    var addButtonListener: View.OnClickListener? = null
    
    /**
     * Listener to be attached in the Activity where you can react on the back button press.
     */
    val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            popOrClose()
        }
    }

    var editToolbarShowAddButton: Boolean = false
        set(addButtonVisible) {
            field = addButtonVisible
            if (addButtonVisible) {
                addButton?.visibility = View.VISIBLE
            } else {
                addButton?.visibility = View.GONE
            }
        }

    var editMode: Boolean = false
        set(editMode) {
            field = editMode
            if (editMode) {
                editButton?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.edit_button_on_light, R.drawable.edit_button_on_dark))
                editButton?.setTextColor(ResourcesCompat.getColor(
                        resources,
                        PhotoSyncApp.getResourceForTheme( R.color.TBEditButtonTextColorOnLight, R.color.TBEditButtonTextColorOnDark),
                        null
                ))
            } else {
                editButton?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.edit_button_off_light, R.drawable.edit_button_off_dark))
                editButton?.setTextColor(ResourcesCompat.getColor(
                        resources,
                        PhotoSyncApp.getResourceForTheme(R.color.TBEditButtonTextColorOffLight, R.color.TBEditButtonTextColorOffDark),
                        null
                ))
            }
        }

    /**
     * Property to enable/disable the + button.
     */
    var addButtonEnabled: Boolean = true
        set(isEnabled) {
            // The stored value is kept even while addButton is still null.
            field = isEnabled
            addButton?.isEnabled = isEnabled
        }
    
    fun setFragmentCloseListener(listener: FragmentCloseListener?) {
        closeFragmentListener = listener
    }
    
    /**
     * Get the top-most active fragment.
     */
    fun getTopFragment(): Fragment? {
        val fragments = supportFragmentManager.fragments
        if (fragments.size > 0) {
            // The last one in this list should be the topmost one
            // But there can also be global fragments
            // So we'll prefer fragments from our own code
            val tbFragments = fragments.filter { it.javaClass.getName().startsWith("com.elsavo.photosync") }
            // If no fragment matches the prefix, the last fragment of any kind is used. An empty
            // list returns null.
            return tbFragments.lastOrNull() ?: fragments.last()
        }
        return null
    }
    
    /**
     * Pops the top fragment from the back stack, or closes the activity when the back stack is empty.
     * 
     * If the top fragment is an AutoTransferFragment or QuickTransferFragment opened from its intro,
     * the back stack is popped up to and including the matching intro fragment.
     */
    fun popOrClose() {
        // Let's first check if the top fragment was opened from an intro fragment.
        val topFragment = getTopFragment()
        if (topFragment != null && topFragment.arguments != null) {
            // Both fragment types read the same "isAutotransferIntro" argument. The pop by intro
            // name relies on the intro having been pushed under its class name, as
            // pushPreferenceFragmentWithClassname names its entries.
            if (topFragment.javaClass.getName() == AutoTransferFragment::class.java.getName()) {
                // Check if the fragment was opened from the intro. If it was, remove all fragments up to and including the intro.
                 if (topFragment.arguments!!.getBoolean("isAutotransferIntro", false)) {
                    // An intro fragment was shown, pop everything up to it
                    popUntil(AutoTransferIntroductionFragment::class.java.getName(), 1)
                    return
                }
            } else if (topFragment.javaClass.getName() == QuickTransferFragment::class.java.getName()) {
                if (topFragment.arguments!!.getBoolean("isAutotransferIntro", false)) {
                    // An intro fragment was shown, pop everything up to it
                    popUntil(QuickTransferIntroductionFragment::class.java.getName(), 1)
                    return
                }
            }
        }
        popOrClose(1)
    }

    fun popUntil(name: String, flags: Int) {
        supportFragmentManager.popBackStack(name, flags)
    }

    fun isOnStack(name: String): Boolean {
        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            // Entry names may be null; comparing a null name with the given one returns false.
            if (supportFragmentManager.getBackStackEntryAt(i).name.equals(name)) {
                return true
            }
        }
        return false
    }

    protected fun finishActivity() {
        // On tablets finish() adds a fade; on phones the window's slide transition is reversed on
        // exit.
        if (PhotoSyncApp.isTablet()) {
            finish()
        } else {
            uiScope.launch {
                supportFinishAfterTransition()
            }
        }
    }

    /**
     * Pops the given number of levels from the back stack, or closes the activity
     * when the back stack does not hold enough entries.
     */
    fun popOrClose(levels: Int) {
        try {
            // With an empty back stack and levels 1, 0 - 1 < 0, so the activity closes instead of
            // popping nothing.
            if (supportFragmentManager.backStackEntryCount - levels < 0) {
                finishActivity()
                return
            }
            if (levels == 1) {
                supportFragmentManager.popBackStack()
                return
            }

            // Find the index of the fragment we want to navigate to
            var index = supportFragmentManager.backStackEntryCount - 1 - levels

            // Make sure the index is not below 0; then the first entry is popped as well
            var popFlags = 0
            if (index < 0) {
                index = 0
                popFlags = FragmentManager.POP_BACK_STACK_INCLUSIVE
            }

            // Pop all fragments in the stack above the one we want to navigate to
            supportFragmentManager.popBackStack(
                    supportFragmentManager.getBackStackEntryAt(index).id,
                    popFlags
            )
        } catch (e: IllegalStateException) {
            finishActivity()
        }
    }
    
    /**
     * Replace the current fragment with an instance of the class named by the fragmentClassName parameter.
     */
    fun replacePreferenceFragmentWithClassname(
            fragmentClassName: String?,
            args: Bundle?,
            listener: ReturnFromPreferenceFragmentListener? = null
    ) {
        // Look for the class based on the class name by using reflection.
        val fragment = getPreferenceFragmentForClassname(fragmentClassName)
        
        if (fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            if (args != null) {
                fragment.arguments = args
            }
            ft.setReorderingAllowed(true)
            // replace() without addToBackStack leaves no back-stack entry, so back navigation
            // skips the replaced fragment.
            ft.replace(R.id.settings, fragment)
            ft.commit()

            // Set an optional listener to get notified when returning from this fragment
            if (fragment is PhotoSyncPreferenceFragment) {
                fragment.setReturnFromPreferenceFragmentListener(listener)
            }
        }
    }

    /**
     * Get an instance of a Fragment based on its classname.
     */
    fun getPreferenceFragmentForClassname(fragmentClassName: String?): Fragment? {
        var fragment: Fragment? = null
        try {
            // A class that is missing, abstract or has no accessible no-arg constructor yields
            // null. A null name throws NullPointerException and a non-Fragment class throws
            // ClassCastException; neither is caught here.
            fragment = Class.forName(fragmentClassName!!).newInstance() as Fragment
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return fragment
    }

    /**
     * Push an instance of the class named by the fragmentClassName parameter onto the back stack.
     */
    fun pushPreferenceFragmentWithClassname(
            fragmentClassName: String?,
            args: Bundle?,
            listener: ReturnFromPreferenceFragmentListener? = null
    ) {
        // Look for the class based on the class name by using reflection.
        val fragment = getPreferenceFragmentForClassname(fragmentClassName)

        if (fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            if (args != null) {
                fragment.arguments = args
            }
            ft.setReorderingAllowed(true)
            ft.add(R.id.settings, fragment)
            // The class name doubles as the back-stack entry name; popUntil and isOnStack match
            // entries by this name.
            ft.addToBackStack(fragmentClassName)
            ft.commit()

            // Set an optional listener to get notified when returning from this fragment
            if (fragment is PhotoSyncPreferenceFragment) {
                fragment.setReturnFromPreferenceFragmentListener(listener)
            }
        }
    }
    
    fun isEditToolbarVisible(): Boolean {
        return if (editToolbar != null) {
            (editToolbar!!.visibility == View.VISIBLE)
        } else false
    }

    /**
     * Animate the bottom toolbar out of the screen.
     */
    fun slideOutEditToolbar() {
        uiScope.launch {
            val toolbar = editToolbar
            if (toolbar != null) {
                // The toolbar slides down by 350 pixels of translation, then becomes GONE so it no
                // longer takes up layout space.
                val slideDown = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, 0f, 350f)
                slideDown.interpolator = AccelerateDecelerateInterpolator()
                // Both onAnimationEnd overloads are overridden. Newer platforms call the
                // two-argument form in place of the one-argument form, so each one hides the
                // toolbar itself.
                slideDown.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                        toolbar.visibility = View.GONE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        toolbar.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                    }
                })
                slideDown.start()
            }
        }
    }

    /**
     * Animate the bottom toolbar into the screen.
     */
    fun slideInEditToolbar() {
        uiScope.launch {
            val toolbar = editToolbar
            if (toolbar != null) {
                // The toolbar is made visible before the animation starts so the slide from 350 up
                // to 0 is drawn.
                toolbar.visibility = View.VISIBLE

                val slideUp = ObjectAnimator.ofFloat(toolbar, View.TRANSLATION_Y, 350f, 0f)
                slideUp.interpolator = AccelerateDecelerateInterpolator()
                slideUp.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                        toolbar.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        toolbar.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                    }
                })
                val set = AnimatorSet()
                set.play(slideUp)
                set.start()
            }
        }
    }

    fun doneWithSettings() {
        // Check if the current view overrides the behavior
        if (closeFragmentListener != null) {
            // A false result vetoes closing and leaves the activity open.
            val closeCurrentFragment = closeFragmentListener!!.onFragmentClose()
            if (closeCurrentFragment) {
                if (PhotoSyncApp.isTablet()) {
                    finish()
                } else {
                    finishAfterTransition()
                }
            }
        } else {
            // Continue with regular behavior
            if (PhotoSyncApp.isTablet()) {
                finish()
            } else {
                finishAfterTransition()
            }
        }
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Check if the current view overrides the behavior
            if (closeFragmentListener != null) {
                // Returning false when the listener vetoes lets the menu event continue to other
                // handlers.
                val closeCurrentFragment = closeFragmentListener!!.onFragmentClose()
                if (closeCurrentFragment) {
                    popOrClose()
                    return true
                }
                else return false
            } else {
                popOrClose()
                return true    
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (PhotoSyncApp.isTablet()) {
            // The theme must be set before super.onCreate and setContentView so inflated views
            // pick it up.
            setTheme(PhotoSyncApp.getThemeStyle(16))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(2))
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.preference_screen)

        // Add the onBackPressedCallback listener
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        if (!PhotoSyncApp.isTablet()) {
            val window = window
            // Slide in from the bottom, keeping the system bars out of the transition
            val slide = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_bottom)
            // System bar backgrounds are excluded so they don't slide with the content.
            slide.excludeTarget(android.R.id.statusBarBackground, true)
            slide.excludeTarget(android.R.id.navigationBarBackground, true)
            window.enterTransition = slide
            window.exitTransition = null
            window.reenterTransition = null
            window.allowEnterTransitionOverlap = true
            window.allowReturnTransitionOverlap = true

            // Use the stored screenshot as window background so it is
            // revealed instead of the plain window background when
            // animating the transition
            window.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))

            // Style the status bar and nav bar for the current theme
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                styleSystemBars(this, false, false)
            } else {
                styleSystemBars(this, false, true)
            }

            // Make sure to postpone the animation until the view is ready
            supportPostponeEnterTransition()
            val content = window.decorView
            content.viewTreeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // The listener removes itself first so the transition is started only
                            // once; returning true lets this frame draw.
                            content.viewTreeObserver.removeOnPreDrawListener(this)
                            supportStartPostponedEnterTransition()
                            return true
                        }
                    })
        }
        
        // Options for this activity can be set via intent extras
        intent?.extras?.let {
            // The toolbar style has to be known before the stub is inflated, because a ViewStub
            // can be inflated only once.
            isSimpleToolbar = it.getBoolean("simpletoolbar", false)
        }

        // Add a toolbar to the top of the settings screen
        val stubToolbar = findViewById<ViewStub>(R.id.top_toolbar)
        if (isSimpleToolbar) {
            stubToolbar.layoutResource = R.layout.toolbar_title_center_close_left
            simpleToolbar = stubToolbar.inflate() as ConstraintLayout
        } else {
            stubToolbar.layoutResource = R.layout.toolbar
            toolbar = stubToolbar.inflate() as Toolbar
        }

        // The contentArea is only styled on tablets
        val contentArea = findViewById<CardView>(R.id.contentArea)
        
        // Apply styling based on the theme
        val container = findViewById<LinearLayoutCompat>(R.id.container)
        if (PhotoSyncApp.isTablet()) {
            contentArea?.setCardBackgroundColor(ResourcesCompat.getColor(
                    resources,
                    PhotoSyncApp.getResourceForTheme(R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark),
                    null
            ))
            // Fragment background on top of the card background
            container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark))
        } else {
            container.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark))
        }

        // Find the title view of the inflated toolbar
        if (toolbar != null) {
            // Only the full toolbar becomes the support action bar, so supportActionBar and the Up
            // button depend on this branch.
            toolbarTitle = toolbar!!.findViewById(R.id.toolbar_title)
            setSupportActionBar(toolbar)
        }
        if (simpleToolbar != null) {
            toolbarTitle = simpleToolbar!!.findViewById(R.id.title)

            simpleToolbarCancelButton = simpleToolbar!!.findViewById(R.id.closeButton)
            if (simpleToolbarCancelButton != null) {
                simpleToolbarCancelButton!!.setBackgroundResource(
                        PhotoSyncApp.getResourceForTheme(
                                R.drawable.preference_top_toolbar_button_background_light,
                                R.drawable.preference_top_toolbar_button_background_dark
                        )
                )
                simpleToolbarCancelButton!!.setTextColor(
                        ResourcesCompat.getColorStateList(
                                resources,
                                PhotoSyncApp.getResourceForTheme(
                                R.color.preference_top_toolbar_button_text_color_light,
                                R.color.preference_top_toolbar_button_text_color_dark),
                                null
                        )
                )
                // The close button skips popOrClose and the back stack, and closes the activity
                // directly.
                simpleToolbarCancelButton!!.setOnClickListener(View.OnClickListener { finishActivity() })
            }
        }
        
        // Edit toolbar container
        editToolbar = findViewById(R.id.toolbar_bottom_edit_layout)
        // Edit button
        editButton = findViewById(R.id.edit_button)
        if (editButton != null)
            editButton!!.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.edit_button_off_light, R.drawable.edit_button_off_dark))
        editButton?.setTextColor(ResourcesCompat.getColor(
                resources,
                PhotoSyncApp.getResourceForTheme(R.color.TBEditButtonTextColorOffLight, R.color.TBEditButtonTextColorOffDark),
                null
        ))
        // The listener is read at click time, so editButtonListener can be set or swapped later
        // without rebinding.
        editButton?.setOnClickListener {
            editButtonListener?.onClick(it)
        }
        // Add button
        addButton = findViewById(R.id.add_button)
        if (addButton != null) {
            val drawable = addButton?.drawable
            if (drawable != null) {
                DrawableCompat.setTintList(drawable, PhotoSyncApp.buttonImageColorStateList(R.color.TBImageButtonColorLight, R.color.TBImageButtonColorDark))
            }
        }
        addButton?.setOnClickListener {
            addButtonListener?.onClick(it)
        }

        // Styling for the divider lines
        var divider = findViewById<View>(R.id.toolbar_divider)
        divider?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBToolbarDividerColorLight, R.color.TBToolbarDividerColorDark))
        divider = findViewById<View>(R.id.bottom_toolbar_divider)
        divider?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBToolbarDividerColorLight, R.color.TBToolbarDividerColorDark))

        // With the simple toolbar no support action bar was set, so there is no Up button to
        // enable.
        if (!isSimpleToolbar) {
            // Get a support ActionBar corresponding to this toolbar
            val ab = supportActionBar

            // Enable the Up button
            ab?.setDisplayHomeAsUpEnabled(true)
            ab?.setHomeButtonEnabled(true)
        }

        fixOrientation(this, false)
    }
    
    /**
     * Only override pending transitions on a tablet. On the smartphone, the default activity transition is used.
     */
    override fun finish() {
        // overridePendingTransition is called after super.finish so the fade applies to this
        // close.
        super.finish()
        if (PhotoSyncApp.isTablet()) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val url = intent.data
        url?.getQueryParameter("code")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
    }

    companion object {
        private const val TAG = "CustomSettingsActivity"
    }
}
