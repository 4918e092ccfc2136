/*
 * Provides a two-column preference row that edits an integer with minus and plus buttons and shows
 * the number in a text view. Each bind looks up the row's views and sets the left column's width.
 * It also wires the buttons to move value by step within minValue and maxValue, then redraws the
 * text through setFormattedValue. Optional outside listeners run after each button press. A
 * gesture detector on the whole row turns taps and long presses into calls on _clickListener and
 * _listener.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceViewHolder

import com.google.android.material.button.MaterialButton
import com.elsavo.photosync.R

open class CustomNumberInputSpinnerPreference : Custom2ColumnPreference {

    private var textView: AppCompatTextView? = null
    private var minusButton: MaterialButton? = null
    private var plusButton: MaterialButton? = null
    private var minValue: Int = 0
    private var maxValue: Int = 100
    private var step: Int = 5
    /**
     * The JvmName overrides give the property accessors other JVM names, because the explicit
     * getValue and setValue functions below would otherwise have the same signatures.
     */
    @get:JvmName("valueValue")
    @set:JvmName("setValueValue")
    var value: Int = 15
    /**
     * When set, a Java format string applied to value, so "%d%%" turns 15 into "15%"; when null
     * the plain number is shown.
     */
    private var outputFormat: String? = null

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    init {
        isIconSpaceReserved = false

        layoutResource = R.layout.preference_custom_number_input_spinner
    }

    fun getMaxValue(): Int {
        return maxValue
    }

    fun setMaxValue(value: Int) {
        maxValue = value
    }

    fun getStep(): Int {
        return step
    }

    fun setStep(value: Int) {
        step = value
    }

    fun getValue(): Int {
        return value
    }

    /**
     * Stores the value as given; only the button handlers check the range, and the text is not
     * redrawn until the next bind or button press.
     */
    fun setValue(value: Int) {
        this.value = value
    }

    fun getMinusButton(): MaterialButton? {
        return minusButton
    }

    fun setMinusButton(value: MaterialButton?) {
        minusButton = value
    }

    fun getPlusButton(): MaterialButton? {
        return plusButton
    }

    fun setPlusButton(value: MaterialButton?) {
        plusButton = value
    }

    protected var minusButtonListener: View.OnClickListener? = null

    fun setMinusButtonClickListener(listener: View.OnClickListener) {
        minusButtonListener = listener
    }

    protected var plusButtonListener: View.OnClickListener? = null

    fun setPlusButtonClickListener(listener: View.OnClickListener) {
        plusButtonListener = listener
    }

    fun getTextView(): AppCompatTextView? {
        return textView
    }

    fun setTextView(value: AppCompatTextView?) {
        textView = value
    }

    fun getOutputFormat(): String? {
        return outputFormat
    }

    fun setOutputFormat(value: String?) {
        outputFormat = value
    }

    fun getMinValue(): Int {
        return minValue
    }

    fun setMinValue(value: Int) {
        minValue = value
    }

    /**
     * Does nothing until a text view has been bound; String.format uses the default locale.
     */
    private fun setFormattedValue() {
        val txVal = this@CustomNumberInputSpinnerPreference
        @Suppress("SimpleRedundantLet")
        txVal.outputFormat?.let {
            txVal.textView?.let {
                val newString  = String.format(outputFormat!!, value)
                txVal.textView?.apply { text = newString }
            }
        } ?: run {
            txVal.textView?.let {
                txVal.textView?.apply { text = txVal.value.toString() }
            }
        }
    }

    /**
     * Runs on every bind, so the cached views, the button click listeners and the gesture detector
     * are all replaced with ones for the newly bound row.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        (holder.findViewById(R.id.titleColumn))?.let {
            titleColumn = (it) as ConstraintLayout

            // Give the left column its configured width.
            val llp = LinearLayout.LayoutParams(titleColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            titleColumn?.layoutParams = llp
        }

        (holder.findViewById(R.id.textViewValue))?.let {
            textView = (it) as AppCompatTextView
            setFormattedValue()
        }
        (holder.findViewById(R.id.minusButton))?.let {
            minusButton = (it) as MaterialButton
            minusButton?.setOnClickListener { v ->
                if (this@CustomNumberInputSpinnerPreference.value - step >= minValue) {
                    this@CustomNumberInputSpinnerPreference.value -= step
                    setFormattedValue()
                }
                // The outside listener runs on every press, even when the limit left value
                // unchanged.
                minusButtonListener?.let {
                    minusButtonListener!!.onClick(v)
                }
            }
        }
        (holder.findViewById(R.id.plusButton))?.let {
            plusButton = (it) as MaterialButton
            plusButton?.setOnClickListener { v ->
                if(value + step <= maxValue) {
                    this@CustomNumberInputSpinnerPreference.value += step
                    setFormattedValue()
                }
                plusButtonListener?.let {
                    plusButtonListener!!.onClick(v)
                }
            }
        }
        // onDown, onFling and onScroll return false, leaving those gestures unconsumed; only long
        // press and single tap up become listener calls, and both pass a null view.
        mDetector = GestureDetector(context,object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                _listener?.onLongClick(null)
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {

            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                _clickListener?.onClick(null)
                return false
            }
        })

        holder.itemView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The row reports whatever the detector returns, and false when there is no
                // detector or no event.
                return mDetector?.let {
                        if(event != null) {
                            it.onTouchEvent(event)
                        } else false
                } ?: false
            }

        })
    }

}
