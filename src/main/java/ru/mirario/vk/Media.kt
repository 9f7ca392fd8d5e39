package ru.mirario.vk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/** Загрузка и показ вложений: фото/видео/файлы — по их id. */
object Media {
    /**
     * The limit counts bytes, not entries, because sizeOf returns each bitmap's byteCount. That
     * gives a 24 MiB budget, so a few large bitmaps can push out many small ones.
     */
    private val cache = object : LruCache<Int, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
    }

    /** Сжимает картинку (обычную или HEIF из галереи) и отдаёт Base64-JPEG. */
    fun jpegFromUri(ctx: Context, uri: Uri, max: Int = 1600): Pair<String, String>? {
        // Сначала копируем в свой кэш; если копия не удалась — читаем исходный uri.
        val local = copyLocal(ctx, uri)
        // the copy in the cache is read once: it goes as soon as it is decoded
        val bmp = decodeAny(ctx, local ?: uri, max).also { local?.path?.let { File(it).delete() } } ?: return null
        val out = ByteArrayOutputStream()
        val ok = bmp.compress(Bitmap.CompressFormat.JPEG, 86, out)
        // Слишком короткий результат считаем неудачным сжатием.
        if (!ok || out.size() < 32) return null
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON field.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) to "image/jpeg"
    }

    private fun copyLocal(ctx: Context, uri: Uri): Uri? { return try {
        val f = File(ctx.cacheDir, "pick_${System.currentTimeMillis()}.bin")
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            f.outputStream().use { input.copyTo(it) }
        } ?: return null
        // A copy under 24 bytes counts as failed, so the original uri is used.
        if (f.length() < 24) null else Uri.fromFile(f)
    } catch (_: Exception) {
        null
    } }

    /** Декодирует через ImageDecoder (API 28+), иначе через BitmapFactory с уменьшением. */
    private fun decodeAny(ctx: Context, uri: Uri, max: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val src = if (uri.scheme == "file")
                    ImageDecoder.createSource(File(uri.path ?: ""))
                else
                    ImageDecoder.createSource(ctx.contentResolver, uri)
                // Keeps the aspect ratio and fits the longer side to max. For 4000x3000 with max
                // 1600, f = 2.5 and the target is 1600x1200. Smaller images are not enlarged.
                return ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                    val w = info.size.width.coerceAtLeast(1)
                    val h = info.size.height.coerceAtLeast(1)
                    val big = maxOf(w, h)
                    if (big > max) {
                        val f = big.toFloat() / max
                        dec.setTargetSize((w / f).toInt().coerceAtLeast(1), (h / f).toInt().coerceAtLeast(1))
                    }
                    // A software allocation keeps the pixels in ordinary memory rather than in a
                    // hardware bitmap, so they stay CPU-accessible.
                    dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } catch (_: Exception) {
                // ImageDecoder не справился — пробуем BitmapFactory
            }
        }
        // Запасной путь через BitmapFactory
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the bounds and allocates no pixels. The stream is consumed, so a
        // second one is opened for the real decode.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val big = maxOf(opts.outWidth, opts.outHeight)
        var s = 1
        // The power-of-two sample stops once the longer side is at most 2*max. For 6000 px with
        // max 1600: 6000 > 3200 gives s = 2, then 3000 stops the loop. The exact size comes from
        // the later scale.
        while (big / s > max * 2) s *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = s }
        val raw = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
            ?: return null
        // учитываем поворот из EXIF
        val rotated = rotate(ctx, uri, raw)
        val f = maxOf(rotated.width, rotated.height).toFloat() / max
        // An image that already fits is returned unscaled.
        if (f <= 1f) return rotated
        return Bitmap.createScaledBitmap(rotated, (rotated.width / f).toInt().coerceAtLeast(1),
            (rotated.height / f).toInt().coerceAtLeast(1), true)
    }

    private fun rotate(ctx: Context, uri: Uri, bmp: Bitmap): Bitmap {
        val deg = try {
            ctx.contentResolver.openFileDescriptor(uri, "r")?.use {
                // Only 90/180/270 rotate the image. Mirrored orientations, a missing tag or any
                // read error leave it as is.
                when (ExifInterface(it.fileDescriptor).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (_: Exception) {
            0f
        }
        if (deg == 0f) return bmp
        val m = Matrix().apply { postRotate(deg) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    /** Открывает выбранный файл любого типа как Base64 (с потолком размера). */
    fun fileB64(ctx: Context, uri: Uri, mime: String): Pair<String, String>? {
        // The whole file is read into memory before the size check.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // 7,500,000 bytes is about 10,000,000 Base64 characters.
        if (bytes.size > 7_500_000) return null
        return Base64.encodeToString(bytes, Base64.NO_WRAP) to mime
    }

    fun upload(kind: String, mime: String, b64: String): Int {
        val j = Api.post("/api/upload", JSONObject().put("kind", kind).put("mime", mime).put("data", b64))
        // "id" is preferred and "avatar_id" is the fallback. optInt gives 0 for a missing key, so
        // a response without a positive value in either field throws.
        return (j.optInt("id").takeIf { it > 0 } ?: j.optInt("avatar_id")).takeIf { it > 0 }
            ?: throw ApiError("Фото не сохранилось")
    }

    /** Показывает вложение в ImageView. Нет id или не картинка — скрыть. */
    fun show(iv: ImageView, mediaId: Int) {
        // The tag holds the latest id requested for this view, none included. A recycled view drops
        // any load that finishes for an older id.
        iv.tag = mediaId
        if (mediaId <= 0) { iv.setImageDrawable(null); iv.visibility = View.GONE; return }
        iv.visibility = View.VISIBLE
        val hit = cache.get(mediaId)
        if (hit != null) { iv.setImageBitmap(hit); iv.requestLayout(); return }
        // заглушка, пока грузится
        iv.setImageBitmap(null)
        iv.setBackgroundResource(R.drawable.bg_photo)
        Thread {
            try {
                val bytes = Api.bytes("/api/media/$mediaId")
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // A failed decode is not cached, so the next show tries again.
                if (bmp != null) cache.put(mediaId, bmp)
                // Views are changed only through post, on the UI thread.
                iv.post {
                    if (iv.tag != mediaId) return@post
                    if (bmp == null) { iv.visibility = View.GONE; return@post }
                    iv.background = null
                    iv.setImageBitmap(bmp)
                    iv.visibility = View.VISIBLE
                    // размер картинки стал известен — пересчитать её и родителя
                    iv.requestLayout()
                    (iv.parent as? View)?.requestLayout()
                }
            } catch (_: Exception) { iv.post { if (iv.tag == mediaId) iv.visibility = View.GONE } }
        }.start()
    }

    /** Картинка ли вложение (а не голосовое/видео — там картинки нет). */
    fun isImage(kind: String, mediaId: Int): Boolean =
        mediaId > 0 && kind !in setOf("voice", "video", "audio", "circle")
}
