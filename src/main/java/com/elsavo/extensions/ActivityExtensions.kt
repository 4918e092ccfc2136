/*
 * Extension functions for Android activities, windows, dialog fragments and views that control
 * screen orientation, system bar colors and visibility, window size, activity launching, window
 * transitions and the soft keyboard. Many read app-wide values from PhotoSyncApp, such as tablet
 * detection, screen and bar sizes, the theme and the main activity. Launch helpers build an Intent
 * for a class plus optional extras and start it through an ActivityResultLauncher, moving to
 * PhotoSyncApp.uiScope when the caller is off the UI thread. Bar styling sets the bar-backgrounds
 * flag, then sets icon appearance and colors only from API 27 upward. Transition setters inflate
 * transition resources and exclude the status and navigation bar backgrounds from them.
 */
package com.elsavo.extensions

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.widget.EditText

import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.AnimRes
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HUDActivity
import com.elsavo.photosync.activities.HUDAlertDialog
import com.elsavo.photosync.listeners.KeyboardVisibilityListener
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.media.ScreenshotListener

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * Resolves a theme attribute, following references, and returns the raw data of the result, which
 * for a color attribute is the ARGB value; an attribute the theme doesn't define yields 0.
 */
fun Activity.themeColorForAttribute(@AttrRes resId: Int): Int {
    val typedValue = TypedValue()
    val theme = theme
    val resolved = theme.resolveAttribute(resId, typedValue, true)
    return if (resolved) typedValue.data else 0
}

/**
 * Locks the activity to portrait on phones and on tablets whose smaller screen side is under 740
 * dp; larger tablets keep their current orientation. Example: a tablet of 800 x 1280 dp has a
 * smaller side of 800, so nothing changes; one of 600 x 960 dp gets locked.
 */
fun Activity.fixOrientation(backgroundDimmingIsEnabled: Boolean = true) {
    if (!PhotoSyncApp.isTablet() || min(PhotoSyncApp.screenHeightDP(), PhotoSyncApp.screenWidthDP()) < 740) {
        // Setting requestedOrientation can throw IllegalStateException; the exception is swallowed
        // so the dimming step below still runs.
        try {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        } catch (_: IllegalStateException) {
            // Ignore
        }
        // Dimming is only ever turned off here, and only when orientation is locked; passing true
        // leaves the window's current dim flag untouched.
        if (!backgroundDimmingIsEnabled) {
            window.isBackgroundDimmingEnabled = false
        }
    }
}

/**
 * Undoes fixOrientation's lock by letting the system choose the orientation again, ignoring the
 * same IllegalStateException.
 */
fun Activity.releaseOrientation() {
    try {
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
    } catch (_: IllegalStateException) {
        // Ignore
    }
}

/**
 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the bar colors set below; the colors
 * come from theme attributes, so a theme without them gets 0.
 */
fun Activity.styleSystemBars() {
    window.setFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    // Fill the navigation bar and status bar with the app's standard colors
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        window.navigationBarColor = this.themeColorForAttribute(R.attr.TBNavigationbarColor)
        window.statusBarColor = this.themeColorForAttribute(R.attr.TBStatusbarColor)
    }
}

/**
 * True asks for dark icons on a light navigation bar; below API 27 the call does nothing.
 */
fun Activity.navigationBarAppearanceLight(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = value
    }
}

/**
 * Returns one of the Configuration.ORIENTATION_* constants from the current resources, not the
 * requested orientation.
 */
fun Activity.getCurrentScreenOrientation(): Int {
        return resources.configuration.orientation
    }

/**
 * Sets the width of the dialog's window to the given number of dp; the height wraps its content.
 */
