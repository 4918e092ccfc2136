/*
 * A preference row that keeps its look (chevron, action button, badges, icon, text icon, dividers)
 * as plain fields and pushes them onto the row's views each time the row is bound.
 * onBindViewHolder first applies the divider flags, then lets the base class bind, then runs
 * internalOnBindViewHolder, which looks up each optional view, caches it and sets it from the
 * fields. Setters called before a bind only store state; a few (hasChildren, hasActionButton,
 * textIconResId, edit mode) also update the cached views at once when a bind has already happened.
 * Taps and long presses are routed from the row view to the listeners stored here.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.setThrottleClickListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Rows with no icon collapse by default, because every constructor clears isIconSpaceReserved,
 * which makes the bind step use GONE rather than INVISIBLE for a missing icon.
 */
open class CustomPreference : PhotoSyncPreference {
    /**
     * The view references below stay null until the first bind and then point at the views of the
     * most recent holder.
     */
    protected var encryptedBadgeInline: AppCompatTextView? = null
    protected var proBadgeInline: AppCompatTextView? = null
    /**
     * Rebuilt on every bind; the row's touch listener reads this field at event time, so it always
     * uses the newest detector.
     */
    protected var mDetector: GestureDetector? = null
    protected var _listener: View.OnLongClickListener? = null
    protected var _clickListener: View.OnClickListener? = null
    protected var childIndicator: AppCompatImageView? = null
    protected var textIcon: AppCompatImageView? = null
    protected var showEditMode: Boolean = false
    /**
     * Set through setIcon; 0 makes the bind step leave the icon view as the base class left it.
     */
    protected var iconResId: Int = 0
    protected var titleView: TextView? = null
    protected var summaryView: TextView? = null
    protected var actionButton: AppCompatButton? = null
    /**
     * Copied into the button only during a bind, so a change needs a rebind to show.
     */
    var actionButtonTitle: String = ""
    protected var actionButtonClickListener: View.OnClickListener? = null
    /**
     * 0 selects the horizontal layout in the two-argument constructor; any other value selects the
     * vertical one.
     */
    var layoutOrientation: Int = 0
    /**
     * Setter renamed so its JVM name does not clash with the setDividerAllowedAbove function near
     * the end of the class; the same reason holds for the other renamed setters.
     */
    @set:JvmName("setIsDividerAllowedAboveValue")
    var isDividerAllowedAbove: Boolean = true
    @set:JvmName("setIsDividerAllowedBelowValue")
    var isDividerAllowedBelow: Boolean = true
    /**
     * -1 means no tint unless setIconTintColor resolved a colour (opaque white is also -1). Both
     * icon views skip setColorFilter while it holds this value and no colour was resolved.
     */
    protected var tintColorInt: Int = -1
    /**
     * True only after a colour resolved, so a resolved opaque white (also -1) is still applied as
     * a tint.
     */
    private var iconTintSet: Boolean = false
    @set:JvmName("setActionButtonTypeValue")
    var actionButtonType: Int = 0
    @set:JvmName("setShowProBadgeInlineValue")
    var showProBadgeInline: Boolean = false
    var showEncryptedBadge: Boolean = false
    @set:JvmName("setShowTextIconForIconValue")
    var showTextIconForIcon: Boolean = false
    var useTextIcon: Boolean = false
    protected val networkScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    @set:JvmName("setCustomDataValue")
    var customData: Any? = null
    @set:JvmName("setHasChildrenValue")
    var hasChildren: Boolean = false
        set(value) {
            field = value
            if (value) showChildIndicator()
            else hideChildIndicator()
        }
    private var badgePremium: AppCompatTextView? = null
    private var badgePremiumVisibility: Boolean = false
    var hasActionButton: Boolean = false
        set(value) {
            field = value
            this.layoutResource = R.layout.preference_custom_material_with_button
            if (value) showActionButton()
            else hideActionButton()
        }
    @set:JvmName("setTextIconResIdValue")
    var textIconResId: Int = 0
        set(value) {
            field = value
            val view = this.textIcon
            if (view != null) {
                if (this.useTextIcon) {
                    if (value != 0) {
                        val drawable = AppCompatResources.getDrawable(context, value)
                        if (drawable != null) {
                            view.visibility = View.VISIBLE
                            view.setImageDrawable(drawable)
                        } else {
                            view.visibility = View.GONE
                        }
                    } else {
                        view.visibility = View.GONE
                    }
                } else {
                    view.visibility = View.GONE
                }
            }
        }

