/*
 * Shows one media item full screen. onCreate reads the media id from the launching intent, then
 * two background threads fetch the image bytes and the like info, and each posts its result back
 * with runOnUiThread. The liked and likes fields hold the like state, and paintLike redraws the
 * button from them. like() sends a request and replaces both fields with whatever the server
 * returns.
 */
package ru.mirario.vk

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import ru.mirario.vk.databinding.ActivityPhotoBinding

class PhotoActivity : AppCompatActivity() {

    private lateinit var b: ActivityPhotoBinding
    /**
     * mediaId stays 0 until onCreate reads the extra.
     */
    private var mediaId = 0
    private var liked = false
    private var likes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPhotoBinding.inflate(layoutInflater)
        setContentView(b.root)
        Guard.gate(this)
        mediaId = intent.getIntExtra("media_id", 0)
        // A missing extra yields 0, so the activity finishes before any listener is set or request
        // sent; the return keeps the rest of onCreate from running on a finishing activity.
        if (mediaId <= 0) { finish(); return }

        b.back.setOnClickListener { finish() }
        b.like.setOnClickListener { like() }
        // двойной тап по фото — лайк
        b.photo.setOnClickListener {
            val now = System.currentTimeMillis()
            // Two clicks less than 280 ms apart count as a double tap, so taps at 1000 and 1200
            // give 200 < 280 and call like(); lastTap is updated on every click, so the next gap
            // is measured from this one.
            if (now - lastTap < 280) like()
            lastTap = now
        }

        loadPic()
        loadLike()
    }

    /**
     * Time of the previous photo click, 0 before the first, so the first tap can never count as a
     * double tap.
     */
    private var lastTap = 0L

    private fun paintLike() {
        // A filled heart with the count when liked (even "♥ 0"), a hollow heart with the count
        // when likes is positive, otherwise the text label.
        b.like.text = when {
            liked -> "♥ $likes"
            likes > 0 -> "♡ $likes"
            else -> "♡ Нравится"
        }
        // Colours are ARGB longs converted to Int, so the alpha byte lands in the sign bit.
        b.like.setTextColor(if (liked) 0xFFFF3347.toInt() else 0xFFFFFFFF.toInt())
    }

    private fun loadPic() {
        thread {
            try {
                val bytes = Api.bytes("/api/media/$mediaId")
                // decodeByteArray returns null for bytes that are not a decodable image, which the
                // UI block reports apart from network errors.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                runOnUiThread {
                    if (bmp == null) Toast.makeText(this, "Не открылось фото", Toast.LENGTH_SHORT).show()
                    else b.photo.setImageBitmap(bmp)
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message ?: "Нет фото", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun loadLike() {
        thread {
            try {
                val d = Api.get("/api/media/$mediaId/info")
                // Fields are assigned on the UI thread, so paintLike and the click handlers read
                // them from the same thread.
                runOnUiThread {
                    liked = d.optBoolean("liked")
                    likes = d.optInt("likes")
                    paintLike()
                }
            } catch (e: Exception) {}
        }
    }

    private fun like() {
        thread {
            try {
                val r = Api.post("/api/media/$mediaId/like")
                runOnUiThread {
                    // The server reply sets the new state instead of a local flip, so the button
                    // shows what the server recorded.
                    liked = r.optBoolean("liked")
                    likes = r.optInt("likes")
                    paintLike()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    companion object {
        fun open(ctx: Context, mediaId: Int) {
            // Non-positive ids are dropped here, the same check onCreate applies.
            if (mediaId <= 0) return
            ctx.startActivity(Intent(ctx, PhotoActivity::class.java).putExtra("media_id", mediaId))
        }
    }
}
