/*
 * Draws a circular progress indicator onto an Android Canvas in a 140-unit design space. It paints
 * a filled disc with an outlined ring, then a progress arc whose length follows progressLevel,
 * then optional X, tick, arrow and text-badge overlays. The short overload fixes a 0,0,140,133
 * target with AspectFit and forwards to the full one. The full overload saves the canvas,
 * positions and scales it, draws each shape in turn with one shared Paint from
 * CacheForProgressIndicator, and restores the canvas at the end. The colour fields are mutable
 * state on the singleton, so changing one affects every later draw.
 */
package com.elsavo.photosync.camera.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ProgressViewGenerator {

    // Resizing Behavior
    enum class ResizingBehavior {
        AspectFit, // The content is proportionally resized to fit into the target rectangle.
        AspectFill, // The content is proportionally resized to completely fill the target rectangle.
        Stretch, // The content is stretched to match the entire target rectangle.
        Center // The content is centered in the target rectangle, but it is NOT resized.
    }

    /**
     * Fills the X and tick glyphs and colours the badge text; as a var on an object it is shared
     * by all callers.
     */
    var whiteIndicatorColor = Color.argb(255, 255, 255, 255)

    var statusInitialColor = Color.argb(255, 153, 153, 153)
    /**
     * The progress arc always uses this colour; strokeColor and fillColor only affect the disc and
     * its outline.
     */
    var statusProgressColor = Color.argb(255, 255, 179, 17)
    var statusProgressStrokeColor = Color.argb(255, 77, 77, 77)
    var statusCompletedColor = Color.argb(255, 153, 204, 0)
    var statusCancelledColor = Color.argb(255, 229, 0, 0)
    /**
     * Fill of the badge disc drawn when showBadge is true.
     */
    var statusBadgeColor = Color.argb(255, 244, 60, 48)

    /**
     * Uses a 140×133 target with AspectFit, so the frame is only as large as the design space
     * itself.
     */
    fun drawProgressIndicator(
        canvas: Canvas,
        context: Context,
        strokeColor: Int,
        fillColor: Int,
        arrowFillColor: Int,
        progressLevel: Float,
        showUploadArrow: Boolean,
        showSuccessIndicator: Boolean,
        showFailureIndicator: Boolean,
        badgeText: String,
        showBadge: Boolean
    )
    {
        drawProgressIndicator(
            canvas,
            context,
            RectF(0f, 0f, 140f, 133f),
            ResizingBehavior.AspectFit,
            strokeColor,
            fillColor,
            arrowFillColor,
            progressLevel,
            showUploadArrow,
            showSuccessIndicator,
            showFailureIndicator,
            badgeText,
            showBadge
        )
    }

    /**
     * Shapes are painted in a fixed order and later ones cover earlier ones: disc, ring, arc, then
     * X, tick, arrow and badge. The show flags are independent, so several glyphs can be drawn on
     * top of each other in one call.
     */
    fun drawProgressIndicator(
        canvas: Canvas,
        context: Context,
        targetFrame: RectF,
        resizing: ResizingBehavior,
        strokeColor: Int,
        fillColor: Int,
        arrowFillColor: Int,
        progressLevel: Float,
        showUploadArrow: Boolean,
        showSuccessIndicator: Boolean,
        showFailureIndicator: Boolean,
        badgeText: String,
        showBadge: Boolean
    )
    {

        // Resources
        val oval3StrokePathDashArray: Float = (308.0f * progressLevel)

        //// Subframes
        val inkFrame = CacheForProgressIndicator.originalFrame

        // Every shape reuses this Paint, so each block calls reset() first; without it, the dash
        // path effect set for the arc would carry into the glyphs drawn after it.
        val paint = CacheForProgressIndicator.paint

        // Paired with the final restore, so the translate and scale below don't leak into the
        // caller's later drawing.
        canvas.save()

        //// Resize to Target Frame
        val resizedFrame = CacheForProgressIndicator.resizedFrame
        // Only the left and top of resizedFrame are used; the scale below does not depend on its
        // size.
        resizingBehaviorApply(resizing, inkFrame, targetFrame, resizedFrame)
        canvas.translate(resizedFrame.left, resizedFrame.top)
        // The scale is the statusAnimationSize dimension over the 140-unit design width. A 70px
        // dimension gives 0.5, so the disc's 98-unit diameter draws at 49px.
        val resizedScaleFactor = PhotoSyncApp.INSTANCE.getDimension(R.dimen.statusAnimationSize)/140f
        canvas.scale(resizedScaleFactor, resizedScaleFactor)


        //// Group
        run {
            //// Oval Drawing
            val ovalRect = CacheForProgressIndicator.ovalRect
            // A 98-unit circle centred at (69.5, 68.5); the arc below traces the same outline.
            ovalRect.set(20.5f, 19.5f, 118.5f, 117.5f)
            val ovalPath = CacheForProgressIndicator.ovalPath
            ovalPath.reset()
            ovalPath.addOval(ovalRect, Path.Direction.CW)
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = fillColor
            // The fill is drawn first so the ring stroke sits over its edge.
            canvas.drawPath(ovalPath, paint)


            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            // A stroke is centred on the outline, so 3.5 units fall inside the disc and 3.5
            // outside.
            paint.strokeWidth = 7.0f
            paint.strokeMiter = 10.0f

            //// Stroke Drawing
            canvas.save()
            paint.style = Paint.Style.STROKE
            paint.color = strokeColor
            canvas.drawPath(ovalPath, paint)

            canvas.restore()
        }


        run {
            //// Oval 3 Drawing
            val oval3Rect = CacheForProgressIndicator.oval3Rect
            oval3Rect.set(20.5f, 19.5f, 118.5f, 117.5f)
            val oval3Path = CacheForProgressIndicator.oval3Path
            oval3Path.reset()
            // Four quarter curves starting at the top point (69.5, 19.5) and passing through
            // right, bottom and left. Any dash therefore starts at twelve o'clock and runs
            // clockwise on screen.
            oval3Path.moveTo(69.5f, 19.5f)
            oval3Path.cubicTo(96.56f, 19.5f, 118.5f, 41.44f, 118.5f, 68.5f)
            oval3Path.cubicTo(118.5f, 95.56f, 96.56f, 117.5f, 69.5f, 117.5f)
            oval3Path.cubicTo(42.44f, 117.5f, 20.5f, 95.56f, 20.5f, 68.5f)
            oval3Path.cubicTo(20.5f, 41.44f, 42.44f, 19.5f, 69.5f, 19.5f)
            oval3Path.close()
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.strokeWidth = 7.0f
            // Round caps give both ends of a partial arc rounded tips.
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeMiter = 10.0f
            // The first value is 308 × progressLevel. A 98-unit diameter gives a circumference of
            // about 307.9, so a progressLevel of 0.25 gives 77 units, about a quarter of the ring.
            paint.pathEffect = CacheForProgressIndicator.oval3PathDashEffect.get(oval3StrokePathDashArray, 309.0f, 1.0f)

            canvas.save()
            paint.style = Paint.Style.STROKE
            paint.color = statusProgressColor
            canvas.drawPath(oval3Path, paint)

            canvas.restore()
        }

        // The X is drawn over the ring and arc, in the centre of the disc.
        if (showFailureIndicator) {
            run {
                //// X Drawing
                val xRect = CacheForProgressIndicator.xRect
                xRect.set(49.8f, 48.1f, 90.1f, 88.2f)
                val xPath = CacheForProgressIndicator.xPath
                xPath.reset()
                xPath.moveTo(90.1f, 85.2f)
                xPath.lineTo(90.1f, 85.21f)
                xPath.cubicTo(90.04f, 86.88f, 88.67f, 88.2f, 87.0f, 88.2f)
                xPath.lineTo(87.02f, 88.2f)
                xPath.cubicTo(86.19f, 88.17f, 85.4f, 87.82f, 84.82f, 87.22f)
                xPath.lineTo(69.9f, 72.4f)
                xPath.lineTo(55.2f, 87.2f)
                xPath.lineTo(55.2f, 87.2f)
                xPath.cubicTo(54.67f, 87.86f, 53.85f, 88.23f, 53.01f, 88.2f)
                xPath.lineTo(52.99f, 88.2f)
                xPath.cubicTo(51.26f, 88.23f, 49.83f, 86.85f, 49.8f, 85.12f)
                xPath.lineTo(49.8f, 85.1f)
                xPath.cubicTo(49.81f, 84.26f, 50.18f, 83.46f, 50.8f, 82.9f)
                xPath.lineTo(65.7f, 68.1f)
                xPath.lineTo(50.9f, 53.3f)
                xPath.lineTo(50.9f, 53.3f)
                xPath.cubicTo(50.24f, 52.77f, 49.87f, 51.95f, 49.9f, 51.11f)
                xPath.lineTo(49.9f, 51.12f)
                xPath.cubicTo(49.87f, 49.48f, 51.18f, 48.13f, 52.82f, 48.1f)
                xPath.cubicTo(52.87f, 48.1f, 52.92f, 48.1f, 52.97f, 48.1f)
                xPath.lineTo(53.01f, 48.1f)
                xPath.cubicTo(53.81f, 48.1f, 54.57f, 48.43f, 55.11f, 49.02f)
                xPath.lineTo(70.0f, 63.8f)
                xPath.lineTo(84.8f, 49.1f)
                xPath.lineTo(84.81f, 49.09f)
                xPath.cubicTo(85.38f, 48.46f, 86.18f, 48.1f, 87.03f, 48.1f)
                xPath.lineTo(87.02f, 48.1f)
                xPath.cubicTo(88.69f, 48.07f, 90.07f, 49.4f, 90.1f, 51.08f)
                xPath.cubicTo(90.1f, 51.09f, 90.1f, 51.11f, 90.1f, 51.13f)
                xPath.lineTo(90.1f, 51.11f)
                xPath.cubicTo(90.1f, 51.91f, 89.77f, 52.67f, 89.18f, 53.21f)
                xPath.lineTo(74.3f, 68.0f)
                xPath.lineTo(89.2f, 83.0f)
                xPath.lineTo(89.2f, 83.0f)
                xPath.cubicTo(89.8f, 83.58f, 90.13f, 84.39f, 90.1f, 85.22f)
                xPath.lineTo(90.1f, 85.2f)
                xPath.close()
                paint.reset()
                paint.flags = Paint.ANTI_ALIAS_FLAG
                // The fill type is set on the path, not on the paint, so paint.reset() does not
                // clear it.
                xPath.fillType = Path.FillType.EVEN_ODD
                paint.style = Paint.Style.FILL
                paint.color = whiteIndicatorColor
                canvas.drawPath(xPath, paint)
            }}

        // The tick occupies the same centre area as the X. It is drawn after the X, so if both
        // flags are set the tick lies on top.
        if (showSuccessIndicator)
        {
            run {
            //// Tick Drawing
            val tickRect = CacheForProgressIndicator.tickRect
            tickRect.set(47.0f, 44.7f, 95.0f, 91.4f)
            val tickPath = CacheForProgressIndicator.tickPath
            tickPath.reset()
            tickPath.moveTo(68.8f, 89.6f)
            tickPath.lineTo(68.79f, 89.61f)
            tickPath.cubicTo(68.14f, 90.7f, 66.97f, 91.38f, 65.7f, 91.4f)
            tickPath.lineTo(65.69f, 91.4f)
            tickPath.cubicTo(64.39f, 91.38f, 63.18f, 90.7f, 62.49f, 89.59f)
            tickPath.lineTo(47.9f, 72.0f)
            tickPath.lineTo(47.92f, 72.02f)
            tickPath.cubicTo(47.33f, 71.36f, 47.0f, 70.51f, 47.0f, 69.63f)
            tickPath.lineTo(47.0f, 69.58f)
            tickPath.cubicTo(46.97f, 67.91f, 48.3f, 66.53f, 49.98f, 66.5f)
            tickPath.cubicTo(50.0f, 66.5f, 50.01f, 66.5f, 50.03f, 66.5f)
            tickPath.lineTo(50.01f, 66.5f)
            tickPath.cubicTo(51.14f, 66.5f, 52.2f, 67.07f, 52.81f, 68.02f)
            tickPath.lineTo(65.6f, 83.8f)
            tickPath.lineTo(89.2f, 46.5f)
            tickPath.lineTo(89.2f, 46.5f)
            tickPath.cubicTo(89.71f, 45.45f, 90.75f, 44.76f, 91.92f, 44.7f)
            tickPath.lineTo(91.89f, 44.7f)
            tickPath.cubicTo(93.55f, 44.64f, 94.94f, 45.94f, 95.0f, 47.6f)
            tickPath.lineTo(95.0f, 47.61f)
            tickPath.cubicTo(94.89f, 48.46f, 94.59f, 49.27f, 94.11f, 49.98f)
            tickPath.lineTo(68.8f, 89.6f)
            tickPath.close()
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            tickPath.fillType = Path.FillType.EVEN_ODD
            paint.style = Paint.Style.FILL
            paint.color= whiteIndicatorColor
            canvas.drawPath(tickPath, paint) }
        }

        // Unlike the X and tick, the arrow takes its colour from the caller through
        // arrowFillColor.
        if (showUploadArrow) {
            //// Arrow_3 Drawing
            val arrow_3Rect = CacheForProgressIndicator.arrow_3Rect
            arrow_3Rect.set(48.64f, 42.8f, 89.47f, 93.21f)
            val arrow_3Path = CacheForProgressIndicator.arrow_3Path
            arrow_3Path.reset()
            arrow_3Path.moveTo(86.66f, 66.1f)
            arrow_3Path.lineTo(86.65f, 66.1f)
            arrow_3Path.cubicTo(85.9f, 66.15f, 85.17f, 65.86f, 84.66f, 65.3f)
            arrow_3Path.lineTo(77.06f, 57.6f)
            arrow_3Path.lineTo(71.55f, 51.5f)
            arrow_3Path.lineTo(71.85f, 60.5f)
            arrow_3Path.lineTo(71.85f, 90.4f)
            arrow_3Path.lineTo(71.85f, 90.38f)
            arrow_3Path.cubicTo(71.93f, 91.86f, 70.79f, 93.12f, 69.32f, 93.2f)
            arrow_3Path.cubicTo(69.24f, 93.2f, 69.16f, 93.2f, 69.08f, 93.2f)
            arrow_3Path.lineTo(69.04f, 93.2f)
            arrow_3Path.cubicTo(67.55f, 93.3f, 66.26f, 92.18f, 66.16f, 90.69f)
            arrow_3Path.cubicTo(66.15f, 90.6f, 66.15f, 90.5f, 66.15f, 90.41f)
            arrow_3Path.lineTo(66.15f, 60.5f)
            arrow_3Path.lineTo(66.45f, 51.5f)
            arrow_3Path.lineTo(61.05f, 57.5f)
            arrow_3Path.lineTo(53.44f, 65.2f)
            arrow_3Path.lineTo(53.43f, 65.21f)
            arrow_3Path.cubicTo(52.84f, 65.72f, 52.09f, 66.0f, 51.31f, 66.0f)
            arrow_3Path.lineTo(51.33f, 66.0f)
            arrow_3Path.cubicTo(49.84f, 66.0f, 48.64f, 64.8f, 48.64f, 63.31f)
            arrow_3Path.lineTo(48.64f, 63.3f)
            arrow_3Path.cubicTo(48.63f, 62.56f, 48.91f, 61.85f, 49.42f, 61.32f)
            arrow_3Path.lineTo(66.85f, 43.9f)
            arrow_3Path.lineTo(66.84f, 43.91f)
            arrow_3Path.cubicTo(67.35f, 43.22f, 68.16f, 42.82f, 69.01f, 42.8f)
            arrow_3Path.lineTo(69.02f, 42.8f)
            arrow_3Path.cubicTo(69.87f, 42.84f, 70.66f, 43.23f, 71.22f, 43.87f)
            arrow_3Path.lineTo(88.67f, 61.4f)
            arrow_3Path.lineTo(88.65f, 61.38f)
            arrow_3Path.cubicTo(89.17f, 61.91f, 89.47f, 62.62f, 89.47f, 63.36f)
            arrow_3Path.lineTo(89.47f, 63.39f)
            arrow_3Path.cubicTo(89.47f, 64.89f, 88.25f, 66.1f, 86.75f, 66.1f)
            arrow_3Path.cubicTo(86.72f, 66.1f, 86.69f, 66.1f, 86.66f, 66.1f)
            arrow_3Path.lineTo(86.66f, 66.1f)
            arrow_3Path.close()
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            arrow_3Path.fillType = Path.FillType.EVEN_ODD
            paint.style = Paint.Style.FILL
            paint.color = arrowFillColor
            canvas.drawPath(arrow_3Path, paint)
        }

        // A 47-unit disc in the top-right corner that overlaps the ring, with badgeText centred
        // inside it.
        if (showBadge) {
            //// Oval 2 Drawing
            val oval2Rect = CacheForProgressIndicator.oval2Rect
            oval2Rect.set(89.0f, 6.0f, 136.0f, 53.0f)
            val oval2Path = CacheForProgressIndicator.oval2Path
            oval2Path.reset()
            oval2Path.addOval(oval2Rect, Path.Direction.CW)
            paint.reset()
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL
            paint.color = statusBadgeColor
            canvas.drawPath(oval2Path, paint)

            //// Text Drawing
            val textRect = CacheForProgressIndicator.textRect
            // The text box is 34×21 units and lies inside the badge disc.
            textRect.set(95.0f, 19.0f, 129.0f, 40.0f)
            val textTextPaint = CacheForProgressIndicator.textTextPaint
            textTextPaint.reset()
            textTextPaint.flags = Paint.ANTI_ALIAS_FLAG
            textTextPaint.color = whiteIndicatorColor
            // The cast selects the String-family overload of Typeface.create over the Typeface
            // overload; a null family asks for the default typeface.
            textTextPaint.typeface = Typeface.create(null as String?, Typeface.NORMAL)
            textTextPaint.textSize = 26.0f

            // The layout width is the text box width, truncated to 34, and centred alignment
            // places each line horizontally within it. The !! below throws if get returns null.
            val textStaticLayout = CacheForProgressIndicator.textStaticLayout.get(textRect.width().toInt(), Layout.Alignment.ALIGN_CENTER, badgeText, textTextPaint)

            canvas.save()
            // Any text taller or wider than the 34×21 box is cut off at the box edge.
            canvas.clipRect(textRect)
            // Centres the layout vertically in the box. For example, a 30-unit-high layout gives a
            // top of 19 + (21 − 30) / 2 = 14.5, so the overflow is split evenly above and below.
            canvas.translate(
                textRect.left,
                textRect.top + (textRect.height() - textStaticLayout!!.getHeight()) / 2
            )
            textStaticLayout.draw(canvas)
            canvas.restore()
        }

        // Undoes the translate and scale from the save at the start.
        canvas.restore() // Resize to Target Frame

    }

    // Fits rect into target according to the resizing behavior and stores the outcome in result.
    fun resizingBehaviorApply(behavior: ResizingBehavior, rect: RectF, target: RectF?, result: RectF)
    {
        // RectF equality compares the four coordinates. An equal or null target leaves the frame
        // unchanged.
        if (rect == target || target == null)
        {
            result.set(rect)
            return
        }

        // Stretch copies the target exactly and may distort the proportions.
        if (behavior == ResizingBehavior.Stretch)
        {
            result.set(target)
            return
        }

        // abs keeps the ratios positive when a rect has its edges in inverted order.
        val widthRatio = abs(target.width() / rect.width())
        val heightRatio = abs(target.height() / rect.height())

        // Example: rect 140×133 and target 280×133 give ratios 2 and 1. AspectFit takes 1
        // (140×133), AspectFill takes 2 (280×266), and Center always uses 1.
        val scaleFactor = when (behavior) {
            ResizingBehavior.AspectFit -> {
                min(widthRatio, heightRatio)
            }
            ResizingBehavior.AspectFill -> {
                max(widthRatio, heightRatio)
            }
            ResizingBehavior.Center -> {
                1f
            }
            else -> { 0f }
        }

        val newWidth  = abs(rect.width() * scaleFactor)
        val newHeight = abs(rect.height() * scaleFactor)
        // The scaled size is centred on the target's centre. For AspectFill in the example, the
        // top is 66.5 − 133 = −66.5, so the content overflows the target vertically.
        result.set(target.centerX() - newWidth / 2, target.centerY() - newHeight / 2, target.centerX() + newWidth / 2, target.centerY() + newHeight / 2)
    }

}
