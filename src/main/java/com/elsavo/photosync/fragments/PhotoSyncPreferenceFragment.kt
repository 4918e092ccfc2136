/*
 * Base preference fragment that drives a settings activity it casts to CustomSettingsActivity: it
 * sets the action bar title and a Done, command or progress view as the custom view, controls the
 * activity's slide-in edit toolbar and shared edit mode, and restyles the preference RecyclerView
 * with themed dividers. onCreate sets the enter transition. onViewCreated registers a back stack
 * listener, captures the RecyclerView and optional tab views, and wires the edit and add buttons.
 * onResume rewires that edit content, onPause slides the edit toolbar out, and onDestroy removes
 * the listener and cancels the three coroutine scopes. Subclasses supply content through
 * onCreatePreferences, addEntries, populateSettings and addButtonClick, and can replace the Done
 * button by overriding addCustomButton.
 */
package com.elsavo.photosync.fragments

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.PreferencesDividerDecoration
import com.elsavo.photosync.views.ProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class PhotoSyncPreferenceFragment : PreferenceFragmentCompat() {
    /**
     * The JVM names on this accessor pair are needed because Kotlin would otherwise generate
     * getRoot and setRoot, which would clash with the explicit functions below. Subclasses are
     * expected to assign the screen whose tree setEditMode and addEntries walk.
     */
    var root: PreferenceScreen? = null
        @JvmName("rootValue") get
        @JvmName("assignRootValue") set
    var preferenceRecyclerView: RecyclerView? = null
    var returnFromPrefFragmentListener: ReturnFromPreferenceFragmentListener? = null
        protected set

    /**
     * None of these scopes is tied to the fragment lifecycle by the library; onDestroy cancels all
     * three, and after that any launch on them does nothing.
     */
    protected val networkScope = CoroutineScope(Dispatchers.IO)

    val defaultScope = CoroutineScope(Dispatchers.Default)
        @JvmName("defaultScopeValue") get

    /**
     * Button, progress and edit-toolbar updates are launched here so they can be requested from
     * any thread. They run on a later main-thread turn, not before the calling function returns.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)
        @JvmName("uiScopeValue") get

    // Accessor forms for the callers that use them.
    fun getRoot(): PreferenceScreen? = root
    fun setRoot(value: PreferenceScreen?) {
        root = value
    }
    fun getDefaultScope(): CoroutineScope = defaultScope
    fun getUiScope(): CoroutineScope = uiScope
    protected fun getOnTopOfStack(): Boolean = onTopOfStack
    protected fun setAllowDividerAfterLastItem(value: Boolean) {
        allowDividerAfterLastItem = value
    }

    private var commandButton: AppCompatButton? = null
    private var doneButton: AppCompatButton? = null

    protected var progressView: ProgressView? = null
    protected var tabComponent: LinearLayoutCompat? = null
    protected var tabLayout: TabLayout? = null
    protected var tabLayoutViewPager: ViewPager? = null

    /**
     * Copied into the activity's editToolbarShowAddButton whenever the edit buttons are wired.
     */
    protected var showAddButton = false
    /**
     * Gates all edit-toolbar handling, and when true, onDestroy switches the activity's edit mode
     * off.
     */
    protected var isEditable = false
    /**
     * When false, resumeEditableContent slides the edit toolbar out even though the fragment is
     * editable.
     */
    protected open val hasEditableContent: Boolean
        get() = true

    protected var fragmentTitle: String? = null
    private var customDivider: Drawable? = null
    private var customDividerDecoration: PreferencesDividerDecoration? = null
    /**
     * Only read in onViewCreated when the divider decoration is built, so a subclass must set it
     * before the view is created for it to take effect.
     */
    protected var allowDividerAfterLastItem = true
        @JvmName("allowDividerAfterLastItemValue") set
    /**
     * Back stack entry count seen at the last change event. A drop below it means an entry was
     * popped.
     */
    private var stackCount = 0
    /**
     * Kept so onDestroy can unregister it, and so onViewCreated registers at most one listener per
     * instance.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * The JVM getter name is changed because the default name would collide with the explicit
     * isProgressSpinnerShowing() function below.
     */
    protected var isProgressSpinnerShowing = false
        @JvmName("progressSpinnerShowingValue") get
    protected fun isProgressSpinnerShowing(): Boolean = isProgressSpinnerShowing

    /**
     * Assigned in onViewCreated with a callback that ignores the result, so reading it before the
     * view exists throws UninitializedPropertyAccessException.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Override in your chosen derived class and add
        // the corresponding XML resouce with setPreferencesFromResource()
    }

    protected open fun addEntries(screen: PreferenceScreen) {
        // Override in derived class and call the addPreferencesFromResource() method
        // on the provided PreferenceScreen object to add the XML entries
    }

    open fun populateSettings() {
        // Override in derived class
    }

    /**
     * Stores the title in fragmentTitle, which updateActionbarTitle and centerTitle reuse later.
     * With no activity nothing changes. On a simple toolbar only the title text is set, and the up
     * and custom-button arguments have no effect.
     */
    fun setActionBar(title: String, homeAsUpEnabled: Boolean, customEnabled: Boolean, hideCustomButton: Boolean = false) {
        activity?.let {
            fragmentTitle = title
            val act = it as CustomSettingsActivity
            if (!act.isSimpleToolbar) {
                val actionBar = act.supportActionBar
                actionBar?.title = fragmentTitle
                actionBar?.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
                if (!hideCustomButton) {
                    actionBar?.setDisplayShowCustomEnabled(true)
                    addCustomButton()
                } else {
                    actionBar?.setDisplayShowCustomEnabled(false)
                }
            } else {
                act.toolbarTitle?.text = fragmentTitle
            }
        }
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches text that contains the title, ignoring
     * case. When there are several hits, the first one whose parent is a Toolbar is picked. A
     * single hit is cast directly, so a non-AppCompatTextView match throws.
     */
    protected fun centerTitle() {
        val texts = java.util.ArrayList<View>()
        activity?.window?.decorView?.findViewsWithText(texts, fragmentTitle, View.FIND_VIEWS_WITH_TEXT)
        if (texts.size > 0) {
            var titleTextView: AppCompatTextView? = null
            if (texts.size == 1) {
                titleTextView = texts[0] as AppCompatTextView
            } else {
                titleTextView = texts.firstOrNull { it.parent is Toolbar } as AppCompatTextView?
            }
            titleTextView?.let {
                val layoutParams = it.layoutParams
                // Widening the view to the parent's width is what lets the centered alignment take
                // effect across the toolbar rather than within a text-sized box.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.textAlignment = View.TEXT_ALIGNMENT_CENTER
                it.layoutParams = layoutParams
            }
        }
    }

    /**
     * Called from setActionBar and updateActionbarTitle each time the title is applied, so an
     * override is rebuilt on every back stack return.
     */
    protected open fun addCustomButton() {
        addDoneButton()
    }

    protected val onTopOfStack: Boolean
        /**
         * Returns false when there is no activity or no fragments. Identity comparison is used, so
         * an equal but different instance never counts as the top.
         */
        @JvmName("onTopOfStackValue") get() {
            activity?.let {
                val fragments = it.supportFragmentManager.fragments
                if (fragments.size > 0) {
                    val photoSyncFragments = java.util.ArrayList<Fragment>()
                    for (fragment in fragments) {
                        val qualifiedName = fragment.javaClass.name
                        if (qualifiedName.startsWith("com.elsavo.photosync")) {
                            photoSyncFragments.add(fragment)
                        }
                    }
                    // Fragments outside the com.elsavo.photosync package are ignored, and the
                    // last one added counts as the top. At least one fragment must match once the
                    // list is non-empty, because last() throws on an empty list.
                    val lastFragment = photoSyncFragments.last()
                    if (lastFragment === this) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Runs after a pop. On the full action bar it restores the title and rebuilds the custom
     * button only for the top fragment. On a simple toolbar every fragment receiving the event
     * writes its own title.
     */
    private fun updateActionbarTitle() {
        activity?.let {
            val act = it as CustomSettingsActivity
            if (!act.isSimpleToolbar) {
                val actionBar = act.supportActionBar
                if (onTopOfStack) {
                    actionBar?.title = fragmentTitle
                    actionBar?.setDisplayShowCustomEnabled(true)
                    addCustomButton()
                }
            } else {
                act.toolbarTitle?.text = fragmentTitle
            }
        }
    }

    private fun finishParentActivity() {
        activity?.let {
            (it as CustomSettingsActivity).doneWithSettings()
        }
    }

    /**
     * Inflates a fresh button on each call and replaces the previous reference. The null parent
     * drops the layout's root params, so the ActionBar.LayoutParams below decide its size and
     * end-aligned placement. On a simple toolbar the button is built but never attached.
     */
    protected fun addDoneButton() {
        activity?.let { activity ->
            doneButton = layoutInflater.inflate(R.layout.preference_top_toolbar_button, null) as AppCompatButton
            doneButton?.text = R.string.done.resourceTranslation()
            doneButton?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.preference_top_toolbar_button_background_light, R.drawable.preference_top_toolbar_button_background_dark))
            doneButton?.setTextColor(ResourcesCompat.getColorStateList(resources, PhotoSyncApp.getResourceForTheme(R.color.preference_top_toolbar_button_text_color_light, R.color.preference_top_toolbar_button_text_color_dark), null))
            doneButton?.setOnClickListener {
                finishParentActivity()
            }
            if (!(activity as CustomSettingsActivity).isSimpleToolbar) {
                val actionBar = (activity as AppCompatActivity).supportActionBar
                val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER or Gravity.END)
                layoutParams.setMargins(0, 0, PhotoSyncApp.px(6), 0)
                actionBar?.setCustomView(doneButton, layoutParams)
            }
        }
    }

    /**
     * Clears doneButton first, so later showDoneButton and hideDoneButton calls do nothing.
     * setCustomView replaces whatever custom view was there, such as the Done button or a progress
     * view.
     */
    protected fun addCommandButtonWithTitle(title: String, listener: View.OnClickListener) {
        activity?.let { activity ->
            doneButton = null
            commandButton = layoutInflater.inflate(R.layout.preference_top_toolbar_button, null) as AppCompatButton
            commandButton?.text = title
            commandButton?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.preference_top_toolbar_button_background_light, R.drawable.preference_top_toolbar_button_background_dark))
            commandButton?.setTextColor(ResourcesCompat.getColorStateList(resources, PhotoSyncApp.getResourceForTheme(R.color.preference_top_toolbar_button_text_color_light, R.color.preference_top_toolbar_button_text_color_dark), null))
            commandButton?.setOnClickListener {
                listener.onClick(it)
            }
            if (!(activity as CustomSettingsActivity).isSimpleToolbar) {
                val actionBar = (activity as AppCompatActivity).supportActionBar
                val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER or Gravity.END)
                layoutParams.setMargins(0, 0, PhotoSyncApp.px(12), 0)
                actionBar?.setCustomView(commandButton, layoutParams)
            }
        }
    }

    /**
     * Like the other toggles below, this does nothing if the button has not been created yet or
     * the scope was cancelled in onDestroy.
     */
    protected fun disableCommandButton() {
        uiScope.launch {
            commandButton?.isEnabled = false
        }
    }

    protected fun enableCommandButton() {
        uiScope.launch {
            commandButton?.isEnabled = true
        }
    }

    fun showCommandButton() {
        uiScope.launch {
            commandButton?.visibility = View.VISIBLE
        }
    }

    protected fun hideCommandButton() {
        uiScope.launch {
            commandButton?.visibility = View.GONE
        }
    }

    protected fun showDoneButton() {
        uiScope.launch {
            doneButton?.visibility = View.VISIBLE
        }
    }

    protected fun hideDoneButton() {
        uiScope.launch {
            doneButton?.visibility = View.GONE
        }
    }

    /**
     * Builds a new ProgressView on each call and swaps it in as the action bar custom view,
     * displacing the current button. The flag flips only when the coroutine runs. setMargins takes
     * raw pixels here, unlike the PhotoSyncApp.px values used for the buttons.
     */
    protected open fun showProgress(progressInfo: String) {
        activity?.let { activity ->
            uiScope.launch {
                isProgressSpinnerShowing = true
                val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER or Gravity.END)
                layoutParams.setMargins(0, 0, 20, 0)
                progressView = ProgressView(activity)
                progressView?.setProgressText(progressInfo)
                if (!(activity as CustomSettingsActivity).isSimpleToolbar) {
                    val actionBar = (activity as AppCompatActivity).supportActionBar
                    actionBar?.setCustomView(progressView, layoutParams)
                }
            }
        }
    }

    /**
     * Only hides the progress view; the button it displaced is not put back.
     */
    open fun hideProgress() {
        uiScope.launch {
            progressView?.visibility = View.GONE
            isProgressSpinnerShowing = false
        }
    }

    /**
     * Inside this coroutine, hideProgress only queues another launch on the Main dispatcher. So
     * addEntries and populateSettings run first, and the progress view is hidden on a later turn.
     * addEntries is skipped when root is null.
     */
    fun hideProgressAndUpdate() {
        uiScope.launch {
            hideProgress()
            root?.let { addEntries(it) }
            populateSettings()
        }
    }

    /**
     * Walks groups recursively and leaves other preference types untouched. A `when` takes the
     * first matching branch, so a preference matching several branches is handled by the earliest
     * one, for example the category branch before the screen branch.
     */
    open fun setEditMode(mode: Boolean, pref: Preference) {
        when (pref) {
            is CustomPreferenceCategory -> {
                val count = pref.preferenceCount
                for (i in 0 until count) {
                    val p = pref.getPreference(i)
                    setEditMode(mode, p)
                }
            }
            is PreferenceScreen -> {
                val count = pref.preferenceCount
                for (i in 0 until count) {
                    val p = pref.getPreference(i)
                    setEditMode(mode, p)
                }
            }
            is CustomEditablePreference -> {
                pref.setEditMode(mode)
            }
            is CustomSelectablePreference -> {
                pref.setEditMode(mode)
            }
            is CustomPreference -> {
                pref.setEditMode(mode)
            }
        }
    }

    /**
     * Same recursive walk as setEditMode, but only editable and selectable rows have their
     * selection hidden; plain CustomPreference rows are not touched.
     */
    fun removePreferenceSelection(p: Preference) {
        when (p) {
            is CustomPreferenceCategory -> {
                val count = p.preferenceCount
                for (i in 0 until count) {
                    val pref = p.getPreference(i)
                    removePreferenceSelection(pref)
                }
            }
            is PreferenceScreen -> {
                val count = p.preferenceCount
                for (i in 0 until count) {
                    val pref = p.getPreference(i)
                    removePreferenceSelection(pref)
                }
            }
            is CustomEditablePreference -> {
                p.hideSelection()
            }
            is CustomSelectablePreference -> {
                p.hideSelection()
            }
        }
    }

    /**
     * Overload that can also blank the summary of each editable or selectable row, setting it to
     * an empty string rather than null.
     */
    fun removePreferenceSelection(p: Preference, removeSummary: Boolean) {
        when (p) {
            is CustomPreferenceCategory -> {
                val count = p.preferenceCount
                for (i in 0 until count) {
                    val pref = p.getPreference(i)
                    removePreferenceSelection(pref, removeSummary)
                }
            }
            is PreferenceScreen -> {
                val count = p.preferenceCount
                for (i in 0 until count) {
                    val pref = p.getPreference(i)
                    removePreferenceSelection(pref, removeSummary)
                }
            }
            is CustomEditablePreference -> {
                p.hideSelection()
                if (removeSummary) {
                    p.summary = ""
                }
            }
            is CustomSelectablePreference -> {
                p.hideSelection()
                if (removeSummary) {
                    p.summary = ""
                }
            }
        }
    }

    /**
     * The flag lives on the activity, so it is shared by every fragment in it. Without an activity
     * it reads false, and writes are dropped.
     */
    protected var overallEditMode: Boolean
        get() = activity?.let { (it as CustomSettingsActivity).editMode } ?: false
        set(value) {
            activity?.let { (it as CustomSettingsActivity).editMode = value }
        }

    /**
     * The listener is removed before the scopes are cancelled, and any still-queued launches, such
     * as button toggles, are dropped.
     */
    override fun onDestroy() {
        activity?.let {
            if (isEditable) {
                val act = (it as CustomSettingsActivity)
                act.editMode = false
            }
        }
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        networkScope.cancel()
        defaultScope.cancel()
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * Pairs with onResume, which slides the toolbar back in through resumeEditableContent.
     */
    override fun onPause() {
        super.onPause()
        if (isEditable) {
            slideOutEditToolbar()
        }
    }

    /**
     * Each fragment writes the activity's single edit and add listeners, so resuming reclaims them
     * from whichever screen set them last. It also re-applies the shared edit mode to this tree,
     * so rows match a flag another screen may have toggled.
     */
    fun resumeEditableContent() {
        uiScope.launch {
            if (isEditable) {
                activity?.let { activity ->
                    val act = activity as CustomSettingsActivity
                    act.editToolbarShowAddButton = showAddButton
                    if (hasEditableContent) {
                        slideInEditToolbar()
                    } else {
                        slideOutEditToolbar()
                    }
                    root?.let { r ->
                        setEditMode(act.editMode, r)
                    }
                    // Toggles the shared flag, pushes it through the preference tree, then
                    // refreshes the adapter so visible rows rebind with the new mode.
                    act.editButtonListener = View.OnClickListener {
                        act.editMode = !act.editMode
                        root?.let { r ->
                            setEditMode(act.editMode, r)
                        }
                        notifyDataSetChanged()
                    }
                    act.addButtonListener = View.OnClickListener {
                        addButtonClick()
                    }
                }
            } else {
                slideOutEditToolbar()
            }
        }
    }

    protected open fun addButtonClick() {
        // Override in derived class and add add button click logic
    }

    protected fun slideOutEditToolbar() {
        activity?.let {
            (it as CustomSettingsActivity).slideOutEditToolbar()
        }
    }

    protected fun slideInEditToolbar() {
        activity?.let {
            (it as CustomSettingsActivity).slideInEditToolbar()
        }
    }

    override fun onResume() {
        super.onResume()
        resumeEditableContent()
    }

    /**
     * Does nothing until onViewCreated has found the RecyclerView. It performs a full rebind,
     * which is not animated because onCreateRecyclerView removes the item animator.
     */
    protected open fun notifyDataSetChanged() {
        preferenceRecyclerView?.let { prv ->
            prv.adapter?.let { adapter ->
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns without doing anything when the fragment has no activity.
     */
    fun hideSoftKeyboard(view: View) {
        activity?.let { activity ->
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The keyboard is only requested when the view actually accepts focus, and SHOW_IMPLICIT lets
     * the system decline it.
     */
    fun showSoftKeyboard(view: View) {
        activity?.let { activity ->
            if (view.requestFocus()) {
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
        val recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        // With the animator and layout animation removed, rebinds from notifyDataSetChanged and
        // edit-mode toggles apply immediately without change animations.
        recyclerView.itemAnimator = null
        recyclerView.layoutAnimation = null
        recyclerView.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBSettingsWindowBackgroundColorLight, R.color.TBSettingsWindowBackgroundColorDark))
        return recyclerView
    }

    /**
     * Only called by the listener in onViewCreated when the back stack shrinks. Every live
     * fragment gets it, but only the top one resumes edit content.
     */
    protected open fun backStackChanged() {
        updateActionbarTitle()
        if (onTopOfStack) {
            resumeEditableContent()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered before super.onViewCreated. The callback is empty, so callers use it only to
        // launch activities whose result is ignored.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            val fragment = this
            if (backStackListener == null) activity.supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    // For example, a stackCount of 2 followed by a pop to 1 gives 2 > 1, so
                    // backStackChanged runs. A push from 1 to 2 just records 2. stackCount starts
                    // at 0, so the first event only records the count.
                    if (fragment.stackCount > activity.supportFragmentManager.backStackEntryCount) {
                        fragment.backStackChanged()
                    }
                    fragment.stackCount = activity.supportFragmentManager.backStackEntryCount
                }
            }.also { backStackListener = it })
        }
        // list_container is the library's frame that holds the preference RecyclerView. Each
        // RecyclerView child there gets the themed divider decoration.
        view.findViewById<ViewGroup>(android.R.id.list_container)?.let { viewGroup ->
            viewGroup.children.forEach {
                if (it is RecyclerView) {
                    preferenceRecyclerView = it
                    customDividerDecoration = PreferencesDividerDecoration(it)
                    customDivider = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.preference_divider_light, R.drawable.preference_divider_dark), null)
                    customDividerDecoration?.setDivider(customDivider)
                    customDividerDecoration?.setSectionDivider(ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.preference_divider_section_light, R.drawable.preference_divider_section_dark), null))
                    customDividerDecoration?.setAllowDividerAfterLastItem(allowDividerAfterLastItem)
                    // Assumes a decoration already sits at index 0; RecyclerView throws
                    // IndexOutOfBoundsException if there is none. The custom decoration is added
                    // after it is removed.
                    it.removeItemDecorationAt(0)
                    it.addItemDecoration(customDividerDecoration!!)
                    it.setPadding(0, 0, 0, 0)
                    setDivider(customDivider)
                }
            }
        }
        // The tab views are optional and captured only when the layout has these ids. A view with
        // one of these ids but a different type makes the cast throw.
        view.findViewById<View>(R.id.preferenceTabComponent)?.let {
            tabComponent = it as LinearLayoutCompat
        }
        view.findViewById<View>(R.id.preferenceTabPager)?.let {
            tabLayoutViewPager = it as ViewPager
        }
        view.findViewById<View>(R.id.preferenceTabLayout)?.let {
            tabLayout = it as TabLayout
        }
        // Wires the same edit and add listeners as resumeEditableContent, so the buttons work as
        // soon as the view exists. The toolbar slide itself is left to onResume.
        if (isEditable) {
            activity?.let { activity ->
                val act = activity as CustomSettingsActivity
                act.editToolbarShowAddButton = showAddButton
                val fragment = this
                act.editButtonListener = View.OnClickListener {
                    act.editMode = !act.editMode
                    fragment.root?.let { r ->
                        fragment.setEditMode(act.editMode, r)
                    }
                    fragment.notifyDataSetChanged()
                }
                act.addButtonListener = View.OnClickListener {
                    fragment.addButtonClick()
                }
            }
        }
    }

    fun setReturnFromPreferenceFragmentListener(listener: ReturnFromPreferenceFragmentListener?) {
        this.returnFromPrefFragmentListener = listener
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Consumes the event and lets the activity decide whether to pop a fragment or close. All
        // other items go to the default handling.
        if (item.itemId == R.id.home) {
            activity?.let {
                (it as CustomSettingsActivity).popOrClose()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        // Set in onCreate so the slide-in from the right is already in place when the fragment
        // transaction runs.
        enterTransition = inflater.inflateTransition(R.transition.slide_in_from_right)
    }
}
