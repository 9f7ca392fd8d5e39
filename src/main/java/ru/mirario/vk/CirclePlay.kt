package ru.mirario.vk

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import java.io.File
import kotlin.concurrent.thread

// кружки играют на TextureView там где они сидят в списке.
// синглтон потому что играет одновременно только один
object CirclePlay {
    private var player: MediaPlayer? = null
    private var mid = 0
    private var view: TextureView? = null
    private var surface: Surface? = null
    private val files = mutableMapOf<Int, File>()

    fun toggle(tv: TextureView, play: View, id: Int) {
        // тот же кружок — на паузу
        if (mid == id && player?.isPlaying == true) { player?.pause(); play.visibility = View.VISIBLE; return }
        // паузнутый тот же
        if (mid == id && player != null) { play.visibility = View.GONE; player?.start(); return }

        // Only one medium plays at a time, so a voice message is stopped first.
        VoicePlay.stop()
        // stop() resets mid to 0, so the new id must be set after it.
        stop()
        mid = id; view = tv

        fun start(path: String) {
            try {
                val mp = MediaPlayer().also { player = it }
                mp.setDataSource(path)
                // поверхность только когда TextureView уже живой
                fun go(st: SurfaceTexture?) {
                    surface = Surface(st); mp.setSurface(surface)
                    mp.setOnPreparedListener {
                        play.visibility = View.GONE
                        crop(tv, mp.videoWidth, mp.videoHeight)
                        // After the end, rewinding to 0 leaves the player paused for this id, so
                        // the next toggle restarts from the beginning.
                        mp.setOnCompletionListener { play.visibility = View.VISIBLE; try { mp.seekTo(0) } catch (_: Exception) {} }
                        mp.start()
                    }
                    mp.prepareAsync()
                }
                if (tv.isAvailable) go(tv.surfaceTexture) else tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    // The listener is removed after the first call, so a later availability does
                    // not prepare the same player twice.
                    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { tv.surfaceTextureListener = null; go(s) }
                    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
                    // Returning true lets the TextureView release its SurfaceTexture itself.
                    override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
                    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
                }
            } catch (e: Exception) { stop() }
        }

        // A cached file is reused only while it still exists; otherwise it is downloaded again.
        files[id]?.let { if (it.exists()) { start(it.absolutePath); return } }
        thread {
            try {
                val bytes = Api.bytes("/api/media/$id")
                val f = File.createTempFile("aura_c", ".mp4")
                f.writeBytes(bytes)
                files[id] = f
                // The user may have switched to another circle during the download; start only if
                // this id is still the active one.
                tv.post { if (mid == id) start(f.absolutePath) }
            } catch (e: Exception) {}
        }
    }

    // растягиваем до заполнения со срезом по центру
    private fun crop(tv: TextureView, vw: Int, vh: Int) {
        // Zero sizes come before layout or before the video is known; the transform is then left
        // unchanged.
        if (vw <= 0 || vh <= 0 || tv.width <= 0 || tv.height <= 0) return
        val scale = maxOf(tv.width.toFloat() / vw, tv.height.toFloat() / vh)
        val m = Matrix()
        // TextureView уже растянул кадр на весь вид: по каждой оси возвращаем пропорции видео
        m.setScale(vw * scale / tv.width, vh * scale / tv.height, tv.width / 2f, tv.height / 2f)
        tv.setTransform(m)
    }

    /**
     * Each call has its own try, so release still runs when stop throws on a player that is not
     * prepared.
     */
    fun stop() {
        try { player?.stop() } catch (e: Exception) {}
        try { player?.release() } catch (e: Exception) {}
        // a listener still waiting for the surface would hand it to the released player
        view?.surfaceTextureListener = null; surface?.release()
        player = null; view = null; surface = null; mid = 0
    }

    // кружок уехал с экрана — гасим
    fun drop(tv: TextureView) { if (view == tv) stop() }
    /**
     * 0 means nothing is active.
     */
    fun active(): Int = mid
    fun playing(): Boolean = player?.isPlaying == true
}
