package com.elsavo.photosync.camera.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProgressView(context: Context, attrs: AttributeSet?): View(context, attrs) {

    // Holds the current progress
    var progress = 0f

    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)

    // Counts status changes and delayed requests, so a delayed finished state can tell whether
    // it is still current
    private var statusRequest = 0

    var status = ProgressViewStatus.INITIAL
        set(value) {
            field = value
            statusRequest++
        }

    // Texts longer than two characters are shown as ".."
    var badgeText: String = ""
        set(value) {
            field = value
            if (value.length > 2) {
                field = ".."
            }
        }

    fun setStatusValues(stat: ProgressViewStatus, prog: Float, badge: String) {
        status = stat
        progress = prog
        // A badge of "0" is shown as "1".
        if (badge == "0") {
            badgeText = "1"
        } else {
            badgeText = badge
        }
        // One redraw after all three fields are set, so onDraw sees them together.
        invalidate()
    }

    // Success or failure is applied after a quarter-second delay
    fun setStatusSimple(stat: ProgressViewStatus) {
        if (stat == ProgressViewStatus.SUCCESS || stat == ProgressViewStatus.FAILURE) {
            // The sleep blocks a Default worker, not the main thread. The status change is posted
            // back to Main, where invalidate and onDraw run. A status or a later finished state set
            // within those 250 ms takes precedence and this one is dropped.
            val request = ++statusRequest
            defaultScope.launch {
                Thread.sleep(250)
                uiScope.launch {
                    if (request == statusRequest) {
                        status = stat
                        invalidate()
                    }
                }
            }
        } else {
            // Just set the status
            status = stat
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {

        // Set defaults
        var redCircleStrokeColor = ProgressViewGenerator.statusInitialColor
        // 0 is a fully transparent ARGB colour; only FAILURE and SUCCESS set a status colour.
        var statusColor = 0
        var redCircleFillColor = ProgressViewGenerator.statusInitialColor
        var padding = false
        var progression = false
        var error = false
        var success = false

        // INITIAL, FAILURE and SUCCESS reset the stored progress to 0 on every draw, so only
        // PROGRESS keeps the value passed in.
        when (status) {
            ProgressViewStatus.INITIAL -> {
                progress = 0.0f
                padding = true
            }
            ProgressViewStatus.PROGRESS -> {
                redCircleStrokeColor = ProgressViewGenerator.statusProgressStrokeColor
                redCircleFillColor = ProgressViewGenerator.statusProgressColor
                padding = true
                progression = true
            }
            ProgressViewStatus.FAILURE -> {
                progress = 0.0f
                statusColor = ProgressViewGenerator.statusCancelledColor
                error = true
                // Stroke colour 0, fully transparent, for the finished states.
                redCircleStrokeColor = 0
            }
            ProgressViewStatus.SUCCESS -> {
                progress = 0.0f
                statusColor = ProgressViewGenerator.statusCompletedColor
                success = true
                redCircleStrokeColor = 0
            }
        }

        ProgressViewGenerator.drawProgressIndicator(canvas, context, redCircleStrokeColor, statusColor, redCircleFillColor, progress, padding, success, error, badgeText, progression)
    }
}