fun DialogFragment.setWidthDP(width: Int) {
    // Does nothing when the fragment has no dialog or the dialog has no window yet, so it only
    // takes effect once the dialog exists.
    dialog?.window?.setLayout(PhotoSyncApp.px(width), ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Sizes the window to the full screen, taking the heights of the bars to spare, as reported by
 * PhotoSyncApp, off the long side. The short screen side becomes the width in portrait and the
 * height otherwise. Example: portrait, screen 1080 x 2400, sparing only a 60 status bar gives
 * offset 60 and a layout of 1080 x 2340.
 */
fun Activity.windowToFullSize(spareStatusbar: Boolean, spareNavigationbar: Boolean) {
    var offset = 0

    if (spareStatusbar) {
        offset += PhotoSyncApp.statusBarHeight
    }
    if (spareNavigationbar) {
        offset += PhotoSyncApp.navigationBarHeight
    }

    // Taking min and max makes the result depend only on the configuration's orientation, not on
    // which of the two screen values is larger.
    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        val possibleHeight = PhotoSyncApp.screenHeight()
        val possibleWidth = PhotoSyncApp.screenWidth()
        window.setLayout(min(possibleHeight, possibleWidth), max(possibleHeight, possibleWidth) - offset)
    } else {
        val possibleHeight = PhotoSyncApp.screenHeight()
        val possibleWidth = PhotoSyncApp.screenWidth()
        window.setLayout(max(possibleHeight, possibleWidth), min(possibleHeight, possibleWidth) - offset)
    }
}

/**
 * Phones launch cls from this activity with the screenshot scene transition. Tablets route through
 * PhotoSyncApp.mainActivity, which launches through the same contract with fade animations; if
 * mainActivity is null on a tablet, nothing is launched.
 */
fun Activity.startTabletAwareActivity(cls: Class<*>, contract: ActivityResultLauncher<Intent>, bundle: Bundle?) {
    if (!PhotoSyncApp.isTablet()) {
        startActivityFor(cls, contract, bundle)
    } else {
        PhotoSyncApp.mainActivity?.let {
            it.startFloatingActivityFor(
                cls,
                contract,
                bundle,
                R.anim.fade_in,
                R.anim.fade_out
            )
        }
    }
}

/**
 * Launches cls through contract with a scene transition that shares the status and navigation bar
 * backgrounds. The launch only happens inside the screenshot callback, so it always follows the
 * capture of this window, and the window's background is set to Screenshot.image first.
 */
fun Activity.startActivityFor(cls: Class<*>, contract: ActivityResultLauncher<Intent>, extras: Bundle?) {
    // Placeholder views named A and B keep two shared-element pairs available when the system bar
    // background views can't be found.
    var statusBarPair = Pair.create(View(this), "A")
    var navigationBarPair = Pair.create(View(this), "B")
    val statusBar = findViewById<View>(android.R.id.statusBarBackground)
    if (statusBar != null)
        // These are the transition names the framework gives the bar background views, so both
        // windows can match them during the transition.
        statusBarPair = Pair.create(statusBar, "android:status:background")
    val navBar = findViewById<View>(android.R.id.navigationBarBackground)
    if (navBar != null)
        navigationBarPair = Pair.create(navBar, "android:navigation:background")

    val intent = Intent(this, cls)
    extras?.let {
        intent.putExtras(it)
    }

    // Nothing is launched until the capture calls back; the callback checks its thread so that
    // setting the background and launching run on the UI thread, directly or through uiScope.
    Screenshot.takeImage(window, object : ScreenshotListener {
        override fun onCompleted(image: Bitmap?) {
            if (PhotoSyncApp.isRunningOnUIThread()) {
                window.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))
                try {
                    // An IllegalStateException from launching, such as one from an unregistered
                    // launcher, is logged with the class name and not rethrown.
                    contract.launch(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this@startActivityFor, statusBarPair, navigationBarPair))
                } catch (_: IllegalStateException) {
                    Logger.getLogger("ActivityExtensions").error(PhotoSyncApp.logInfo + "Error launching activity ${cls.simpleName}")
                }
            } else {
                PhotoSyncApp.uiScope.launch {
                    window.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image))
                    try {
                        contract.launch(
                            intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@startActivityFor, statusBarPair, navigationBarPair)
                        )
                    } catch (e: IllegalStateException) {
                        // Unlike the branch above, this log line also includes the exception
                        // message.
                        Logger.getLogger("ActivityExtensions").error(PhotoSyncApp.logInfo + "Error launching activity ${cls.simpleName}: ${e.message}")
                    }
                }
            }
        }
    })
}

