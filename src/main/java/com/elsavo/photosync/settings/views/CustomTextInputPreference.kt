package com.elsavo.photosync.settings.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceViewHolder
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.watchers.MACAddressWatcher

/**
 * The [CustomTextInputPreference] class extends Custom2ColumnPreference and adds the ability to
 * display a string in an editable text view.
 *
 * This class uses the Material Design [TextInputEditText] text view.
 *
 * The text view can be configured to use a password mode to mask the content (as used
 * for a login password).
 *
 * An optional MAC Address Watcher is also available to be attached to handle MAC addresses
 * if needed.
 *
 * A trailing icon can also be displayed.
 */
open class CustomTextInputPreference : Custom2ColumnPreference {

  /**
   *  Variables to support the text input view
   */
  @get:JvmName("textInputEditTextValue")
  var textInputEditText: TextInputEditText? = null

  @set:JvmName("setGravityValue")
  var gravity = Gravity.START
  @set:JvmName("setIsPasswordInputValue")
  var isPasswordInput: Boolean = false
  @set:JvmName("setIsNumericInputValue")
  var isNumericInput: Boolean = false
  @set:JvmName("setIsMACAddressValue")
  var isMACAddress: Boolean = false
  @set:JvmName("setHintValue")
  var hint: String? = null

  /**
   * Once bound, the view holds the live text, so reads come from it. Before binding, the stored
   * field is returned. Setting updates both the field and any bound view.
   */
  var editText: String = ""
    @JvmName("editTextValue") get() {
      val editText = textInputEditText
      if (editText != null) {
        return editText.text.toString()
      }
      return field
    }
    @JvmName("setEditTextValue") set(value) {
      field = value
      textInputEditText?.setText(value)
    }

  /** Function form of the editText property for callers that use it. */
  fun getEditText(): String = editText

  fun setEditText(value: String) {
    editText = value
  }

  /**
   * Skips the update while the field has focus, so text the user is typing is not overwritten.
   * With no bound view the value is always stored.
   */
  fun setEditTextWhenNotFocused(value: String) {
    val editText = textInputEditText
    if (editText == null || !(editText.hasFocus())) {
      this.editText = value
    }
  }

  /**
   * Focus flag
   */
  @set:JvmName("setCanRequestFocusValue")
  var canRequestFocus = false

  /**
   * Whether the text view can take focus in touch mode
   */
  @set:JvmName("setIsFocusableInTouchModeValue")
  var isFocusableInTouchMode = true

  /**
   * Property for TextWatcher
   */
  var textWatcher : TextWatcher? = null


  /**
   * Property for OnEditorActionListener
   */
  protected var actionListener : TextView.OnEditorActionListener? = null

  /**
   * Property for OnFocusChangeListener
   */
  protected var focusChangeListener : View.OnFocusChangeListener? = null

  /**
   * Support for a trailing icon
   */
  @set:JvmName("setShowTrailingIconValue")
  var showTrailingIcon = false
  var trailingIcon: AppCompatImageButton? = null
  @set:JvmName("setTrailingIconResourceValue")
  var trailingIconResource: Int = 0
  protected var errorText: String = ""
  /**
   * Chosen once, when the preference is created. The theme in effect at that point decides which
   * drawable is used.
   */
  protected val icon_error: Int = PhotoSyncApp.getResourceForTheme(
    R.drawable.v_trailing_icon_error_light,
    R.drawable.v_trailing_icon_error_dark
  )

  @SuppressLint("ResourceType")
  constructor(context: Context) : super(context) {
    // No leading icon gap is reserved, so the title starts at the left edge.
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_textedit
  }

