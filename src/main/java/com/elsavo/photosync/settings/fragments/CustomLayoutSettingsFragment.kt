/*
 * Base fragment for settings screens that manages the host's action bar. It sets the title, places
 * a themed Done or command button as the action bar's custom view, and slides an edit toolbar in
 * or out. Subclasses call setActionBar or addCommandButtonWithTitle, and onViewCreated registers a
 * back-stack listener. When entries are popped and this fragment is on top again, that listener
 * restores its title and button. Editable subclasses set isEditable and override
 * getHasEditableContent, so that onResume, onPause and onDestroy drive the host's edit toolbar and
 * edit mode.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.transition.TransitionInflater
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

open class CustomLayoutSettingsFragment : Fragment() {
    /**
     * Set by setActionBar, then reused by centerTitle to find the title view and by
     * updateActionbarTitle when this fragment returns to the top.
     */
    protected var fragmentTitle: String? = null
    /**
     * Back-stack entry count seen at the last change. A drop below it means a pop: going from 3 to
     * 2 triggers backStackChanged, but going from 2 to 3 does not. It starts at 0, so the first
     * change is never treated as a pop.
     */
    private var stackCount = 0

    /**
     * Scopes for subclasses, one per dispatcher: IO for network work, Default for CPU work and
     * Main for UI updates.
     */
    protected val networkScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * addCommandButtonWithTitle clears doneButton, so showDoneButton and hideDoneButton do nothing
     * after a command button replaces it.
     */
    private var commandButton: AppCompatButton? = null
    private var doneButton: AppCompatButton? = null
    /**
     * Kept so that onDestroyView can unregister the exact instance that onViewCreated added.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * Subclasses must set these before onViewCreated runs, because that is where showAddButton is
     * passed to the host and the edit toggle is installed.
     */
    protected var isEditable = false
    protected var showAddButton = false

    companion object {
        val TAG: String = "CustomLayoutSettingsFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        // The slide-in-from-right transition plays when this fragment is added.
        enterTransition = inflater.inflateTransition(R.transition.slide_in_from_right)
    }

    override fun onResume() {
        super.onResume()
        // Re-decides the edit toolbar on every resume, pairing with the slide-out in onPause.
        resumeEditableContent()
    }

    /**
     * Searches the whole window for views whose text matches fragmentTitle. With several matches
     * it takes the first one whose parent is a Toolbar; with exactly one it takes that view. The
     * chosen view is stretched to full width and its text centred, and nothing happens when no
     * view matches.
     */
    protected fun centerTitle() {
        val outViews = ArrayList<View>()
        activity?.window?.decorView?.findViewsWithText(
            outViews,
            fragmentTitle,
            View.FIND_VIEWS_WITH_TEXT
        )
        if (outViews.size > 0) {
            val tv: AppCompatTextView?
            if (outViews.size != 1) {
                tv = outViews.firstOrNull { it.parent is Toolbar } as AppCompatTextView?
            } else {
                tv = outViews[0] as AppCompatTextView
            }
            tv?.apply {
                val params =
                    tv.layoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                tv.layoutParams = params
                tv.textAlignment =
                    View.TEXT_ALIGNMENT_CENTER
            }
        }
    }

    /**
     * Stores the title so later back-stack changes can reapply it, sets the title and up arrow on
     * the host's action bar, enables custom views, then places the button from addCustomButton.
     * Does nothing when detached.
     */
    protected open fun setActionBar(title: String, homeAsUpEnabled: Boolean, customEnabled: Boolean) {
        activity?.let {
            fragmentTitle = title
            val actionBar = (it as SettingsActivity).supportActionBar
            actionBar?.title = fragmentTitle
            actionBar?.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
            actionBar?.setDisplayShowCustomEnabled(true)
            addCustomButton()
        }
    }

    /**
     * Hook for subclasses to place a different button; the default is Done.
     */
    protected open fun addCustomButton() {
        addDoneButton()
    }

    override fun onDestroyView() {
        // Unregisters the listener with the view, so it stops firing for a destroyed view; a
        // recreated view registers a fresh one.
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // An editable fragment turns the host's edit mode off as it goes away.
        if (isEditable) {
            (activity as SettingsActivity?)?.editMode = false
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Hides the edit toolbar while paused; onResume decides again whether to show it.
        if (isEditable) {
            (activity as SettingsActivity?)?.slideOutEditToolbar()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The empty listener consumes clicks, so taps on blank areas do not reach views lying
        // underneath.
        view.setOnClickListener { /*consume*/ }

        (activity)?.let { fragmentActivity ->
            val listener = FragmentManager.OnBackStackChangedListener {
                if (stackCount > fragmentActivity.supportFragmentManager.backStackEntryCount) {
                    backStackChanged()
                }
                // Updated after the comparison, so the next change is measured against this count.
                stackCount = fragmentActivity.supportFragmentManager.backStackEntryCount
            }
            backStackListener = listener
            fragmentActivity.supportFragmentManager.addOnBackStackChangedListener(listener)
            // Editable fragments tell the host whether to show the add button and make its edit
            // button flip the host's editMode.
            if (isEditable) {
                (fragmentActivity as CustomSettingsActivity).editToolbarShowAddButton = showAddButton
                (fragmentActivity as SettingsActivity).editButtonListener = View.OnClickListener {
                    (fragmentActivity as SettingsActivity).editMode = !(fragmentActivity as SettingsActivity).editMode
                }
            }
        }
    }

    protected fun addDoneButton() {
        (activity)?.let {
            // Inflated without a parent because setCustomView below attaches it to the action bar.
            doneButton = layoutInflater.inflate(R.layout.preference_top_toolbar_button, null) as AppCompatButton
            doneButton?.text =
                resourceTranslation(
                    R.string.done
                )
            doneButton?.setBackgroundResource(
                PhotoSyncApp.INSTANCE.getResourceForTheme(
                    R.drawable.preference_top_toolbar_button_background_light,
                    R.drawable.preference_top_toolbar_button_background_dark
                )
            )
            doneButton?.setTextColor(
                ResourcesCompat.getColorStateList(
                    resources,
                    PhotoSyncApp.INSTANCE.getResourceForTheme(
                        R.color.preference_top_toolbar_button_text_color_light,
                        R.color.preference_top_toolbar_button_text_color_dark
                    ),
                    null
                )
            )
            doneButton?.setOnClickListener {
                // Done ends the whole settings flow through the host.
                finishParentActivity()
            }

            val actionBar = (it as AppCompatActivity).supportActionBar
            val params =
                ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.END
                )
            // The right margin is PhotoSyncApp.px(6), half the 12 that the command button uses.
            params.setMargins(0, 0, PhotoSyncApp.px(6), 0)
            actionBar?.setCustomView(doneButton, params)
        }
    }

    protected fun addCommandButtonWithTitle(title: String, listener: View.OnClickListener) {
        (activity)?.let {
            // The Done reference is dropped because setCustomView below replaces it.
            doneButton = null
            commandButton = layoutInflater.inflate(R.layout.preference_top_toolbar_button, null) as AppCompatButton
            commandButton?.text = title
            commandButton?.setBackgroundResource(
                PhotoSyncApp.INSTANCE.getResourceForTheme(
                    R.drawable.preference_top_toolbar_button_background_light,
                    R.drawable.preference_top_toolbar_button_background_dark
                )
            )
            commandButton?.setTextColor(
                ResourcesCompat.getColorStateList(
                    resources,
                    PhotoSyncApp.INSTANCE.getResourceForTheme(
                        R.color.preference_top_toolbar_button_text_color_light,
                        R.color.preference_top_toolbar_button_text_color_dark
                    ),
                    null
                )
            )
            // Clicks are forwarded to the caller's listener.
            commandButton?.setOnClickListener { view -> listener.onClick(view) }

            val actionBar = (it as AppCompatActivity).supportActionBar
            val params =
                ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.END
                )
            params.setMargins(0, 0, PhotoSyncApp.px(12), 0)
            actionBar?.setCustomView(commandButton, params)
        }
    }

    /**
     * These toggles act only on the current command button and do nothing before
     * addCommandButtonWithTitle has run.
     */
    protected fun disableCommandButton() {
        commandButton?.isEnabled = false
    }

    protected fun enableCommandButton() {
        commandButton?.isEnabled = true
    }

    protected fun showCommandButton() {
        commandButton?.visibility = View.VISIBLE
    }

    protected fun hideCommandButton() {
        commandButton?.visibility = View.GONE
    }

    protected fun showDoneButton() {
        doneButton?.visibility = View.VISIBLE
    }

    protected fun hideDoneButton() {
        doneButton?.visibility = View.GONE
    }

    private fun finishParentActivity() {
        (activity)?.let {
            (it as CustomSettingsActivity).doneWithSettings()
        }
    }

    /**
     * The last fragment in the manager whose class name starts with the app package counts as the
     * top one, which skips fragments from other packages. Returns true only if that fragment is
     * this instance, and false when detached or when there are no fragments.
     */
    protected fun getOnTopOfStack(): Boolean {
        val activeFragment = (activity)?.let {
            if (it.supportFragmentManager.fragments.size > 0) {
                it.supportFragmentManager.fragments.filter { f ->
                    f::class.java.name.startsWith("com.elsavo.photosync")
                }.last()
            } else {
                null
            }
        }
        return activeFragment == this
    }

    /**
     * Called by the back-stack listener only after a pop. It first restores the action bar, then
     * refreshes the edit toolbar if this fragment is on top.
     */
    protected open fun backStackChanged() {
        updateActionbarTitle()
        if (getOnTopOfStack()) {
            resumeEditableContent()
        }
    }

    /**
     * The title and button are reapplied only when on top, so a pop that exposes a different
     * fragment leaves that fragment's setup untouched.
     */
    private fun updateActionbarTitle() {
        activity?.let {
            val actionBar = (it as SettingsActivity).supportActionBar
            if (getOnTopOfStack()) {
                actionBar?.title = fragmentTitle
                actionBar?.setDisplayShowCustomEnabled(true)
                addCustomButton()
            }
        }
    }

    /**
     * An editable fragment slides the toolbar in only when getHasEditableContent is true and
     * otherwise leaves it as it is. A non-editable fragment slides it out whenever attached.
     */
    private fun resumeEditableContent() {
        if (isEditable) {
            val currentActivity = activity
            if (currentActivity != null && getHasEditableContent()) {
                (currentActivity as SettingsActivity).slideInEditToolbar()
            }
        } else {
            activity?.let {
                (it as SettingsActivity).slideOutEditToolbar()
            }
        }
    }

    /**
     * Defaults to false, so an editable subclass must override this for the edit toolbar to
     * appear.
     */
    protected open fun getHasEditableContent() = false
}