    constructor(context: Context) : super(context) {
        isIconSpaceReserved = false
        this.layoutResource = R.layout.preference_custom_material
    }

    /**
     * Example: layoutOrientation 1 gives preference_custom_material_vertical, 0 gives
     * preference_custom_material.
     */
    constructor(context: Context, layoutOrientation: Int) : super(context) {
        isIconSpaceReserved = false
        this.layoutOrientation = layoutOrientation
        if (layoutOrientation == 0) this.layoutResource =
            R.layout.preference_custom_material
        else this.layoutResource = R.layout.preference_custom_material_vertical
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        this.layoutResource = R.layout.preference_custom_material
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(
        context, attrs, defStyle
    ) {
        isIconSpaceReserved = false
        this.layoutResource = R.layout.preference_custom_material
    }

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        this.layoutResource = R.layout.preference_custom_material
    }

    // Remember the icon resource, the icon view is filled in ourselves when binding.
    override fun setIcon(icon: Int) {
        super.setIcon(icon)

        // Kept so the bind step can load and tint the drawable itself.
        iconResId = icon
    }

    /**
     * Takes a colour resource id, not a colour. ContextCompat.getColor throws
     * Resources.NotFoundException for an unknown id; the catch then resets to the untinted state,
     * so an id of 0 ends with tintColorInt -1 and iconTintSet false.
     */
    open fun setIconTintColor(id: Int) {
        try {
            this.tintColorInt = ContextCompat.getColor(context, id)
            iconTintSet = true
        } catch (e: Resources.NotFoundException) {
            this.tintColorInt = -1
            iconTintSet = false
        }
    }

    /**
     * Only rows with children are touched: edit mode hides their chevron and leaving it shows the
     * chevron again. Before a bind the calls find no cached view and do nothing.
     */
    protected open fun onSetEditMode() {
        if (this.showEditMode) {
            if (this.hasChildren) hideChildIndicator()
        } else {
            if (this.hasChildren) showChildIndicator()
        }
    }

    /** Property form of getEditMode()/setEditMode() for callers that use it. */
    var editMode: Boolean
        @JvmName("editModeValue") get() = getEditMode()
        @JvmName("setEditModeValue") set(value) = setEditMode(value)

    fun getEditMode(): Boolean {
        return showEditMode
    }

    fun setEditMode(editMode: Boolean) {
        this.showEditMode = editMode
        onSetEditMode()
    }

    /**
     * Does nothing until a bind has cached the button.
     */
    fun showActionButton() {
        val button = this.actionButton
        if (button != null) {
            button.visibility = View.VISIBLE
        }
    }

    fun hideActionButton() {
        val button = this.actionButton
        if (button != null) {
            button.visibility = View.GONE
        }
    }

    /**
     * Only records the flag; the badge view is updated at the next bind.
     */
    fun showPremiumBadge() {
        badgePremiumVisibility = true
    }

    fun hidePremiumBadge() {
        badgePremiumVisibility = false
    }

    /**
     * Stored and called from the gesture detector's long press, which passes a null view.
     */
    fun setOnLongClickListener(clickListener: View.OnLongClickListener?) {
        this._listener = clickListener
    }

    /**
     * Stored and called from the row's click listener installed at bind.
     */
    fun setOnClickListener(clickListener: View.OnClickListener?) {
        this._clickListener = clickListener
    }

    fun setActionButtonOnClickClistener(clickListener: View.OnClickListener?) {
        this.actionButtonClickListener = clickListener
    }