  @SuppressLint("ResourceType")
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_textedit
  }

  @SuppressLint("ResourceType")
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_textedit
  }

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  @SuppressLint("ResourceType")
  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_textedit
  }

  /**
   *  Support for a trailing icon if configured
   */
  fun setTrailingIconClickListener(listener: View.OnClickListener) {
    trailingIconListener = listener
  }
  protected var trailingIconListener : View.OnClickListener? = null

  fun setTextChangeListener(listener: TextWatcher) {
    textWatcher = listener
  }

  fun setError(error: String) {
    errorText = error
    handleTrailingIcon()
  }

  fun clearError() {
    errorText = ""
    handleTrailingIcon()
  }

  fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) {
    this.actionListener = listener
  }

  fun setOnFocusChangeListener(listener: View.OnFocusChangeListener) {
    this.focusChangeListener = listener
  }

  /**
   * Does nothing until a trailing icon view has been bound. onBindViewHolder calls this again, so
   * an error set earlier is applied then. A non-empty error always wins: the error icon shows with
   * a no-op click listener, so the caller's listener cannot fire while the error is shown.
   */
  protected open fun handleTrailingIcon() {
    if (trailingIcon != null)
    {
      if (errorText.length > 0) {
        trailingIcon!!.visibility = View.VISIBLE
        trailingIcon!!.setImageResource(icon_error)
        trailingIcon!!.setOnClickListener(object : View.OnClickListener {
          override fun onClick(p0: View?) {

          }
        })
      }
      else {
        trailingIcon!!.visibility = View.GONE
      }

      if (errorText.length == 0) {
        if (showTrailingIcon)
          trailingIcon!!.visibility = View.VISIBLE
        else
          trailingIcon!!.visibility = View.GONE
        // A value of 0 means no custom icon has been set, so the placeholder drawable is used.
        if (trailingIconResource > 0)
          trailingIcon!!.setImageResource(trailingIconResource)
        else
          trailingIcon!!.setImageResource(R.drawable.null_icon)
        // The listener field is read on each click, so a listener set after binding still works.
        trailingIcon!!.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View?) {
            if (trailingIconListener != null) {
              trailingIconListener!!.onClick(v)
            }
          }
        })
      }
    }
  }

  @SuppressLint("ResourceType")
  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)

    // grab a reference to the title column view and override it
    val titleColumn2 = holder.findViewById(R.id.titleColumn)
    if (titleColumn2 != null) {
      // Replaces the title column's layout params so its width follows titleColumnWidth.
      titleColumn = titleColumn2 as ConstraintLayout

      // update the titleColumn with our desired width
      val layoutParams: LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(titleColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
      titleColumn?.layoutParams = layoutParams
    }

    // grab the trailing icon button for use
    val trailingIconView = holder.findViewById(R.id.trailingIcon)
    if (trailingIconView != null) {
      trailingIcon = trailingIconView as AppCompatImageButton
    }
    // Runs after the icon view is captured, so error and icon state set before binding is applied
    // to it.
    handleTrailingIcon()

    // grab a reference to the edit text view for our use
    val textInputView = holder.findViewById(R.id.textInputEditText)
    if (textInputView != null) {
      // Read before textInputEditText is reassigned. The getter still points at the previously
      // bound view, or at the stored field, rather than the newly bound view.
      val storedValue = editText

      textInputEditText = (textInputView as TextInputEditText)

      // apply the gravity to the view (by default it will be gravity-start)
      textInputEditText!!.gravity = gravity

      // apply a default hint if one is defined
      val hint = hint
      if (hint != null && textInputEditText != null) {
        textInputEditText!!.hint = hint
      }

      // restore the text into the text view
      if (textInputEditText != null) {
        // Restored before any text watcher is attached on this bind, so the watcher added below
        // does not see this setText.
        textInputEditText!!.setText(storedValue)
      }

      // if the preference isn't editable, turn off the edit function
      if (!(isEditable)) {
        if (textInputEditText != null) {
          // Without a key listener, typed input is not applied to the text.
          textInputEditText!!.setKeyListener(null)
        }
      }

      // if the field is intended to contain numeric only data, configure the edit text view
      if (isNumericInput) {
        if (textInputEditText != null) {
          // Numeric digits only, with no keyboard suggestions. The password branch below runs
          // later and keeps the numeric class if both flags are set.
          textInputEditText!!.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
      }

      // check for focus in touch mode (should be true by default but we can set it if needed for cases where
      // we don't want the user to be able to touch and edit the preference
      if (textInputEditText != null) {
        textInputEditText!!.isFocusableInTouchMode = isFocusableInTouchMode
      }

      // forward editor actions to the action listener if one is set
      if (textInputEditText != null) {
        // Reads actionListener when the event fires, so it can be set or changed after binding.
        // Returning false leaves the action to the default handling.
        textInputEditText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
          override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionListener != null)
              return actionListener!!.onEditorAction(v, actionId, event)

              return false
          }

        })
      }

      // forward focus changes to the focus change listener if one is set
      if (textInputEditText != null) {
        // Like the editor action wrapper, this looks up focusChangeListener on every change.
        textInputEditText!!.onFocusChangeListener = object : View.OnFocusChangeListener {
          override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (focusChangeListener != null)
              focusChangeListener!!.onFocusChange(v, hasFocus)
          }
        }
      }

      // for a MAC address use the MAC address watcher, otherwise forward text changes to the text watcher
      (textInputEditText!!.getTag(R.id.textInputEditText) as? TextWatcher)?.let { textInputEditText!!.removeTextChangedListener(it) }
      if (isMACAddress) {
        // we're going to set a MAC address watcher for the edit field
        if (textInputEditText != null) {
          // In MAC address mode the formatting watcher is attached instead of the forwarding one,
          // so textWatcher receives no callbacks.
          textInputEditText!!.addTextChangedListener(MACAddressWatcher(textInputEditText as AppCompatEditText).also { textInputEditText!!.setTag(R.id.textInputEditText, it) })
        }
      } else if (textInputEditText != null) {
        // Forwards to whatever textWatcher holds at the time of each change, so a watcher assigned
        // later is still called.
        textInputEditText!!.addTextChangedListener(object : TextWatcher {
          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (textWatcher != null)
              textWatcher!!.beforeTextChanged(s, start, count, after)
          }

          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (textWatcher != null)
              textWatcher!!.onTextChanged(s, start, before, count)
          }

          override fun afterTextChanged(s: Editable?) {
            if (textWatcher != null)
              textWatcher!!.afterTextChanged(s)
          }
        }.also { textInputEditText!!.setTag(R.id.textInputEditText, it) })
      }

      // if we're to treat it as a password, configure it as such
      if (isPasswordInput) {
        if (textInputEditText != null) {
          // The transformation method is set after the input type, so the password masking is what
          // remains in effect.
          textInputEditText!!.inputType = (if (isNumericInput) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        if (textInputEditText != null) {
          textInputEditText!!.transformationMethod = PasswordTransformationMethod.getInstance()
        }
      }
      else {
        if (textInputEditText != null) {
          // Clears any masking left on the view from an earlier password configuration.
          textInputEditText!!.transformationMethod = null
        }
      }

      // setting an input type installs a key listener, so a read-only field clears it again here
      if (!(isEditable)) {
        textInputEditText?.setKeyListener(null)
      }

      // if the field was set to request focus, we'll do so here
      if (canRequestFocus) {
        if (textInputEditText != null) {
          textInputEditText!!.requestFocus()
        }
      }
    }

    // grab the child indicator from the view
    // grab a reference to the child indicator for our use
    val view = holder.findViewById(R.id.child_indicator)
    if (view != null) {
      childIndicator = (view as AppCompatImageView)

      // set the appropriate theme for the chevron
      if (childIndicator != null) {
        childIndicator!!.setImageResource(
          PhotoSyncApp.getResourceForTheme(
            R.drawable.chevron_right_light,
            R.drawable.chevron_right_dark
          )
        )
      }

      // set the visibility of the chevron based on whether there are children
      if (hasChildren) {
        showChildIndicator()
      }
      else {
        hideChildIndicator()
      }
    }

    // configure the gesture detector to handle any taps and long presses
    mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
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
        if (_listener != null) {
          // The long-click listener is called with a null view, so receivers must not rely on that
          // argument.
          _listener!!.onLongClick(null)
        }
      }

      override fun onShowPress(e: MotionEvent) {
      }

      override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (_clickListener != null) {
          // The click listener gets a null view as well.
          _clickListener!!.onClick(null)
        }
        return false
      }
    })

    // Every touch on the row goes to the detector. With no detector or no event it returns false,
    // so the touch is not consumed.
    holder.itemView.setOnTouchListener(object : View.OnTouchListener {
      @SuppressLint("ClickableViewAccessibility")
      override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // let the gesture detector know about the touch event
        if (mDetector != null && event != null) {
          return mDetector!!.onTouchEvent(event)
        }
        return false
      }
    })
  }

  // Function and property forms of members above, for callers that use them.
  fun setFocusableInTouchMode(value: Boolean) { isFocusableInTouchMode = value }
  var focusableInTouchMode: Boolean
    @JvmName("focusableInTouchModeValue") get() = isFocusableInTouchMode
    @JvmName("setFocusableInTouchModeValue") set(value) { isFocusableInTouchMode = value }
  fun setPasswordInput(value: Boolean) { isPasswordInput = value }
  fun getTextInputEditText(): TextInputEditText? = textInputEditText
  fun setTrailingIconResource(value: Int) { trailingIconResource = value }
  fun setNumericInput(value: Boolean) { isNumericInput = value }
  fun setMACAddress(value: Boolean) { isMACAddress = value }
  fun setShowTrailingIcon(value: Boolean) { showTrailingIcon = value }
  fun setHint(value: String?) { hint = value }
  fun setGravity(value: Int) { gravity = value }
  fun setCanRequestFocus(value: Boolean) { canRequestFocus = value }
  var onFocusChangeListener: View.OnFocusChangeListener?
    @JvmName("onFocusChangeListenerValue") get() = focusChangeListener
    @JvmName("setOnFocusChangeListenerValue") set(value) { focusChangeListener = value }
  var onEditorActionListener: TextView.OnEditorActionListener?
    @JvmName("onEditorActionListenerValue") get() = actionListener
    @JvmName("setOnEditorActionListenerValue") set(value) { actionListener = value }
  var trailingIconClickListener: View.OnClickListener?
    @JvmName("trailingIconClickListenerValue") get() = trailingIconListener
    @JvmName("setTrailingIconClickListenerValue") set(value) { trailingIconListener = value }
  var textChangeListener: TextWatcher?
    @JvmName("textChangeListenerValue") get() = textWatcher
    @JvmName("setTextChangeListenerValue") set(value) { textWatcher = value }

  /** Asks for the focus of the text field, now if it is shown, else when it is bound. */
  fun setEditTextFocus(focus: Boolean) {
    canRequestFocus = focus
    if (focus) textInputEditText?.requestFocus()
  }

  fun getEditTextView(): TextInputEditText? = textInputEditText
}
