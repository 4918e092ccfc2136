/*
 * Renders a section header with an optional command button. The visibility flag, title and click
 * listener are stored in fields first. They are pushed onto the button when
 * internalOnBindViewHolder finds it in the bound row. The button reference is kept afterwards, so
 * later visibility changes apply at once, and clicks go through a wrapper that reads the stored
 * listener each time. The title is applied only during binding.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class CustomPreferenceCategoryWithButton: CustomPreference  {
    /**
     * This stays null until a bind finds R.id.commandButton. Until then, showCommandButton and
     * hideCommandButton do nothing, and the flag is applied later during binding.
     */
    protected var commandButton: AppCompatButton? = null

    var hasCommandButton: Boolean = false
        set(value) {
            field = value

            // The setter stores the value first and then reads it back, so an already bound button
            // switches to VISIBLE or GONE immediately.
            if (hasCommandButton) {
                showCommandButton()
            } else {
                hideCommandButton()
            }
        }

    /**
     * The JVM name keeps the generated setter from clashing with setCommandButtonTitle(String) at
     * the end of the class.
     */
    @set:JvmName("setCommandButtonTitleValue")
    var commandButtonTitle: String = ""

    /**
     * The click wrapper reads this field on each click, so replacing it after binding needs no
     * rebind. A null value makes clicks do nothing.
     */
    protected var commandButtonClickListener: View.OnClickListener? = null


    constructor(context: Context): super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_section_with_button
    }

    constructor(context: Context, layoutOrientation: Int): super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_section_with_button
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_section_with_button
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_section_with_button
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ): super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_section_with_button

    }

    fun setCommandButtonOnClickClistener(commandButtonClickListener: View.OnClickListener?) {
        this.commandButtonClickListener = commandButtonClickListener
    }

    fun showCommandButton() {
        commandButton?.visibility = View.VISIBLE
    }

    fun hideCommandButton() {
        commandButton?.visibility = View.GONE
    }

    /**
     * The title view must be an AppCompatTextView, otherwise the cast throws; if the view is
     * absent, all caps is skipped.
     */
    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        // Setting All Caps on view.
        var view: View? = holder.findViewById(android.R.id.title)
        if (view != null) {
            (view as AppCompatTextView).setAllCaps(true)
        }

        view = holder.findViewById(R.id.commandButton)
        if (view != null) {
            commandButton = view as AppCompatButton

            // A wrapper is installed instead of the listener itself, so it always forwards to
            // whatever listener is stored when the click happens.
            commandButton?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    commandButtonClickListener?.onClick(view)
                }

            })


            // A title changed after binding appears only after the next bind.
            commandButton?.setText(commandButtonTitle)
            // The text colour and the background are each chosen by
            // PhotoSyncApp.getResourceForTheme from a light and a dark resource.
            commandButton?.setTextColor(
                ResourcesCompat.getColor(
                    PhotoSyncApp.resources,
                    PhotoSyncApp.getResourceForTheme(R.color.preference_top_toolbar_button_text_color_light, R.color.preference_top_toolbar_button_text_color_dark),
                    null
                )
            )
            commandButton?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.preference_top_toolbar_button_background_light, R.drawable.preference_top_toolbar_button_background_dark))
            // Visibility is reapplied here because the bound row view may be new or recycled and
            // carry another state.
            if (hasCommandButton) {
                showCommandButton()
            } else {
                hideCommandButton()
            }

        }
    }

    /**
     * Equivalent to assigning commandButtonTitle; the text changes on the next bind.
     */
    fun setCommandButtonTitle(value: String) { commandButtonTitle = value }
}