/**
 * Opens HUDAlertDialog through contract; a calling HUDActivity is made invisible first and stays
 * so unless something calls setVisible(true) on it again.
 */
fun Activity.startAlertDialogFor(contract: ActivityResultLauncher<Intent>, extras: Bundle?) {
    val intent = Intent(this, HUDAlertDialog::class.java)
    extras?.let {
        intent.putExtras(it)
    }

    if (this is HUDActivity) {
        if (PhotoSyncApp.isRunningOnUIThread()) {
            this.setVisible(false)
        } else {
            PhotoSyncApp.uiScope.launch {
                this@startAlertDialogFor.setVisible(false)
            }
        }
    }
    // Off the UI thread the hide and the launch are queued as two separate coroutines, with the
    // hide queued first.
    if (PhotoSyncApp.isRunningOnUIThread()) {
        contract.launch(intent)
    } else {
        PhotoSyncApp.uiScope.launch {
            contract.launch(intent)
        }
    }
}

/**
 * Same flow as startAlertDialogFor but for any cls: a calling HUDActivity is hidden, then cls is
 * launched on the UI thread or via uiScope.
 */
fun Activity.startHUDFor(cls: Class<*>, contract: ActivityResultLauncher<Intent>, extras: Bundle?) {
    val intent = Intent(this, cls)
    extras?.let {
        intent.putExtras(it)
    }

    if (this is HUDActivity) {
        if (PhotoSyncApp.isRunningOnUIThread()) {
            this.setVisible(false)
        } else {
            PhotoSyncApp.uiScope.launch {
                this@startHUDFor.setVisible(false)
            }
        }
    }
    if (PhotoSyncApp.isRunningOnUIThread()) {
        contract.launch(intent)
    } else {
        PhotoSyncApp.uiScope.launch {
            contract.launch(intent)
        }
    }
}

/**
 * Unlike the launcher overloads, this one has no UI thread check and delivers no result.
 */
fun Activity.startFloatingActivityFor(cls: Class<*>, extras: Bundle?) {
    val intent = Intent(this, cls)
    extras?.let {
        intent.putExtras(it)
    }

    this.startActivity(intent)
}

/**
 * Launcher overload without animations; the launch runs directly on the UI thread or is queued on
 * uiScope.
 */
fun Activity.startFloatingActivityFor(cls: Class<*>, contract: ActivityResultLauncher<Intent>, extras: Bundle?) {
    val intent = Intent(this, cls)
    extras?.let {
        intent.putExtras(it)
    }

    if (PhotoSyncApp.isRunningOnUIThread()) {
        contract.launch(intent)
    } else {
        PhotoSyncApp.uiScope.launch {
            contract.launch(intent)
        }
    }
}

fun Activity.startFloatingActivityFor(cls: Class<*>, extras: Bundle?, @AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
    val intent = Intent(this, cls)
    extras?.let {
        intent.putExtras(it)
    }

    this.startActivity(intent)
    // overridePendingTransition has to follow startActivity directly to take effect, hence the
    // order of these two calls.
    this.overridePendingTransition(enterAnim, exitAnim)
}

/**
 * Used by startTabletAwareActivity on tablets, with fade animations.
 */
