/*
 * A settings-list row that hides edit, delete and pause buttons past the right screen edge and
 * reveals them when the row is scrolled sideways. It also shows edit-mode controls: a delete icon,
 * a visibility toggle, a drag handle and a selection check. Binding captures the row's views,
 * wires listeners and two gesture detectors, and then calls onSetEditMode to apply the visibility
 * rules. Rows coordinate through an app-wide broadcast: touching one row's scroller or delete icon
 * sends that row's key, and every other row scrolls back to 0. The receiver is registered at bind
 * and unregistered in onDetached, and the capability flags should be set before binding because
 * they decide which buttons show and how far the row scrolls open.
 */
package com.elsavo.photosync.settings.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.ThrottleClickTime
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.interfaces.StartDragListener

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * Open so subclasses can reuse the scroll-to-reveal behaviour; the layout resource picked in each
 * constructor must contain the view ids looked up in internalOnBindViewHolder, and any id it lacks
 * simply leaves that field null.
 */
open class CustomEditablePreference : CustomPreference {

    /**
     * The action and extra key form the row-to-row protocol: a sender puts its own preference key
     * in the extra, and each receiver compares that key against its own to decide whether to
     * close.
     */
    companion object {
        val TAG = "CustomEditablePreference"
        val BROADCAST_EDITABLE_PREFERENCE_TOUCHED: String = "broadcast-ept"
        val BROADCAST_EXTRA_PREFERENCE_ID: String = "pref-id"
    }

    /**
     * The JVM setter is renamed because the explicit setCanEdit(Boolean) near the end of the class
     * would otherwise have the same JVM signature as this property's generated setter, and the two
     * would clash.
     */
    @set:JvmName("setCanEditValue")
    var canEdit = false
    @set:JvmName("setCanDeleteValue")
    var canDelete = false
    /**
     * Shows the drag handle in edit mode and hides it again on leaving edit mode; when false, the
     * handle's visibility is left as the layout set it.
     */
    var canDrag = false
    var canPause = false
    /**
     * Enables the eye icon in edit mode, which lets the user toggle targetVisibility.
     */
    var canSetVisibility = false
    /**
     * The summary is hidden in edit mode, and on leaving edit mode it is shown again only if it
     * has text.
     */
    var hideSummaryInEditMode = false

    // views
    protected var itemLayout: LinearLayoutCompat? = null
    /**
     * Set at bind to the full visible screen width, so the buttons placed after it stay off screen
     * until the scroller is moved.
     */
    protected var visibleArea: LinearLayoutCompat? = null
    protected var iconVisibility: AppCompatImageView? = null
    protected var iconDelete: AppCompatImageView? = null
    protected var iconSelection: AppCompatImageView? = null
    protected var dragHandle: AppCompatImageView? = null
    /**
     * Receives requestDrag(holder) as soon as a finger goes down on the drag handle.
     */
    protected var dragHandleListener: StartDragListener? = null
    protected var editButton: AppCompatButton? = null
    protected var deleteButton: AppCompatButton? = null
    protected var pauseButton: AppCompatButton? = null
    protected var parentLayout: LinearLayoutCompat? = null
    /**
     * In edit mode stopScrolling is set to true, and on leaving edit mode it is set back to false.
     */
    protected var scrollView: EditablePreferenceScrollview? = null
    protected var scrollViewGestureDetector: GestureDetector? = null

    // click listeners
    protected var editClickListener: View.OnClickListener? = null
    /**
     * These listeners are not attached to the buttons directly; wrappers installed at bind read
     * the fields at click time, so a listener set after binding still takes effect.
     */
    protected var deleteClickListener: View.OnClickListener? = null
    protected var pauseClickListener: View.OnClickListener? = null
    protected var visibilityIconClickListener: View.OnClickListener? = null
    protected var deleteIconClickListener: View.OnClickListener? = null

    // button texts
    var pauseText = "Pause"

