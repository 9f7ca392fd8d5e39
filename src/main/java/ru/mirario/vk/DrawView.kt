package ru.mirario.vk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

// свободное рисование пальцем. ход = Path, пока тянем — lineTo по позиции,
// при отпускании уезжает в список. bitmap() печёт рисунок в картинку для
// отправки как файл.
class DrawView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val strokes = mutableListOf<Pair<Path, Paint>>()
    private var current: Path? = null
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 12f
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }

    var drawColor: Int = Color.WHITE
        set(v) { field = v; brush.color = v }

    override fun onDraw(c: Canvas) {
        // The field is opaque so the exported image keeps the dark background.
        c.drawColor(0xFF111114.toInt()) // фон поля
        strokes.forEach { (p, pt) -> c.drawPath(p, pt) }
        current?.let { c.drawPath(it, brush) }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                current = Path().also { it.moveTo(e.x, e.y) }
                // Stops a scrolling parent from taking over move events mid-stroke.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            // Without a preceding down there is no path, so stray moves are ignored.
            MotionEvent.ACTION_MOVE -> current?.lineTo(e.x, e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A copy of the brush, so later colour changes do not recolour finished strokes.
                current?.let { strokes += it to Paint(brush) }
                current = null
            }
        }
        // Returning true on down is required to receive the following move and up events.
        invalidate(); return true
    }

    fun clear() { strokes.clear(); current = null; invalidate() }

    // рисунок в bitmap размером с вью, но не меньше 720 по каждой стороне
    fun bitmap(): Bitmap {
        // A 600×900 view gives a 720×900 bitmap. Strokes keep view coordinates and are not scaled.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(720), height.coerceAtLeast(720), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        draw(c)
        return bmp
    }
}
