/*
 * Row of PageViewIndicatorBullet dots, one per page, built up by calls to addPage. Each dot's tag
 * holds its index in the indicators list, so a click selects that dot and then reports the index
 * to the listener. selectPage sets the selected flag on every dot and schedules their redraws on
 * the main dispatcher.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecyclerViewPageIndicator : LinearLayout {

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * The list holds only bullets created by addPage, in insertion order, which keeps the cast in
     * selectPage valid and each index equal to its bullet's tag.
     */
    private var indicators = ArrayList<View>()

    var listener: IPageIndicatorEventListener? = null

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setWillNotDraw(false) // lets onDraw be called
        initObjects()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setWillNotDraw(false) // lets onDraw be called
        initObjects()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setWillNotDraw(false) // lets onDraw be called
        initObjects()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    private fun initObjects() {
    }

    fun addPage(isSelected: Boolean) {
        val bullet = PageViewIndicatorBullet(context, null).apply {
            // The selected flags are updated before the listener is called, so the listener sees
            // the new selection when it reacts.
            setOnClickListener {
                uiScope.launch {
                    selectPage(tag as Int)
                    listener?.onIndicatorClicked(tag as Int)
                }
            }
        }
        val w = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.paginatorsize).toInt())
        val h = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.paginatorsize).toInt())

        val lp = LayoutParams(w, h)
        bullet.layoutParams = lp
        // The tag is taken before the bullet joins the list, so the first page gets 0, the second
        // gets 1, and so on; indicators.size - 1 then reaches the same new bullet.
        bullet.tag = indicators.size
        bullet.setPadding(
            PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.paginatorpadding).toInt()),
            0,
            PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.paginatorpadding).toInt()),
            0
        )
        addView(bullet)
        indicators.add(bullet)
        if (isSelected) selectPage(indicators.size - 1)
        invalidate()
    }

    fun selectPage(pageindex: Int) {
        indicators.forEachIndexed { index, bullet ->
            run {
                (bullet as PageViewIndicatorBullet).bulletSelected = (pageindex == index)
                uiScope.launch {
                    bullet.invalidate()
                }
            }
        }
    }

    /**
     * The method has an empty default body, so implementers need to override it only when they
     * handle clicks.
     */
    interface IPageIndicatorEventListener {
        fun onIndicatorClicked(index: Int) {
        }
    }
}