fun Activity.startFloatingActivityFor(cls: Class<*>, contract: ActivityResultLauncher<Intent>, extras: Bundle?, @AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
    val intent = Intent(this, cls)
    extras?.let {
        intent.putExtras(it)
    }

    // Off the UI thread, the launch and the transition override are posted to uiScope together.
    if (PhotoSyncApp.isRunningOnUIThread()) {
        contract.launch(intent)
        // The override comes right after the launch, so it applies to the transition that launch
        // starts.
        this.overridePendingTransition(enterAnim, exitAnim)
    } else {
        PhotoSyncApp.uiScope.launch {
            contract.launch(intent)
            this@startFloatingActivityFor.overridePendingTransition(enterAnim, exitAnim)
        }
    }
}

/**
 * True asks for dark status bar icons; below API 27 nothing changes.
 */
fun Activity.statusBarAppearanceLight(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = value
    }
}

/**
 * Forces light bar icons and fixed dark bar colors whatever the current theme; the flag is set on
 * every API level, the rest only from API 27.
 */
fun Activity.darkThemeSystemBars() {
    window.setFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Light icons/texts in all bars
        insetsController.isAppearanceLightNavigationBars = false
        insetsController.isAppearanceLightStatusBars = false

        window.navigationBarColor = ResourcesCompat.getColor(resources, R.color.TBSettingsNavigationbarColorDark, null)
        window.statusBarColor = ResourcesCompat.getColor(resources, R.color.TBSettingsStatusbarColorDark, null)
    }
}

/**
 * Hides both bars and lets a swipe reveal them briefly; unlike hideSystemBars it also sets that
 * swipe behavior.
 */
fun Activity.fullScreen() {
    val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
    // Configure the behavior of the hidden system bars
    windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

    // Hide the system bars.
    windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
}

/**
 * Same colors as the no-argument styleSystemBars, plus explicit icon appearance for each bar; true
 * means dark icons for a light bar.
 */
fun Activity.styleSystemBars(lightStatusbar: Boolean, lightNavigationbar: Boolean) {
    window.setFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    // Fill the navigation bar and status bar with the app's standard colors
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)

        insetsController.isAppearanceLightNavigationBars = lightNavigationbar
        insetsController.isAppearanceLightStatusBars = lightStatusbar

        window.navigationBarColor = this.themeColorForAttribute(R.attr.TBNavigationbarColor)
        window.statusBarColor = this.themeColorForAttribute(R.attr.TBStatusbarColor)
    }
}

/**
 * Colors are ARGB values, not resource ids. useLightControls selects light icons, so both
 * appearance flags receive its negation: true sets isAppearanceLight to false, giving light icons
 * on the given colors.
 */
fun Activity.styleSystemBarsWith(statusBarColor: Int, navigationBarColor: Int, useLightControls: Boolean) {
    window.setFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    // Fill the navigation bar and status bar with the given colors
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)

        insetsController.isAppearanceLightNavigationBars = !useLightControls
        insetsController.isAppearanceLightStatusBars = !useLightControls

        window.navigationBarColor = navigationBarColor
        window.statusBarColor = statusBarColor
    }
}

/**
 * Each show and hide helper here creates a fresh controller for the window and changes only the
 * bar type it names; the swipe behavior is left as it is.
 */
fun Activity.hideStatusBar() {
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
}

fun Activity.showStatusBar() {
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
}

fun Activity.hideNavigationBar() {
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
}

fun Activity.showNavigationBar() {
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.show(WindowInsetsCompat.Type.navigationBars())
}

fun Activity.hideSystemBars() {
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
}

fun Activity.showSystemBars() {
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
}

/**
 * Takes a light and a dark color resource for each bar and lets PhotoSyncApp.getResourceForTheme
 * choose one of each pair before resolving it with the activity's resources.
 */
fun Activity.styleSystemBars(@ColorRes statusbarColorLight: Int, @ColorRes statusbarColorDark: Int, @ColorRes navigationbarColorLight: Int, @ColorRes navigationbarColorDark: Int, lightStatusbar: Boolean, lightNavigationbar: Boolean) {
    window.setFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    // Fill the navigation bar and status bar with the colors matching the current theme
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)

        insetsController.isAppearanceLightNavigationBars = lightNavigationbar
        insetsController.isAppearanceLightStatusBars = lightStatusbar

        window.navigationBarColor = ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(navigationbarColorLight, navigationbarColorDark), null)
        window.statusBarColor = ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(statusbarColorLight, statusbarColorDark), null)
    }
}

