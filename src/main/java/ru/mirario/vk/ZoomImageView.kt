package ru.mirario.vk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.min

/** Zoom/pan для фото: щепотка = масштаб (1x..5x), перетаскивание = пан.
 *  Короткий тап без увеличения вызывает клик. */
class ZoomImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ImageView(ctx, attrs) {
    private val m = Matrix()
    private var scale = 1f
    private val last = PointF()
    private val sd = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Scale is relative to the fitted size; k is the step actually applied after clamping,
            // e.g. scale 4 and factor 1.5 give 5 and k 1.25.
            val f = (scale * d.scaleFactor).coerceIn(1f, 5f)
            val k = f / scale; scale = f
            m.postScale(k, k, d.focusX, d.focusY); imageMatrix = m
            // zoomed back out to 1x: the pan goes with the zoom and the picture is centred again
            if (k < 1f && scale <= 1.01f) fit()
            return true
        }
    })
    init { scaleType = ScaleType.MATRIX }
    /**
     * Deferred until after layout, when the view may have a size.
     */
    override fun setImageBitmap(bm: android.graphics.Bitmap?) { super.setImageBitmap(bm); post { fit() } }
    private fun fit() {
        val d = drawable ?: return
        val w = width.toFloat(); val h = height.toFloat(); if (w <= 0 || h <= 0) return
        val iw = d.intrinsicWidth.toFloat().coerceAtLeast(1f); val ih = d.intrinsicHeight.toFloat().coerceAtLeast(1f)
        // Fits the whole image centred, e.g. a 2160×1080 image in a 1080×1920 view: f 0.5, offset
        // 0 and 690.
        val f = min(w / iw, h / ih); scale = 1f; m.reset(); m.postScale(f, f)
        m.postTranslate((w - iw * f) / 2f, (h - ih * f) / 2f); imageMatrix = m
    }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        sd.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> last.set(e.x, e.y)
            // a finger lifted: the pan goes on from the one that stays
            MotionEvent.ACTION_POINTER_UP -> (if (e.actionIndex == 0) 1 else 0).let { last.set(e.getX(it), e.getY(it)) }
            // Pan needs one finger and real zoom.
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1 && scale > 1.01f) {
                m.postTranslate(e.x - last.x, e.y - last.y); last.set(e.x, e.y); imageMatrix = m
            }
            MotionEvent.ACTION_UP -> {
                // короткий тап без увеличения → клик; длинное нажатие — нет
                if (e.eventTime - e.downTime < 220 && scale <= 1.01f) performClick()
            }
        }
        return true
    }
}
