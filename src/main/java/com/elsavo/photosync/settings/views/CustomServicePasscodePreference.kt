/*
 * Shows a four-digit passcode entry as a settings row: a hidden numeric text field holds the
 * digits while four bullet images mirror how many have been entered, with a hint line above and an
 * error line. Digits reach the field either from the user typing into it or through addChar,
 * removeChar and reset, which write via the code setter. Each change to the field runs one text
 * watcher, launched in uiScope, that repaints all bullets and hands the whole text to the
 * completion listener. View references exist only after onBindViewHolder; before that, code,
 * errorText and passCodeHint live in their backing fields and are pushed to the views at bind.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.preference.PreferenceViewHolder
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import kotlinx.coroutines.launch

class CustomServicePasscodePreference : CustomPreference {
    /**
     * Cap that addChar enforces; text typed straight into the hidden field is not checked against
     * it here.
     */
    private val codeLength: Int = 4

    /**
     * Bullet 1 to 4 show digit positions 0 to 3; each stays null until a bind finds its view.
     */
    protected var codeBullet1: AppCompatImageView? = null
    protected var codeBullet2: AppCompatImageView? = null
    protected var codeBullet3: AppCompatImageView? = null
    protected var codeBullet4: AppCompatImageView? = null
    var errorTextField: AppCompatTextView? = null
    protected var passcodeSymbols: LinearLayoutCompat? = null
    protected var passcodeText: AppCompatTextView? = null
    var codeInput: TextInputEditText? = null

    /**
     * Gets the full field text after every change, not only when four digits are present.
     */
    protected var inputCompletionListener: CodeInputListener? = null

    /**
     * The JVM name keeps this setter from clashing with the explicit setPassCodeHint(String)
     * declared at the end of the class, which would have the same signature.
     */
    @set:JvmName("setPassCodeHintValue")
    var passCodeHint: String = ""
        set(hint) {
            field = hint
            passcodeText?.let {
                uiScope.launch {
                    it.setText(hint)
                }
            }
        }

    /**
     * While a field is bound, the getter reads the field's live text, so typing there is seen even
     * though the backing field is not updated. The setter writes both, and setText on a bound
     * field fires the watcher.
     */
    var code: String = ""
        get() {
            codeInput?.let {
                return it.text.toString()
            }
            return field
        }
        set(newValue) {
            field = newValue
            codeInput?.let {
                it.setText(newValue)
            }
        }

    /**
     * Renamed for the same signature clash as passCodeHint, here with setErrorText(String).
     */
    @set:JvmName("setErrorTextValue")
    var errorText: String = ""
        get() {
            errorTextField?.let {
                return it.text.toString()
            }
            return field
        }
        set(newValue) {
            // Empty text makes the view INVISIBLE rather than GONE, so the row keeps its height
            // while no error shows.
            field = newValue
            errorTextField?.let {
                uiScope.launch {
                    it.setText(newValue)
                    if (newValue.isEmpty()) {
                        it.visibility = View.INVISIBLE
                    } else {
                        it.visibility = View.VISIBLE
                    }
                }
            }
        }

    fun setCodeInputCompleteListener(listener: CodeInputListener) {
        inputCompletionListener = listener
    }

    /**
     * All four constructors set the same layout and drop the icon space, so every inflation path
     * gets the passcode layout.
     */
    constructor(context: Context) : super(context) {
        super.setIconSpaceReserved(false)
        super.setLayoutResource(R.layout.preference_custom_service_passcode)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        super.setIconSpaceReserved(false)
        super.setLayoutResource(R.layout.preference_custom_service_passcode)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        super.setIconSpaceReserved(false)
        super.setLayoutResource(R.layout.preference_custom_service_passcode)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        super.setIconSpaceReserved(false)
        super.setLayoutResource(R.layout.preference_custom_service_passcode)
    }

    /**
     * Appends only while under four characters; for "123", adding '4' gives "1234", and a further
     * '5' is dropped.
     */
    fun addChar(c: Char) {
        if (code.length < codeLength) {
            code += c
        }
    }

    fun reset() {
        code = ""
    }

    fun removeChar() {
        if (code.isNotEmpty()) {
            // Keeps indices 0 to length-2: "12" becomes "1", and "1" gives the empty range 0..-1,
            // so the result is "".
            code = code.substring(IntRange(0, code.length - 2))
        }
    }

    /**
     * Before the first bind this returns null.
     */
    override fun getView(): View? {
        return passcodeSymbols
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Each lookup keeps the old reference when the view is missing from the holder.
        val passcodeSymbolsLayout = holder.findViewById(R.id.passcode_symbols) as LinearLayoutCompat?
        if (passcodeSymbolsLayout != null) {
            passcodeSymbols = passcodeSymbolsLayout
        }

        val passcodeView = holder.findViewById(R.id.passcode_text) as AppCompatTextView?
        if (passcodeView != null) {
            passcodeText = passcodeView
            // Pushes the hint stored before binding, since the setter could not reach a view then.
            passcodeView.setText(this.passCodeHint)
        }

        val errorView = holder.findViewById(R.id.error_text) as AppCompatTextView?
        if (errorView != null) {
            this.errorTextField = errorView
            errorView.setText(this.errorText)
            // Same visibility rule as the errorText setter, applied to text set before the view
            // existed.
            if (errorText.isEmpty()) {
                errorView.visibility = View.INVISIBLE
            } else {
                errorView.visibility = View.VISIBLE
            }
            // Passes the light and dark drawables for a failed attempt to getResourceForTheme and
            // uses the result as the error line's background.
            errorTextField?.setBackgroundResource(
                PhotoSyncApp.INSTANCE.getResourceForTheme(
                    R.drawable.preference_text_background_failed_attempt_light,
                    R.drawable.preference_text_background_failed_attempt_dark
                )
            )
        }

        val codeBulletView1 = holder.findViewById(R.id.code_1) as AppCompatImageView?
        if (codeBulletView1 != null) {
            codeBullet1 = codeBulletView1
        }

        val codeBulletView2 = holder.findViewById(R.id.code_2) as AppCompatImageView?
        if (codeBulletView2 != null) {
            codeBullet2 = codeBulletView2
        }

        val codeBulletView3 = holder.findViewById(R.id.code_3) as AppCompatImageView?
        if (codeBulletView3 != null) {
            codeBullet3 = codeBulletView3
        }

        val codeBulletView4 = holder.findViewById(R.id.code_4) as AppCompatImageView?
        if (codeBulletView4 != null) {
            codeBullet4 = codeBulletView4
        }

        val hiddenInput = holder.findViewById(R.id.hiddenInput) as TextInputEditText?
        hiddenInput?.apply {
            // Read before codeInput is reassigned: the getter then returns the previous field's
            // text, or the backing field on the first bind, and that value is copied into this
            // field.
            val code = this@CustomServicePasscodePreference.code
            // The watcher of an earlier bind to this view goes, so each change reaches one watcher.
            (getTag(R.id.hiddenInput) as? TextWatcher)?.let { removeTextChangedListener(it) }
            // setText runs after the old watcher is removed and before the new one is added, so no
            // watcher sees this write.
            this@CustomServicePasscodePreference.codeInput = this.apply {
                setText(code)
            }
            codeInput?.apply {
                // Number class for the keyboard, with suggestions turned off.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // Replaces any focus listener with one that does nothing.
                setOnFocusChangeListener { _, _ -> }
                // The watcher is stored under the hiddenInput tag once added, so the next bind can
                // find and remove it.
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // First resets all four bullets to outline, then fills one per character.
                        // For "12", bullets 1 and 2 are filled and 3 and 4 stay outlined; deleting
                        // a digit clears its bullet by this reset.
                        uiScope.launch {
                            codeBullet1?.setImageResource(
                                PhotoSyncApp.INSTANCE.getResourceForTheme(
                                    R.drawable.v_passcode_circle_outline_light,
                                    R.drawable.v_passcode_circle_outline_dark
                                )
                            )
                            codeBullet2?.setImageResource(
                                PhotoSyncApp.INSTANCE.getResourceForTheme(
                                    R.drawable.v_passcode_circle_outline_light,
                                    R.drawable.v_passcode_circle_outline_dark
                                )
                            )
                            codeBullet3?.setImageResource(
                                PhotoSyncApp.INSTANCE.getResourceForTheme(
                                    R.drawable.v_passcode_circle_outline_light,
                                    R.drawable.v_passcode_circle_outline_dark
                                )
                            )
                            codeBullet4?.setImageResource(
                                PhotoSyncApp.INSTANCE.getResourceForTheme(
                                    R.drawable.v_passcode_circle_outline_light,
                                    R.drawable.v_passcode_circle_outline_dark
                                )
                            )
                            // Characters past index 3 match no branch and change no bullet.
                            s.toString().toCharArray().forEachIndexed { index, c ->
                                when (index) {
                                    0 -> {
                                        codeBullet1?.setImageResource(
                                            PhotoSyncApp.INSTANCE.getResourceForTheme(
                                                R.drawable.v_passcode_circle_filled_light,
                                                R.drawable.v_passcode_circle_filled_dark
                                            )
                                        )
                                    }
                                    1 -> {
                                        codeBullet2?.setImageResource(
                                            PhotoSyncApp.INSTANCE.getResourceForTheme(
                                                R.drawable.v_passcode_circle_filled_light,
                                                R.drawable.v_passcode_circle_filled_dark
                                            )
                                        )
                                    }
                                    2 -> {
                                        codeBullet3?.setImageResource(
                                            PhotoSyncApp.INSTANCE.getResourceForTheme(
                                                R.drawable.v_passcode_circle_filled_light,
                                                R.drawable.v_passcode_circle_filled_dark
                                            )
                                        )
                                    }
                                    3 -> {
                                        codeBullet4?.setImageResource(
                                            PhotoSyncApp.INSTANCE.getResourceForTheme(
                                                R.drawable.v_passcode_circle_filled_light,
                                                R.drawable.v_passcode_circle_filled_dark
                                            )
                                        )
                                    }
                                }
                            }

                            // A null Editable arrives as the string "null", because toString is
                            // called on the nullable value.
                            inputCompletionListener?.onCodeInput(s.toString())
                        }
                    }
                }.also { setTag(R.id.hiddenInput, it) })
                // With no transformation, the field shows its characters as typed instead of
                // masking them.
                transformationMethod = null
                // Takes focus on every bind.
                requestFocus()
            }
        }
    }

    /**
     * Java-facing setters that route through the properties, so views and visibility update as
     * above.
     */
    fun setErrorText(value: String) { errorText = value }
    fun setPassCodeHint(value: String) { passCodeHint = value }
}