    fun showChildIndicator() {
        val childIndicator = this.childIndicator
        if (childIndicator != null) childIndicator.visibility = View.VISIBLE
    }

    fun hideChildIndicator() {
        val childIndicator = this.childIndicator
        if (childIndicator != null) childIndicator.visibility = View.GONE
    }

    /**
     * Returns the parent of the bound title view, or null before any bind or when that parent is
     * not a View.
     */
    open fun getView(): View? {
        val view: ViewParent? = this.titleView?.getParent()
        if (view is View) return view as View?
        else return null
    }

    /**
     * Each lookup is optional, so layouts without a given view skip that part. Every value is read
     * from the fields at bind time, so changes made while the row was off screen show on the next
     * bind.
     */
    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        // Get the child indicator view if it exists
        val childIndicatorView = holder.findViewById(
            R.id.child_indicator
        ) as AppCompatImageView?
        if (childIndicatorView != null) {
            this.childIndicator = childIndicatorView

            // Set the right chevron, based on the theme
            childIndicatorView.setImageResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.chevron_right_light,
                    R.drawable.chevron_right_dark
                )
            )

            // The chevron shows only for rows with children outside edit mode.
            if (hasChildren && !showEditMode) showChildIndicator()
            else hideChildIndicator()
        }

        // Get the button view if it exists
        val aButton = holder.findViewById(R.id.preferenceButton) as AppCompatButton?
        if (aButton != null) {
            this.actionButton = aButton
            // An unknown type falls back to the add background; for example, type 5 looks the same
            // as ACTIONBUTTON_TYPE_ADD.
            when (this.actionButtonType) {
                ACTIONBUTTON_TYPE_ADD -> actionButton?.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.preference_button_background_add_light,
                        R.drawable.preference_button_background_add_dark
                    )
                )

                ACTIONBUTTON_TYPE_DELETE -> actionButton?.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.preference_button_background_delete_light,
                        R.drawable.preference_button_background_delete_dark
                    )
                )

                ACTIONBUTTON_TYPE_GENERATE -> actionButton?.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.preference_button_background_generate_light,
                        R.drawable.preference_button_background_generate_dark
                    )
                )

                else -> actionButton?.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.preference_button_background_add_light,
                        R.drawable.preference_button_background_add_dark
                    )
                )
            }

            // The wrapper reads actionButtonClickListener when tapped, so a listener set after
            // this bind is still used.
            actionButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (actionButtonClickListener != null) actionButtonClickListener!!.onClick(
                        view
                    )
                }
            })

            actionButton?.text = actionButtonTitle

            if (hasActionButton) showActionButton()
            else hideActionButton()
        }

        // Get the premium badge view if it exists
        val badgePremiumView = holder.findViewById(R.id.badgePremium) as AppCompatTextView?
        if (badgePremiumView != null) {
            badgePremium = badgePremiumView

            if (badgePremiumVisibility) badgePremiumView.visibility = View.VISIBLE
            else badgePremiumView.visibility = View.GONE
        }

        // Get the title view
        val titleView = holder.findViewById(android.R.id.title) as TextView?
        if (titleView != null) {
            // Caching the title view is what lets getView return the row.
            this.titleView = titleView

            // Title, summary and the row itself mirror the preference's enabled state on every
            // bind.
            titleView.isEnabled = isEnabled
            this.titleView?.text = title
        }

        // Get the summary view
        val summaryView = holder.findViewById(android.R.id.summary) as TextView?
        if (summaryView != null) {
            this.summaryView = summaryView

            this.summaryView?.isEnabled = isEnabled
        }

        holder.itemView.isEnabled = isEnabled

        // Get the icon view
        val iconView = holder.findViewById(android.R.id.icon)
        if (iconView != null) {
            // When the icon is moved into the text icon, this icon view is hidden, or kept blank
            // when icon space is reserved.
            if (!showTextIconForIcon) { // Only show icon if not placing text icon as icon
                // Get the drawable and tint it, if needed
                if (iconResId != 0) {
                    // Loaded again on every bind from iconResId; a resource that fails to load
                    // leaves the icon hidden or blank in the run branch below.
                    val drawable = AppCompatResources.getDrawable(context, iconResId)
                    if (drawable != null) {
                        (iconView as AppCompatImageView).setImageDrawable(drawable)
                    }
                    // Only set icon tint if provided
                    if (this.tintColorInt != -1 || iconTintSet) (iconView as AppCompatImageView).setColorFilter(
                        tintColorInt, PorterDuff.Mode.SRC_IN
                    )
                    drawable?.let {
                        iconView.visibility = View.VISIBLE
                    } ?: run {
                        iconView.visibility =
                            if (isIconSpaceReserved) View.INVISIBLE else View.GONE
                    }
                }
            } else {
                iconView.visibility = if (isIconSpaceReserved) View.INVISIBLE else View.GONE
            }
        }

        // With no reserved space and the icon drawn in the text icon, the whole icon frame is
        // collapsed so no empty gap stays.
        if (!isIconSpaceReserved && showTextIconForIcon) {
            val iconFrame = holder.findViewById(R.id.icon_frame)
            if (iconFrame != null) {
                iconFrame.visibility = View.GONE
            }
        }

        // Get the text icon view
        val textIcon = holder.findViewById(R.id.textIcon) as AppCompatImageView?
        if (textIcon != null) {
            this.textIcon = textIcon

            // Two sources feed this view: the normal icon when showTextIconForIcon is on,
            // otherwise textIconResId when useTextIcon is on. If neither applies, its visibility
            // is left unchanged.
            if (showTextIconForIcon) {
                // Get the drawable and tint it, if needed
                if (iconResId != 0) {
                    val drawable = AppCompatResources.getDrawable(context, iconResId)
                    if (drawable != null) {
                        textIcon.setImageDrawable(drawable)
                        // Only set icon tint if provided
                        if (this.tintColorInt != -1 || iconTintSet) textIcon.setColorFilter(
                            this.tintColorInt, PorterDuff.Mode.SRC_IN
                        )
                    }
                    drawable?.let {
                        textIcon.visibility = View.VISIBLE
                    } ?: run {
                        textIcon.visibility = View.GONE
                    }
                }
            } else {
                // Same load, tint and show steps as the textIconResId setter, plus the tint that
                // the setter skips.
                if (useTextIcon && textIconResId != 0) {
                    val drawable = AppCompatResources.getDrawable(context, textIconResId)
                    if (drawable != null) {
                        textIcon.setImageDrawable(drawable)
                        // Only set icon tint if provided
                        if (this.tintColorInt != -1 || iconTintSet) textIcon.setColorFilter(
                            this.tintColorInt, PorterDuff.Mode.SRC_IN
                        )
                    }
                    drawable?.let {
                        textIcon.visibility = View.VISIBLE
                    } ?: run {
                        textIcon.visibility = View.GONE
                    }
                }
            }
        }

        // Get the PRO badge view if it exists
        val proBadgeInlineView = holder.findViewById(
            R.id.icon_pro_badge_inline
        ) as AppCompatTextView?
        if (proBadgeInlineView != null) {
            proBadgeInline = proBadgeInlineView

            if (showProBadgeInline) proBadgeInlineView.visibility = View.VISIBLE
            else proBadgeInlineView.visibility = View.GONE
        }

        // Get the encrypted badge view if it exists
        val encryptedBadgeInlineView = holder.findViewById(
            R.id.icon_encrypted_inline
        ) as AppCompatTextView?
        if (encryptedBadgeInlineView != null) {
            encryptedBadgeInline = encryptedBadgeInlineView
            if (showEncryptedBadge) encryptedBadgeInlineView.visibility = View.VISIBLE
            else encryptedBadgeInlineView.visibility = View.GONE
        }

        // Lets override the touch-handling of the full preferences' view, because we wanna do
        // special stuff.
        mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning false for the down event makes onTouch return false, so the row still gets
            // the event and its normal press and click handling keeps working.
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                // Call the overriding class' onLongClick (here)
                if (_listener != null) {
                    _listener!!.onLongClick(null)
                }
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return false
            }
        })

        // Replaces any touch listener from an earlier bind of the same view.
        holder.itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (mDetector != null && event != null)
                    return mDetector!!.onTouchEvent(event)
                else return false
            }
        })

        // Define an onClick handler as well, so we can actually use the click on the preference item
        // itself. Do this in a throttle function, so clicks don't get dobule fired.
        if (hasChildren) {
            holder.itemView.setThrottleClickListener({ view ->
                // Call the overriding class' onClick (here)
                if (_clickListener != null) {
                    _clickListener!!.onClick(view)
                }
            })
        } else {
            // Rows without children get a plain listener, so each tap reaches _clickListener.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Call the overriding class' onClick (here)
                    if (_clickListener != null) {
                        _clickListener!!.onClick(view)
                    }
                }
            })
        }
    }

    /**
     * Only false is pushed to the holder; true leaves the holder's divider setting as it is.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        if (!this.isDividerAllowedAbove) {
            holder.setDividerAllowedAbove(false)
        }
        if (!this.isDividerAllowedBelow) {
            holder.setDividerAllowedBelow(false)
        }
        // The custom binding runs after the base one so its visibility and listener choices
        // replace those the base binding set on the same views.
        super.onBindViewHolder(holder)
        this.internalOnBindViewHolder(holder)
    }

    /**
     * Values for actionButtonType, matched in the bind step's when.
     */
    companion object {
        const val ACTIONBUTTON_TYPE_ADD: Int = 0
        const val ACTIONBUTTON_TYPE_DELETE: Int = 1
        const val ACTIONBUTTON_TYPE_GENERATE: Int = 2
    }

    // Function and property forms of members above, for callers that use them.
    fun setHasChildren(value: Boolean) { hasChildren = value }
    fun setTextIconResId(value: Int) { textIconResId = value }
    fun setShowProBadgeInline(value: Boolean) { showProBadgeInline = value }
    fun setShowTextIconForIcon(value: Boolean) { showTextIconForIcon = value }
    fun setActionButtonType(value: Int) { actionButtonType = value }
    var onClickListener: View.OnClickListener?
        @JvmName("onClickListenerValue") get() = _clickListener
        @JvmName("setOnClickListenerValue") set(value) = setOnClickListener(value)
    var actionButtonOnClickClistener: View.OnClickListener?
        @JvmName("actionButtonOnClickClistenerValue") get() = actionButtonClickListener
        @JvmName("setActionButtonOnClickClistenerValue") set(value) = setActionButtonOnClickClistener(value)
    /** Colour resource of the icon tint; 0 when none was set. */
    var iconTintColor: Int = 0
        @JvmName("iconTintColorValue") get
        @JvmName("setIconTintColorValue") set(value) {
            field = value
            setIconTintColor(value)
        }
    /**
     * Same result as getView: the row view from the last bind, or null.
     */
    val view: View?
        @JvmName("viewValue") get() = getView()
    fun setCustomData(value: Any?) { customData = value }

    /**
     * Stored only; the holder sees the change at the next bind.
     */
    fun setDividerAllowedAbove(value: Boolean) { isDividerAllowedAbove = value }
    fun setDividerAllowedBelow(value: Boolean) { isDividerAllowedBelow = value }
    /**
     * Property aliases for isDividerAllowedAbove and isDividerAllowedBelow, with JVM names chosen
     * not to clash with the functions above.
     */
    var dividerAllowedAbove: Boolean
        @JvmName("dividerAllowedAboveValue") get() = isDividerAllowedAbove
        @JvmName("setDividerAllowedAboveValue") set(value) { isDividerAllowedAbove = value }
    var dividerAllowedBelow: Boolean
        @JvmName("dividerAllowedBelowValue") get() = isDividerAllowedBelow
        @JvmName("setDividerAllowedBelowValue") set(value) { isDividerAllowedBelow = value }
}
