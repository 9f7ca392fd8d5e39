/*
 * Lets the user draw on a DrawView, pick one of five fixed colours or clear the drawing. Save
 * writes the picture as a JPEG in cacheDir and returns its content uri as a string in the "uri"
 * extra with RESULT_OK. Back finishes with no result set.
 */
package ru.mirario.vk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import ru.mirario.vk.databinding.ActivityDrawBinding

// редактор рисунка; результат возвращаем как uri картинки через extra
class DrawActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(s)
        val b = ActivityDrawBinding.inflate(layoutInflater); setContentView(b.root)
        b.back.setOnClickListener { finish() }
        b.clear.setOnClickListener { b.canvas.clear() }
        // A colour applies only to strokes started after the tap, since each finished stroke keeps
        // its own copy of the brush.
        b.c1.setOnClickListener { b.canvas.drawColor = Color.parseColor("#F3F3F5") }
        b.c2.setOnClickListener { b.canvas.drawColor = Color.parseColor("#8D8D93") }
        b.c3.setOnClickListener { b.canvas.drawColor = Color.parseColor("#FF6B6B") }
        b.c4.setOnClickListener { b.canvas.drawColor = Color.parseColor("#6BCB77") }
        b.c5.setOnClickListener { b.canvas.drawColor = Color.parseColor("#4D96FF") }
        b.save.setOnClickListener {
            // The timestamp gives every save a new file; old files are not removed here.
            val f = File(cacheDir, "draw_${System.currentTimeMillis()}.jpg")
            // JPEG quality is 88 of 100. The bitmap is at least 720 px on each side.
            f.outputStream().use { b.canvas.bitmap().compress(Bitmap.CompressFormat.JPEG, 88, it) }
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // cacheDir, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
            setResult(RESULT_OK, Intent().putExtra("uri", uri.toString()))
            finish()
        }
    }
}