/**
 * Styling keyed to PhotoSyncApp.themeValue rather than an activity theme, resolved through
 * PhotoSyncApp.resources. In dark theme only the navigation bar color changes; in any other theme
 * the window also gets the bar-backgrounds flag and its systemUiVisibility is replaced by the
 * light-navigation-bar flag alone, clearing any other visibility flags set before.
 */
fun Window.styleBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
            this.navigationBarColor = ResourcesCompat.getColor(PhotoSyncApp.resources, R.color.TBPrimaryColorDark, null)
        } else {
            this.navigationBarColor = ResourcesCompat.getColor(PhotoSyncApp.resources, R.color.TBPrimaryColorLight, null)
            this.setFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.decorView.rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}

/**
 * True lets content extend behind the system bars, since the decor no longer fits system windows.
 * The navigation bar is hidden until swiped; only the light theme asks for dark status bar icons,
 * and other themes leave that setting as it was.
 */
fun Window.hideNavigation(contentBehindStatusbar: Boolean) {
    WindowCompat.setDecorFitsSystemWindows(this, !contentBehindStatusbar)
    val windowInsetsController = WindowInsetsControllerCompat(this, this.decorView)
    windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
    // Configure the behavior of the hidden system bars
    windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_LIGHT) {
        windowInsetsController.isAppearanceLightStatusBars = true
    }
}

/**
 * Hides status and navigation bars without setting a swipe behavior, so the controller's current
 * behavior stays.
 */
fun Window.fullscreenMode() {
    val windowInsetsController = WindowInsetsControllerCompat(this, this.decorView)
    windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
}

/**
 * The assignment replaces, rather than adds to, the decor view's flags; IMMERSIVE keeps the bars
 * hidden while the user interacts, until they swipe from an edge.
 */
fun Window.hideSystemUI() {
    // Immersive mode: hide status and navigation bars, lay out content behind them
    this.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
}

/**
 * Drops the hide and immersive flags but keeps the layout flags, so content stays laid out behind
 * the bars when they reappear.
 */
fun Window.showSystemUI() {
    // Show the bars again while keeping the full-screen layout
    this.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
}

/**
 * Reads and sets FLAG_DIM_BEHIND in the window's layout params; only that one bit is read or
 * changed.
 */
var Window.isBackgroundDimmingEnabled: Boolean
    get() {
        val lp = attributes
        val flags = lp.flags
        // Example: flags of 0x102 masked with FLAG_DIM_BEHIND (0x2) give 0x2, so the getter
        // returns true.
        return flags and FLAG_DIM_BEHIND == FLAG_DIM_BEHIND
    }
    set(value) {
        if (value) {
            this.addFlags(FLAG_DIM_BEHIND)
        }
        else {
            this.clearFlags(FLAG_DIM_BEHIND)
        }
    }

/**
 * post runs the block on the UI thread once the view is attached, where a window insets controller
 * can be found; with no controller, nothing happens.
 */
fun EditText.showKeyboard(requestFocus: Boolean) {
    // Post to UI thread
    post {
        if (requestFocus) {
            this.requestFocus()
        }
        val controller = ViewCompat.getWindowInsetsController(this)
        controller?.show(WindowInsetsCompat.Type.ime())
    }
}

/**
 * Same posting pattern as showKeyboard; focus is left unchanged.
 */
fun EditText.hideKeyboard() {
    // Post to UI thread
    post {
        val controller = ViewCompat.getWindowInsetsController(this)
        controller?.hide(WindowInsetsCompat.Type.ime())
    }
}

/**
 * Reads IME visibility from the root window insets; a view with no insets, such as a detached one,
 * reports false.
 */
