/*
 * Plays one voice clip at a time on the main looper. toggle pauses or resumes the current id, or
 * stops it and fetches another id's bytes on a worker thread, then builds the MediaPlayer from a
 * temp file back on the main looper. Every state change passes through emit, which records it in
 * the last* fields before calling listen.
 */
package ru.mirario.vk

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

/** Единый проигрыватель голосовых. Держит состояние (какой id играет,
 *  позиция, длительность) и отдаёт его слушателю. */
object VoicePlay {
    private var player: MediaPlayer? = null
    private var mediaId = 0
    private val hand = Handler(Looper.getMainLooper())

    // последнее отправленное состояние
    var lastPos = 0; var lastDur = 0; var lastPlaying = false

    var listen: ((id: Int, posMs: Int, durMs: Int, playing: Boolean) -> Unit)? = null
    private fun emit(id: Int, pos: Int, dur: Int, playing: Boolean) {
        lastPos = pos; lastDur = dur; lastPlaying = playing
        listen?.invoke(id, pos, dur, playing)
    }

    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            // The tick reposts itself every 80 ms only while playing, so a pause or completion
            // ends the loop.
            if (p.isPlaying) { emit(mediaId, p.currentPosition, p.duration, true); hand.postDelayed(this, 80) }
        }
    }

    fun toggle(id: Int) {
        if (mediaId == id && player?.isPlaying == true) { player?.pause(); emit(id, player?.currentPosition ?: 0, player?.duration ?: 0, false); return }
        if (mediaId == id && player != null) { player?.start(); emit(id, player?.currentPosition ?: 0, player?.duration ?: 0, true); hand.post(tick); return }
        // A new id claims mediaId before the download starts. A result that arrives after another
        // toggle or stop is then dropped by the check on the main looper.
        stop(); mediaId = id
        Thread {
            try {
                val bs = Api.bytes("/api/media/$id")
                val f = File.createTempFile("aura_v", ".bin").apply { writeBytes(bs) }
                hand.post {
                    try {
                        // a later toggle or stop moved on: this clip is not wanted, or already plays
                        if (mediaId != id || player != null) return@post
                        player = MediaPlayer().apply { setDataSource(f.absolutePath)
                            // At the end the listener gets position 0 and the player rewinds, so
                            // toggling this id again replays from the start.
                            setOnCompletionListener { emit(id, 0, duration, false); seekTo(0) }
                            prepare(); start() }
                        emit(id, 0, player?.duration ?: 0, true); hand.post(tick)
                    } catch (_: Exception) { stop() } finally { f.delete() }
                }
            } catch (_: Exception) { hand.post { stop() } }
        }.start()
    }

    fun seek(id: Int, posMs: Int) { if (mediaId == id) player?.seekTo(posMs) }

    fun stop() { hand.removeCallbacks(tick); try { player?.stop() } catch (_: Exception) {}; player?.release(); player = null
        val prev = mediaId; mediaId = 0; lastPlaying = false; lastPos = 0
        if (prev != 0) emit(prev, 0, lastDur, false) }
    fun active() = mediaId
}