    // states
    var selected = false
    /**
     * When false, the title and summary are disabled and the eye icon gets alpha 0. The icon stays
     * VISIBLE at alpha 0, so it still receives taps and the user can switch visibility back on.
     */
    var targetVisibility = true

    // receiver for touches on other editable preferences that moves the
    // scrollable view in this preference back to its initial position
    private val preferenceTouchedReceiver: BroadcastReceiver = PreferenceTouchedReceiver()

    /**
     * The horizontal layout is the default for every constructor except the orientation one.
     */
    constructor(context: Context): super(context) {
        layoutResource = R.layout.preference_custom_editable
    }

    /**
     * Any orientation other than HORIZONTAL selects the vertical layout variant.
     */
    constructor(context: Context, layoutOrientation: Int): super(context) {
        this.layoutOrientation = layoutOrientation
        layoutResource = if (layoutOrientation == LinearLayoutCompat.HORIZONTAL)
            R.layout.preference_custom_editable
        else
            R.layout.preference_custom_editable_vertical
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        layoutResource = R.layout.preference_custom_editable
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom_editable
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_custom_editable
    }

    fun showDragHandle() {
        dragHandle?.visibility = View.VISIBLE
    }

    fun hideDragHandle() {
        dragHandle?.visibility = View.GONE
    }

    fun setDragHandleOnTouchListener(listener: StartDragListener) {
        dragHandleListener = listener
    }

    fun setEditButtonClickListener(listener: View.OnClickListener) {
        editClickListener = listener
    }

    fun setDeleteButtonClickListener(listener: View.OnClickListener) {
        deleteClickListener = listener
    }

    fun setPauseButtonClickListener(listener: View.OnClickListener) {
        pauseClickListener = listener
    }

    /**
     * Applies the capability flags to the bound views for the current showEditMode. In edit mode
     * the row is closed and the side buttons are hidden while the icons appear. Outside edit mode
     * the icons are hidden and the side buttons return for scroll-to-reveal. Views that are not
     * yet bound are skipped through the null-safe calls.
     */
    override fun onSetEditMode() {
        if (showEditMode) {
            // Scrolls an opened row back to 0 before the edit controls appear.
            invalidate()

            if (canEdit) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }

            // When canDelete is false, the delete icon and delete button keep whatever visibility
            // they already had.
            if (canDelete) {
                iconDelete?.visibility = View.VISIBLE
                deleteButton?.visibility = View.VISIBLE
            }

            if (canPause) {
                pauseButton?.visibility = View.VISIBLE
            } else {
                pauseButton?.visibility = View.GONE
            }

            if (hideSummaryInEditMode) {
                summaryView?.visibility = View.GONE
            }

            if (targetVisibility) {
                titleView?.isEnabled = true
                summaryView?.isEnabled = true
            } else {
                titleView?.isEnabled = false
                summaryView?.isEnabled = false
            }

            if (canSetVisibility) {

                iconVisibility?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.item_visible_light,
                        R.drawable.item_visible_dark
                    )
                )

                iconVisibility?.visibility = View.VISIBLE

