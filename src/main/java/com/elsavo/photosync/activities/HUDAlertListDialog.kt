package com.elsavo.photosync.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.AlertListAdapter

/**
 * Alert shown as its own activity with a list of files below the message: the files skipped with
 * an error (list type "error") or skipped by the transfer settings (list type "warning"). The
 * button pressed goes back to the caller as its result code.
 */
class HUDAlertListDialog : HUDActivity() {

    companion object {
        const val TEXT_TITLE = "ttitle"
        const val TEXT_MESSAGE = "tmessage"
        const val TEXT_LIST_TYPE = "tlisttype"
        const val TEXT_NEGATIVE_BUTTON = "tnegative"
        const val INT_NEGATIVE_RESULT = "inegative"
        const val TEXT_POSITIVE_BUTTON = "tpositive"
        const val INT_POSITIVE_RESULT = "ipositive"
        const val DIALOG_TYPE = "dialogtype"

        const val LIST_TYPE_ERROR = "error"
        const val LIST_TYPE_WARNING = "warning"
    }

    private var negativeResult = HUDAlertDialog.RESULT_NEGATIVE_BUTTON

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_alertlist)

        val title: AppCompatTextView = findViewById(R.id.alertTitleLeft)
        val message: AppCompatTextView = findViewById(R.id.message)
        val list: RecyclerView = findViewById(R.id.alertlist)
        val buttonPanel: LinearLayoutCompat = findViewById(R.id.buttonPanel)
        val buttonNegative: AppCompatButton = findViewById(R.id.button1)
        val buttonPositive: AppCompatButton = findViewById(R.id.button2)

        title.text = intent.getStringExtra(TEXT_TITLE)
        val messageText = intent.getStringExtra(TEXT_MESSAGE)
        if (messageText.isNullOrEmpty()) {
            message.visibility = View.GONE
        } else {
            message.text = messageText
        }
        // Dialog types as in HUDAlertDialog: only an error shows the warning sign in the title.
        if (intent.getIntExtra(DIALOG_TYPE, HUDAlertDialog.DIALOG_ERROR) != HUDAlertDialog.DIALOG_ERROR) {
            findViewById<View>(R.id.warning_indicator).visibility = View.GONE
        }

        val entries = if (intent.getStringExtra(TEXT_LIST_TYPE) == LIST_TYPE_WARNING) PhotoSyncApp.skippedByCondition else PhotoSyncApp.skippedWithError
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = AlertListAdapter(entries)

        // A result code above 0 replaces the default one of its button.
        val positiveResult = intent.getIntExtra(INT_POSITIVE_RESULT, 0).let { if (it > 0) it else HUDAlertDialog.RESULT_POSITIVE_BUTTON }
        negativeResult = intent.getIntExtra(INT_NEGATIVE_RESULT, 0).let { if (it > 0) it else HUDAlertDialog.RESULT_NEGATIVE_BUTTON }
        val positiveText = intent.getStringExtra(TEXT_POSITIVE_BUTTON)
        val negativeText = intent.getStringExtra(TEXT_NEGATIVE_BUTTON)
        buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateList())
        buttonPositive.setTextColor(PhotoSyncApp.buttonColorStateList())
        if (positiveText != null) {
            buttonPositive.text = positiveText
            buttonPositive.setOnClickListener {
                setResult(positiveResult)
                finish()
            }
        } else {
            buttonPanel.removeView(buttonPositive)
        }
        if (negativeText != null) {
            buttonNegative.text = negativeText
            buttonNegative.setOnClickListener {
                setResult(negativeResult)
                finish()
            }
        } else {
            buttonPanel.removeView(buttonNegative)
        }
    }

    /** Back reports the negative result, as the negative button does. */
    override fun backPressed() {
        setResult(negativeResult)
        finish()
    }
}
