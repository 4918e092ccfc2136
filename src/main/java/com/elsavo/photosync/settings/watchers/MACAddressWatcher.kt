package com.elsavo.photosync.settings.watchers

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.Locale

/**
 * Keeps the text of a field in MAC address form: hex digits only, upper case, a colon after every
 * two digits, at most six groups. Typing "a1b2c3" gives "A1:B2:C3".
 */
class MACAddressWatcher(private val editText: EditText) : TextWatcher {

    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (formatting || s == null) return
        val digits = s.toString().filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }.uppercase(Locale.ROOT).take(12)
        val formatted = StringBuilder()
        for (i in digits.indices) {
            if (i > 0 && i % 2 == 0) formatted.append(':')
            formatted.append(digits[i])
        }
        val result = formatted.toString()
        if (result != s.toString()) {
            formatting = true
            editText.setText(result)
            editText.setSelection(result.length)
            formatting = false
        }
    }
}
