/*
 * Small view helpers shared by screens: a letter avatar with an optional photo over it, compact
 * timestamps, rounded image clipping and search that waits for typing to pause.
 */
package ru.mirario.vk

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Общие мелочи экранов: аватар-буква, время строки, скругление, поиск по мере ввода. */
object Ui {
    // буква имени, а поверх — фото, если оно есть
    fun paintAva(t: TextView, name: String, avatarId: Int, photo: ImageView?) {
        // The first letter of the trimmed name in upper case, or "A" when the name is blank.
        t.text = name.trim().take(1).uppercase().ifBlank { "A" }
        photo?.let { Media.show(it, avatarId) }
    }

    fun avaId(o: JSONObject?): Int = o?.optInt("avatar_id") ?: 0

    // «2026-12-15 18:04:09» → «18:04» сегодня, иначе «15.12»
    fun shortTime(s: String): String {
        val t = s.trim().replace('T', ' ')
        // Both a space and a 'T' separator are accepted; strings shorter than 16 characters are
        // returned unchanged.
        if (t.length < 16) return t
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Characters 11 to 16 are HH:mm, 8 to 10 the day and 5 to 7 the month, so earlier days
        // show as "dd.MM".
        return if (t.startsWith(today)) t.substring(11, 16) else "${t.substring(8, 10)}.${t.substring(5, 7)}"
    }

    fun round(v: ImageView, r: Float) {
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, o: Outline) = o.setRoundRect(0, 0, view.width, view.height, r)
        }
        v.clipToOutline = true
    }

    // как в SearchActivity: запрос уходит, когда ввод замер на 280 мс
    fun liveSearch(e: EditText, cb: (String) -> Unit) {
        var run: Runnable? = null
        e.doAfterTextChanged { s ->
            e.removeCallbacks(run)
            run = Runnable { cb(s?.toString().orEmpty().trim()) }
            e.postDelayed(run, 280)
        }
    }
}