val View.keyboardIsVisible: Boolean
    get() {
        return ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true
    }

@Suppress("unused")
fun AppCompatActivity.setExitTransitionNone() {
    // Null removes the exit transition, so this window plays none when another activity starts
    // over it.
    window.exitTransition = null
}

/**
 * The bar background views are excluded so the system bars stay put while the content slides; the
 * same exclusion appears in each transition setter below.
 */
fun AppCompatActivity.setExitTransitionSlideOutToBottom() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_out_to_bottom)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.exitTransition = transition
}

@Suppress("unused")
fun AppCompatActivity.setEnterTransitionNone() {
    window.enterTransition = null
}

@Suppress("unused")
fun AppCompatActivity.setEnterTransitionFadeIn() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.fade_in)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.enterTransition = transition
    // Overlap lets the enter transition start without waiting for the previous window's exit
    // transition to finish.
    window.allowEnterTransitionOverlap = true
}

fun AppCompatActivity.setEnterTransitionSlideInFromBottom() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_bottom)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.enterTransition = transition
    window.allowEnterTransitionOverlap = true
}

fun AppCompatActivity.setEnterTransitionSlideInFromRight() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_right)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.enterTransition = transition
    window.allowEnterTransitionOverlap = true
}

/**
 * FragmentActivity versions of the AppCompatActivity setters above; where both exist, an
 * AppCompatActivity receiver resolves to the more specific AppCompatActivity one.
 */
fun FragmentActivity.setExitTransitionNone() {
    window.exitTransition = null
}

/**
 * Fade-out has no AppCompatActivity version, so AppCompatActivity receivers also use this one.
 */
fun FragmentActivity.setExitTransitionFadeOut() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.fade_out)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.exitTransition = transition
}

fun FragmentActivity.setExitTransitionSlideOutToBottom() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_out_to_bottom)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.exitTransition = transition
}

@Suppress("unused")
fun FragmentActivity.setEnterTransitionNone() {
    window.enterTransition = null
}

@Suppress("unused")
fun FragmentActivity.setEnterTransitionSlideInFromBottom() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_bottom)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.enterTransition = transition
    window.allowEnterTransitionOverlap = true
}

@Suppress("unused")
fun FragmentActivity.setEnterTransitionSlideInFromRight() {
    val transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_right)
    transition.excludeTarget(android.R.id.statusBarBackground, true)
    transition.excludeTarget(android.R.id.navigationBarBackground, true)
    window.enterTransition = transition
    window.allowEnterTransitionOverlap = true
}

/**
 * Set a keyboard listener for a Activity
 */
fun Activity.setKeyboardVisibilityListener(onKeyboardVisibilityListener: KeyboardVisibilityListener) {
    // Watches the first child of the content view, so the content must already be set; after each
    // global layout the window's visible frame is compared with the root view's height.
    val parentView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
    parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        private var alreadyOpen = false
        // The threshold is 100 + 48 = 148 dp, converted to pixels on each layout pass.
        private val defaultKeyboardHeightDP = 100
        private val EstimatedKeyboardDP = defaultKeyboardHeightDP + 48
        private val rect = Rect()

        override fun onGlobalLayout() {
            val estimatedKeyboardHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                EstimatedKeyboardDP.toFloat(),
                parentView.resources.displayMetrics
            ).toInt()
            parentView.getWindowVisibleDisplayFrame(rect)
            // Example: a root of 2400 px and a visible frame from 80 to 1500 gives 2400 - 1420 =
            // 980 px; at density 2.75 the threshold is 407 px, so the keyboard counts as shown.
            val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
            val isShown = heightDiff >= estimatedKeyboardHeight

            // alreadyOpen starts false, so the listener is only called on a change, and its first
            // call can only report true.
            if (isShown == alreadyOpen) {
                // Keyboard state hasn't changed
                return
            }
            alreadyOpen = isShown
            onKeyboardVisibilityListener.onVisibilityChanged(isShown)
        }
    })
}
