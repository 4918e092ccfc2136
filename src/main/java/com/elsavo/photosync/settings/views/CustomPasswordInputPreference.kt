/*
 * Shows a settings row with a password field whose trailing eye icon switches the text between
 * masked and plain. Each constructor sets the layout and turns on password mode with the eye icon,
 * which starts in the masked state. On every bind, onBindViewHolder resets the icon, wires the
 * field's listeners and replaces any earlier text watcher. It applies the password type and mask
 * last, so they override the numeric setting. handleTrailingIcon shows an error icon while
 * errorText is set; otherwise it installs the toggle, which keeps the cursor where it was and then
 * calls trailingIconListener.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.preference.PreferenceViewHolder

import com.google.android.material.textfield.TextInputEditText
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.watchers.MACAddressWatcher

open class CustomPasswordInputPreference : CustomTextInputPreference {
    /**
     * The theme-chosen id also serves as state: the toggle compares trailingIconResource with this
     * value to tell whether the field is currently masked.
     */
    private val iconVisibility = PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.v_trailing_icon_visibility_light, R.drawable.v_trailing_icon_visibility_dark)
    private val iconVisibilityOff = PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.v_trailing_icon_visibility_off_light, R.drawable.v_trailing_icon_visibility_off_dark)
    // Text or number class with its password variation, as CustomTextInputPreference sets it.
    private val passwordInputType: Int
        get() = (if (isNumericInput) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

    /**
     * The constructors repeat the same setup, so a change to these defaults has to be made in all
     * four.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_textedit

        isPasswordInput = true
        showTrailingIcon = true
        // Starting on iconVisibility means masked: the first tap switches to iconVisibilityOff and
        // shows plain text.
        trailingIconResource = iconVisibility
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_textedit

        isPasswordInput = true
        showTrailingIcon = true
        trailingIconResource = iconVisibility
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_textedit

        isPasswordInput = true
        showTrailingIcon = true
        trailingIconResource = iconVisibility
    }

    constructor(context: Context) : super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_textedit

        isPasswordInput = true
        showTrailingIcon = true
        trailingIconResource = iconVisibility
    }

	/**
	 * Does nothing unless both the trailing icon view and textInputEditText are set.
	 */
	override fun handleTrailingIcon() {
        trailingIcon?.let { iconView ->
            textInputEditText?.let { inputField ->
                if (errorText.isNotEmpty()) {
                    iconView.visibility = View.VISIBLE

                    // While an error is shown, the empty listener below replaces any toggle, so
                    // tapping the icon changes nothing.
                    iconView.setImageResource(icon_error)

                    iconView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                        }

                    })
                } else {
                    iconView.visibility = View.GONE
                }

                // When there is no error, this block sets visibility from showTrailingIcon and
                // undoes the GONE set just above.
                if (errorText.isEmpty()) {
                    if (showTrailingIcon) {
                        iconView.visibility = View.VISIBLE
                    } else {
                        iconView.visibility = View.GONE
                    }
                    // Resource ids are positive; 0, meaning no icon was set, falls back to
                    // null_icon.
                    if (trailingIconResource > 0) {
                        iconView.setImageResource(trailingIconResource)
                    } else {
                        iconView.setImageResource(R.drawable.null_icon)
                    }

                    // Toggles between showing and masking the password
                    iconView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (trailingIconResource == iconVisibility) {
                                trailingIconResource = iconVisibilityOff

                                // The cursor position is read before the type and mask change and
                                // set again afterwards, so the cursor stays at the same spot, e.g.
                                // after the 4th character.
                                val position = inputField.selectionEnd
                                inputField.inputType = passwordInputType
                                // The input type keeps its password variation; only the missing
                                // transformation makes the characters readable.
                                inputField.transformationMethod = null
                                inputField.setSelection(position)
                            } else {
                                trailingIconResource = iconVisibility

                                val position = inputField.selectionEnd
                                inputField.inputType = passwordInputType
                                inputField.transformationMethod = PasswordTransformationMethod.getInstance()
                                inputField.setSelection(position)
                            }

                            iconView.setImageResource(trailingIconResource)

                            // Called after the state and image have changed, so the listener sees
                            // the new trailingIconResource.
                            trailingIconListener?.onClick(v)
                        }
                    })
                }
            }
        }
	}

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Resetting to the masked icon matches the mask applied further down, so a rebind always
        // shows the field hidden. handleTrailingIcon runs before the field is looked up below,
        // using whatever textInputEditText holds at this point.
        if (isPasswordInput) trailingIconResource = iconVisibility
        handleTrailingIcon()

        val editText = holder.findViewById(R.id.textInputEditText)
        if (editText != null) {
			// The stored value is read first and written into the field after the view has been
			// found.
			var textValue = this.editText

            textInputEditText = editText as TextInputEditText
            textInputEditText?.gravity = gravity
            hint?.let {
                textInputEditText?.setHint(it)
            }
			textInputEditText?.setText(textValue)
            // Clearing the key listener makes the field read-only; setting an input type later
            // installs one again, hence the second clear below.
            if (!isEditable) {
                textInputEditText?.keyListener = null
            }
            if (isNumericInput) {
                // When isPasswordInput is true, the password block below runs later and keeps the
                // numeric class.
                textInputEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            textInputEditText?.isFocusableInTouchMode = isFocusableInTouchMode
            // Returns the listener's result, or false when none is set, which leaves the editor
            // action unhandled.
            textInputEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    actionListener?.let {
                        return it.onEditorAction(v, actionId, event)
                    }
                    return false
                }
            })
            textInputEditText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    focusChangeListener?.onFocusChange(v, hasFocus)
                }
            })
            // Rows are recycled, so the watcher left by an earlier bind is kept in the view tag
            // and removed here; without this, every rebind would add another watcher.
            textInputEditText?.let { field -> (field.getTag(R.id.textInputEditText) as? TextWatcher)?.let { field.removeTextChangedListener(it) } }
            // A MAC address field gets only the MACAddressWatcher, so textWatcher receives no
            // events in that case.
            if (isMACAddress) {
                textInputEditText?.let {
                    it.addTextChangedListener(MACAddressWatcher(it).also { watcher -> it.setTag(R.id.textInputEditText, watcher) })
                }
            } else {
                // textWatcher is read at each event, so a watcher assigned after binding still
                // receives changes.
                textInputEditText?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        textWatcher?.let {
                            it.beforeTextChanged(s, start, count, after)
                        }
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        textWatcher?.let {
                            it.onTextChanged(s, start, before, count)
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {
                        textWatcher?.let {
                            it.afterTextChanged(s)
                        }
                    }
                }.also { textInputEditText?.setTag(R.id.textInputEditText, it) })
            }
            // Runs after the numeric block, so a numeric password ends up with the number class
            // plus its password variation.
            if (isPasswordInput) {
                textInputEditText?.inputType = passwordInputType
                textInputEditText?.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                textInputEditText?.transformationMethod = null
            }
            // setting an input type installs a key listener, so a read-only field clears it again here
            if (!isEditable) {
                textInputEditText?.keyListener = null
            }
            if (canRequestFocus) {
                textInputEditText?.requestFocus()
            }
        }

        val arrowView = holder.findViewById(R.id.child_indicator)
        if (arrowView != null) {
            childIndicator = arrowView as AppCompatImageView

            childIndicator?.setImageResource(PhotoSyncApp.INSTANCE.getResourceForTheme(R.drawable.chevron_right_light, R.drawable.chevron_right_dark))

            if (hasChildren) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }

        // Single taps and long presses reach _clickListener and _listener with a null view; the
        // other callbacks do nothing and return false.
        mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                _clickListener?.onClick(null)

                return false
            }

            override fun onLongPress(e: MotionEvent) {
                _listener?.onLongClick(null)
            }

            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onFling(e1: MotionEvent?,
                                 e2: MotionEvent,
                                 velocityX: Float,
                                 velocityY: Float
            ): Boolean {
                return false
            }

            override fun onScroll(e1: MotionEvent?,
                                  e2: MotionEvent,
                                  distanceX: Float,
                                  distanceY: Float
            ): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {
            }
        })

        // Passes each touch to the detector and returns its result, or false when no detector or
        // event exists.
        holder.itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val detector = mDetector
                return if (detector != null && event != null) {
                    detector.onTouchEvent(event)
                } else {
                    false
                }
            }
        })
    }
}