                // Same styling as in the icon's click handler, so a rebind and a tap give the same
                // look for the same targetVisibility.
                if (targetVisibility) {
                    iconVisibility?.alpha = 1F;
                    iconVisibility?.setColorFilter(
                        ContextCompat.getColor(
                            PhotoSyncApp.getAppContext(),
                            PhotoSyncApp.getResourceForTheme(
                                R.color.TBVisibilityIconColorLight,
                                R.color.TBVisibilityIconColorDark
                            )
                        )
                    )
                } else {
                    iconVisibility?.alpha = 0F;
                }
            } else {
                iconVisibility?.visibility = View.GONE
            }

            if (canEdit) {
                editButton?.visibility = View.GONE
            }

            // Together with the branch above, this leaves the pause button GONE in edit mode
            // whether canPause is true or false.
            if (canPause) {
                pauseButton?.visibility = View.GONE
            }

            if (canDrag) {
                showDragHandle()
            }

            // Set together with the reset to 0 above, at the point where the delete icon, eye icon
            // and drag handle appear.
            scrollView?.stopScrolling = true
        } else {
            if (canDrag) {
                hideDragHandle()
            }
            // In both branches the child indicator ends up matching hasChildren, so outside edit
            // mode the capability flags do not change it.
            if (canDelete || canEdit || canPause) {
                if (!hasChildren) {
                    hideChildIndicator()
                }
                else {
                    showChildIndicator()
                }
            } else {
                if (hasChildren) {
                    showChildIndicator()
                } else {
                    hideChildIndicator()
                }
            }

            if (targetVisibility) {
                titleView?.isEnabled = true
            } else {
                titleView?.isEnabled = false
            }

            // An empty summary keeps its current visibility; for example, a summary hidden by
            // hideSummaryInEditMode with text "" stays GONE.
            summaryView?.let {
                if (it.text.length > 0) {
                    it.visibility = View.VISIBLE
                }
            }

            scrollView?.stopScrolling = false
            invalidate()

            // The delete icon appears only in edit mode. Outside it, deletion goes through the
            // delete button, which is revealed by scrolling.
            iconDelete?.visibility = View.GONE

            if (canDelete) {
                deleteButton?.visibility = View.VISIBLE
            }

            if (canPause) {
                pauseButton?.visibility = View.VISIBLE
            } else {
                pauseButton?.visibility = View.GONE
            }

            if (canSetVisibility) {
                iconVisibility?.visibility = View.GONE
            }

            if (canEdit) {
                editButton?.visibility = View.VISIBLE
            } else {
                editButton?.visibility = View.GONE
            }
        }
    }

    fun setOnVisibilityIconClickListener(listener: View.OnClickListener) {
        visibilityIconClickListener = listener
    }

    fun setOnDeleteIconClickListener(listener: View.OnClickListener) {
        deleteIconClickListener = listener
    }

    /**
     * Returns the container that holds the delete icon, or null before the row has been bound.
     */
    override fun getView(): View? {
        return iconDelete?.parent as? View
    }

    /**
     * Opens the row fully to expose the delete button. It only acts when canDelete is set and the
     * row is in edit mode.
     */
    private fun showDeleteButtonInEditMode() {
        if (canDelete && editMode) {
            uiScope.launch {
                scrollView?.let {
                    uiScope.launch {
                        it.scrollAnimatedTo(getAvailableEditButtonSize().toInt())
                    }
                }
            }

        }
    }

    /**
     * The scroll distance that fully reveals the side buttons: one button width per enabled
     * capability. For example, with canEdit and canDelete true and canPause false, the count is 2,
     * so twice the width dimen (truncated to Int) is passed through PhotoSyncApp.px. With no
     * capability enabled, the result is 0.
     */
    fun getAvailableEditButtonSize(): Float {
        val numberOfVisibleButtons: Float = (if (canEdit) 1F else 0F) +
                (if (canDelete) 1F else 0F) +
                (if (canPause) 1F else 0F) +
                0F

        return PhotoSyncApp.px((PhotoSyncApp.getFloatDimen(R.dimen.TBPreferenceEditButtonWidthFloatValue) * numberOfVisibleButtons).toInt()).toFloat()
    }

    /**
     * Closes an opened row with an animated scroll to 0. Rows already at 0 are left alone. It is
     * called on edit-mode changes, on broadcasts from other rows, and on a tap on an open row.
     */
    fun invalidate() {

        scrollView?.let {
            if (it.scrollX > 0) {
                uiScope.launch {
                    it.scrollAnimatedTo(0)
                }
            }
        }
    }

    /**
     * Any positive scroll offset counts, so a row that is only partly dragged open also reports
     * true.
     */
    fun editButtonsVisible(): Boolean {
        return scrollView?.let {
            it.scrollX > 0
        }?:false
    }

    /**
     * Unregistering can throw if the receiver was never registered. Both exception types are
     * logged and swallowed so that super.onDetached still runs.
     */
    override fun onDetached() {
        try {
            ReceiverManager.unregisterReceiver(preferenceTouchedReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG).error("${PhotoSyncApp.getLogInfo()}onDetached${PhotoSyncApp.getExceptionMessage(e, ": ")}")
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error("${PhotoSyncApp.getLogInfo()}onDetached${PhotoSyncApp.getExceptionMessage(e, ": ")}")
        }
        super.onDetached()
    }

    /**
     * Order matters here: the view fields are captured first, listeners and detectors are
     * installed next, and onSetEditMode runs last so it works on the freshly bound views.
     */
    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        val filter = IntentFilter(BROADCAST_EDITABLE_PREFERENCE_TOUCHED)
        // Rebinding happens many times while the list scrolls; this check keeps one registration
        // per preference.
        if (!ReceiverManager.isReceiverRegistered(preferenceTouchedReceiver)) {
            ReceiverManager.registerReceiver(preferenceTouchedReceiver, filter)
        }

        (holder.findViewById(R.id.parent_layout) as LinearLayoutCompat?)?.let { parentLayout = it }

        // In edit mode the child indicator is hidden for rows with children; onSetEditMode at the
        // end of this method then decides it again from canEdit.
        if (editMode && hasChildren) {
            hideChildIndicator()
        }

        if (editMode && hideSummaryInEditMode) {
            summaryView?.visibility = View.GONE
        }

        if (targetVisibility) {
            titleView?.isEnabled = true
            summaryView?.isEnabled = true
        } else {
            titleView?.isEnabled = false
            summaryView?.isEnabled = false
        }

        (holder.findViewById(R.id.visible_area) as LinearLayoutCompat?)?.let {
            visibleArea = it
            // Making the visible part exactly one screen wide is what pushes the buttons out of
            // view until the row is scrolled.
            val params = LinearLayoutCompat.LayoutParams(PhotoSyncApp.visibleScreenWidthPx(), LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
            visibleArea?.layoutParams = params
        }

        (holder.findViewById(R.id.scroller) as EditablePreferenceScrollview?)?.let { scroller ->
            scrollView = scroller
            // Recycled views may still hold the previous row's scroll offset, so every bind resets
            // the row to closed.
            uiScope.launch {
                scroller.scrollTo(0, 0)
            }
        }

        (holder.findViewById(R.id.itemlayout) as LinearLayoutCompat?)?.let { itemLayoutView ->
            itemLayout = itemLayoutView
        }

        (holder.findViewById(R.id.icon_selection) as AppCompatImageView?)?.let { iconSelection ->
            this.iconSelection = iconSelection
            // The check mark is shown only outside edit mode, even if selected is true.
            if (selected && !editMode) {
                this.iconSelection?.visibility = View.VISIBLE
                this.iconSelection?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.listview_checked_light,
                        R.drawable.listview_checked_dark
                    )
                )
            } else {
                this.iconSelection?.visibility = View.GONE
            }
        }

        (holder.findViewById(R.id.edit_button) as AppCompatButton?)?.let {
            editButton = it
            editButton?.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.edit_item_button_light,
                    R.drawable.edit_item_button_dark
                )
            )

            // Forwards to the field at click time; with no listener set, the click does nothing.
            editButton?.setOnClickListener(View.OnClickListener { view: View ->
                if (editClickListener != null) {
                    editClickListener?.onClick(view)
                }
            })

            if (canEdit) {
                editButton?.visibility = View.VISIBLE
            } else {
                editButton?.visibility = View.GONE
            }
        }

        (holder.findViewById(R.id.delete_button) as AppCompatButton?)?.let {
            deleteButton = it
            deleteButton?.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.delete_item_button_light,
                    R.drawable.delete_item_button_dark
                )
            )

            deleteButton?.setOnClickListener(View.OnClickListener { view: View ->
                if (deleteClickListener != null) {
                    deleteClickListener?.onClick(view)
                }
            })
        }

        (holder.findViewById(R.id.pause_button) as AppCompatButton?)?.let {
            pauseButton = it
            pauseButton?.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.pause_item_button_light,
                    R.drawable.pause_item_button_dark
                )
            )

            pauseButton?.text = pauseText

            pauseButton?.setOnClickListener(View.OnClickListener { view: View ->
                if (pauseClickListener != null) {
                    pauseClickListener?.onClick(view)
                }
            })
        }

        (holder.findViewById(R.id.icon_visibility) as AppCompatImageView?)?.let { iconImage ->
            iconVisibility = iconImage
            // A tap flips targetVisibility and restyles the icon and text at once, then notifies
            // visibilityIconClickListener with the new value already stored.
            iconVisibility?.setOnClickListener(View.OnClickListener { view: View ->
                targetVisibility = !targetVisibility

                iconVisibility?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.item_visible_light,
                        R.drawable.item_visible_dark
                    )
                )

                iconVisibility?.visibility = View.VISIBLE

                if (targetVisibility) {
                    iconVisibility?.alpha = 1F
                    iconVisibility?.setColorFilter(
                        ContextCompat.getColor(
                            PhotoSyncApp.getAppContext(),
                            PhotoSyncApp.getResourceForTheme(
                                R.color.TBVisibilityIconColorLight,
                                R.color.TBVisibilityIconColorDark
                            )
                        )
                    )
                    titleView?.isEnabled = true
                    summaryView?.isEnabled = true
                } else {
                    iconVisibility?.alpha = 0F
                    titleView?.isEnabled = false
                    summaryView?.isEnabled = false
                }

                if (visibilityIconClickListener != null) {
                    visibilityIconClickListener?.onClick(view)
                }
            })

            // Restores the icon's look on rebind from targetVisibility, so a recycled view matches
            // the current state.
            if (editMode && canSetVisibility) {
                iconVisibility?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.item_visible_light,
                        R.drawable.item_visible_dark
                    )
                )

                iconVisibility?.visibility = View.VISIBLE

                if (targetVisibility) {
                    iconVisibility?.alpha = 1F
                    iconVisibility?.setColorFilter(
                        ContextCompat.getColor(
                            PhotoSyncApp.getAppContext(),
                            PhotoSyncApp.getResourceForTheme(
                                R.color.TBVisibilityIconColorLight,
                                R.color.TBVisibilityIconColorDark
                            )
                        )
                    )
                } else {
                    iconVisibility?.alpha = 0F
                }
            } else {
                iconVisibility?.visibility = View.GONE
            }
        }

        (holder.findViewById(R.id.icon_delete) as AppCompatImageView?)?.let { iconImage ->
            iconDelete = iconImage
            iconDelete?.setImageResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.settings_delete_light,
                    R.drawable.settings_delete_dark
                )
            )
            // Tapping the delete icon opens this row to its button width and broadcasts this row's
            // key, so every other row closes and only one row stays open.
            iconDelete?.setOnClickListener(View.OnClickListener { view: View ->
                showDeleteButtonInEditMode()

                val intent = Intent(BROADCAST_EDITABLE_PREFERENCE_TOUCHED)
                intent.putExtra(BROADCAST_EXTRA_PREFERENCE_ID, this.key)
                PhotoSyncApp.getAppContext().sendBroadcast(intent)

                if (deleteIconClickListener != null) {
                    deleteIconClickListener?.onClick(view)
                }
            })
        }

        (holder.findViewById(R.id.drag_handle) as AppCompatImageView?)?.let {
            dragHandle = it
            dragHandle?.setImageResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.settings_icon_draghandle_light,
                    R.drawable.settings_icon_draghandle_dark
                )
            )

            // Returning false leaves the touch unconsumed, so the rest of the view's touch
            // handling still runs after the drag request.
            dragHandle?.setOnTouchListener(View.OnTouchListener { v, event ->
                val eventaction: Int = event?.action ?: return@OnTouchListener false
                if (eventaction == MotionEvent.ACTION_DOWN) {
                    dragHandleListener?.requestDrag(holder)
                }
                false
            })
        }

        // Detector for taps on the visible area. Long presses go to _listener, and single taps go
        // to _clickListener through the double-tap throttle.
        this.mDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {

                override fun onDown(e: MotionEvent): Boolean {
                    return false
                }

                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    return false
                }

                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    return false
                }

                override fun onLongPress(e: MotionEvent) {
                    _listener?.onLongClick(null)
                }

                override fun onShowPress(e: MotionEvent) {

                }

                // Rows with children outside edit mode drop repeat taps. A tap within 1200 ms of
                // the last accepted tap, keyed by parentLayout's identity, is ignored. For
                // example, with a tap accepted at 5000, a tap at 5900 (900 ms later) is dropped,
                // and a tap at 6300 (1300 ms later) is accepted and stored. A missing entry counts
                // as 0.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    if (hasChildren && !editMode) {
                        val clickTime = SystemClock.elapsedRealtime()
                        // View.uniqueDrawingId exists only from API 29 (Q); older devices key the
                        // throttle by hashCode instead. A null parentLayout falls back to key 0,
                        // which is shared by all such rows.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (clickTime - (ThrottleClickTime.data.get(parentLayout?.uniqueDrawingId
                                    ?: 0)
                                        ?: 0) <= 1200L) {
                                return false
                            } else {
                                ThrottleClickTime.data.put(
                                    parentLayout?.uniqueDrawingId ?: 0,
                                    clickTime
                                )
                            }
                        } else {
                            if (clickTime - (ThrottleClickTime.data.get(parentLayout?.hashCode()?.toLong()
                                        ?: 0)
                                        ?: 0) <= 1200L) {
                                return false
                            } else {
                                ThrottleClickTime.data.put(
                                    parentLayout?.hashCode()?.toLong() ?: 0,
                                    clickTime
                                )
                            }
                        }

                        _clickListener?.onClick(null)
                    } else {
                        // Rows without children, or rows in edit mode, pass every tap through
                        // without throttling.
                        _clickListener?.onClick(null)
                    }
                    // Returning false keeps the tap unhandled for the visible area's touch
                    // listener.
                    return false
                }
            }
        )
        // Same as mDetector, except that a tap on a row whose buttons are showing closes the row
        // instead of clicking it.
        this.scrollViewGestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {

                override fun onDown(e: MotionEvent): Boolean {
                    return false
                }

                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    return false
                }

                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    return false
                }

                override fun onLongPress(e: MotionEvent) {
                    _listener?.onLongClick(null)
                }

                override fun onShowPress(e: MotionEvent) {

                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    if (this@CustomEditablePreference.editButtonsVisible()) {
                        invalidate()
                    } else if (hasChildren && !editMode) {
                        val clickTime = SystemClock.elapsedRealtime()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (clickTime - (ThrottleClickTime.data.get(parentLayout?.uniqueDrawingId
                                    ?: 0)
                                        ?: 0) <= 1200L) {
                                return false
                            } else {
                                ThrottleClickTime.data.put(
                                    parentLayout?.uniqueDrawingId ?: 0,
                                    clickTime
                                )
                            }
                        } else {
                            if (clickTime - (ThrottleClickTime.data.get(parentLayout?.hashCode()?.toLong()
                                        ?: 0)
                                        ?: 0) <= 1200L) {
                                return false
                            } else {
                                ThrottleClickTime.data.put(
                                    parentLayout?.hashCode()?.toLong() ?: 0,
                                    clickTime
                                )
                            }
                        }

                        _clickListener?.onClick(null)
                    } else {
                        _clickListener?.onClick(null)
                    }

                    return false
                }
            }
        )

        // On a finger-down, the scroller broadcasts this row's key so the other rows close, and
        // puts the visible area's ripple into its pressed look. On release or cancel, it snaps the
        // row open or closed at half the button width. For example, with a button width of 160, a
        // release at scrollX 90 (at least 80) snaps open to 160, and a release at 70 snaps back to
        // 0.
        scrollView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                event?.let { event ->
                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_DOWN -> {
                            // send event to all subscribing editable preferences
                            val intent = Intent(BROADCAST_EDITABLE_PREFERENCE_TOUCHED)
                            intent.putExtra(BROADCAST_EXTRA_PREFERENCE_ID, this@CustomEditablePreference.key)
                            PhotoSyncApp.getAppContext().sendBroadcast(intent)
                            visibleArea?.let {
                                val drawable = it.background
                                if (drawable is RippleDrawable) {
                                    val rippleDrawable = drawable
                                    // The ripple state is set by hand here, because this listener
                                    // sits on the scroller rather than on visibleArea.
                                    val states = intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
                                    rippleDrawable.state = states
                                }
                            }
                        }
                        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                            visibleArea?.let {
                                val drawable = it.background
                                if (drawable is RippleDrawable) {
                                    val rippleDrawable: RippleDrawable = drawable
                                    val states = intArrayOf(android.R.attr.state_pressed, -android.R.attr.state_enabled)
                                    rippleDrawable.state = states
                                }
                            }
                            // The cast assumes this listener is attached only to the scroller it
                            // was set on, which is an EditablePreferenceScrollview.
                            v?.let { view ->
                                if (view.scrollX >= getAvailableEditButtonSize()/2.0) {
                                    uiScope.launch {
                                        (view as EditablePreferenceScrollview).smoothScrollTo(getAvailableEditButtonSize().toInt(), 0)
                                    }
                                } else {
                                    uiScope.launch {
                                        (view as EditablePreferenceScrollview).smoothScrollTo(0, 0)
                                    }
                                }
                            }
                        }
                    }
                }

                // The detector's result is returned as this listener's result; when it is false,
                // the scroller goes on to handle the touch itself.
                scrollViewGestureDetector?.let { gestureDetector ->
                    event?.let {
                        return gestureDetector.onTouchEvent(it)
                    }
                }

                return false
            }
        })

        // Touches on the visible area go only to mDetector, for the click, throttle and long-press
        // handling.
        visibleArea?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                mDetector?.let { gestureDetector ->
                    event?.let {
                        return gestureDetector.onTouchEvent(it)
                    }
                }

                return false
            }
        })

        // Run last so the capability flags and the edit state are applied to the views just
        // captured above.
        onSetEditMode()
    }

    /**
     * Both bind paths end in internalOnBindViewHolder, so the same setup runs whichever entry
     * point the list uses.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        internalOnBindViewHolder(holder)
    }

    /**
     * The field is updated at once and the icon change is posted through uiScope. If the row is
     * not bound yet, only the field changes, and it takes effect at the next bind.
     */
    fun showSelection() {
        selected = true
        iconSelection?.let {
            uiScope.launch {
                it.visibility = View.VISIBLE
                it.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.listview_checked_light,
                        R.drawable.listview_checked_dark
                    )
                )
            }
        }
    }

    /**
     * The icon's image is also replaced with null_icon, besides being hidden.
     */
    fun hideSelection() {
        selected = false
        iconSelection?.let {
            uiScope.launch {
                it.visibility = View.GONE
                it.setImageResource(R.drawable.null_icon)
            }
        }
    }

    /**
     * Closes this row when another row is touched. A broadcast that carries this row's own key is
     * ignored, so the sender stays open.
     */
    inner class PreferenceTouchedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val prefId = it.getStringExtra(BROADCAST_EXTRA_PREFERENCE_ID)
                if (prefId != this@CustomEditablePreference.key) {
                    invalidate()
                }
            }
        }
    }

    /**
     * These explicit setters own the plain setCanDelete and setCanEdit JVM names, because the
     * property setters were renamed above.
     */
    fun setCanDelete(value: Boolean) { canDelete = value }
    fun setCanEdit(value: Boolean) { canEdit = value }
}
