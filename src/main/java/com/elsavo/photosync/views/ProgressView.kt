/*
 * Horizontal row, aligned to the right, that holds a caption followed by a small indeterminate
 * spinner; setProgressText changes the caption at any time after construction.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class ProgressView : LinearLayout {
    private var progress: ProgressBar? = null
    private var progressTextView: TextView? = null
    private var progressText = ""
    
    constructor(context: Context) : super(context) {
        initProgressView(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initProgressView(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        initProgressView(context)
    }
    
    /**
     * The text is kept in a field and pushed into the caption view, which exists once any
     * constructor has run.
     */
    fun setProgressText(text: String) {
        progressText = text
        progressTextView?.text = progressText
    }

    private fun initProgressView(context: Context) {
        gravity = Gravity.RIGHT
        progressTextView = TextView(context).apply {
            text = progressText
        }.also { textView ->
            textView.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            textView.setTextIsSelectable(false)
            addView(textView)
        }
        // This view is added after the caption, so it sits to the caption's right in the
        // horizontal layout; its 20 px left padding separates it from the text.
        progress = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
            isIndeterminate = true
        }.also { progressBar ->
            progressBar.setPadding(20, 0, 0, 0)
            addView(progressBar)
        }
    }

}
