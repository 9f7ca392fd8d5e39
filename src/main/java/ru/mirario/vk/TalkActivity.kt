/*
 * Runs one voice or video call through the server. An incoming call arrives with its id and shows
 * accept and decline buttons, while an outgoing call is first created by a POST. A polling thread
 * reads the call state every 800 ms, going live on "accepted" and closing on "declined" or
 * "ended". Once live, microphone PCM and camera JPEG frames are posted as Base64, and two pull
 * loops fetch the peer's sound and frames. The volatile flags alive and live gate every worker
 * loop; onDestroy clears alive, releases media and posts a hangup.
 */
package ru.mirario.vk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.mirario.vk.databinding.ActivityTalkBinding

/** Звонок: голос и видео (кадры JPEG) через сервер. */
class TalkActivity : AppCompatActivity() {

    private lateinit var b: ActivityTalkBinding
    /**
     * Zero until the call id is known: set from the intent for incoming calls, or by startOut on a
     * worker thread. Every server call below needs it positive.
     */
    private var talkId = 0
    private var peer = 0
    /**
     * "video" enables the camera and the frame loop; any other value is treated as a voice call.
     */
    private var kind = "voice"
    /**
     * Set only by goLive on the main thread and read by every worker loop.
     */
    @Volatile private var live = false
    private var liveAt = 0L
    /**
     * Cleared only in onDestroy; each loop thread checks it and exits once it is false.
     */
    @Volatile private var alive = true
    @Volatile private var muted = false
    @Volatile private var speakerOn = false
    private var routed = false // звук переключался: при закрытии вернуть обычный режим
    /**
     * Keeps startLoops to one run, though pollState, startOut and goLive may each call it.
     */
    private var loops = false

    private var rec: AudioRecord? = null
    private var track: AudioTrack? = null
    /**
     * Mono 16-bit PCM at this rate is 32 000 bytes a second, so 3200 bytes hold 100 ms.
     */
    private val rate = 16000
    private var cam: Camera? = null
    /**
     * True while one frame is being rotated and posted; the preview callback drops new frames
     * until it clears.
     */
    @Volatile private var sending = false
    private var lastSend = 0L
    /**
     * Minimum milliseconds between sent frames and the sleep of the incoming frame loop, so about
     * 11 frames a second at most.
     */
    private val frameGap = 90L

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        // показать поверх блокировки экрана
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        b = ActivityTalkBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A positive id means the server already created the call; 0 means this side must create
        // it in startOut.
        talkId = intent.getIntExtra("talk_id", 0)
        peer = intent.getIntExtra("user_id", 0)
        kind = intent.getStringExtra("kind") ?: "voice"
        val name = intent.getStringExtra("name") ?: "Звонок"
        b.name.text = name
        Ui.paintAva(b.ava, name, 0, b.avaPhoto)
        Perms.ask(this)

        b.accept.setOnClickListener { act("accept") }
        b.decline.setOnClickListener { act("decline") }
        b.hangup.setOnClickListener { act("hangup") }
        // Mute only stops posting; the recorder thread keeps reading, so the buffer keeps
        // draining.
        b.mute.setOnClickListener { muted = !muted; b.mute.text = if (muted) "off" else "mic"; b.mute.alpha = if (muted) 0.45f else 1f }
        b.speaker.setOnClickListener { flipSpeaker() }

        if (talkId > 0) {
            TalkRing.shown = talkId
            ringUi(true)
            b.status.text = if (kind == "video") "Входящий видеозвонок" else "Входящий звонок"
        } else {
            ringUi(false)
            b.status.text = if (kind == "video") "Видеозвонок…" else "Звоним…"
            startOut()
        }
        b.voiceCard.visibility = if (kind == "video") View.GONE else View.VISIBLE
        pollState()
    }

    private fun ringUi(on: Boolean) {
        // Ring buttons show only while ringing and not live, and hangup replaces them otherwise.
        // For example, ringUi(false) before going live leaves only hangup visible.
        b.ringBtns.visibility = if (on && !live) View.VISIBLE else View.GONE
        b.hangup.visibility = if (on && !live) View.GONE else View.VISIBLE
        b.liveBtns.visibility = if (live) View.VISIBLE else View.GONE
    }

    private fun startOut() {
        thread {
            try {
                val r = Api.post("/api/talks", JSONObject().put("to_id", peer).put("kind", kind))
                // Becomes 0 when the reply has no talk object or id, which the check below turns
                // into an error.
                talkId = r.optJSONObject("talk")?.optInt("id") ?: 0
                TalkRing.shown = talkId
                // The error's message is shown as a toast and the screen closes.
                if (talkId <= 0) throw ApiError("Не дозвонился")
                // the screen was closed while the call was being placed: it is hung up at once
                if (!alive) { Api.post("/api/talks/$talkId/hangup"); return@thread }
                startLoops()
            } catch (e: Exception) { runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show(); finish() } }
        }
    }

    private fun act(what: String) {
        // The id is captured before the thread starts, so the request uses the value current at
        // the click.
        val id = talkId
        thread {
            // A failed accept is shown and the call keeps ringing; any other action closes the screen
            // whatever the reply.
            if (id > 0) try { Api.post("/api/talks/$id/$what") } catch (e: Exception) {
                if (what == "accept") { runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }; return@thread } }
            // Any other action closes the screen even if the post failed; onDestroy then posts a
            // hangup as well.
            if (what == "accept") runOnUiThread { goLive() } else runOnUiThread { finish() }
        }
    }

    private fun goLive() {
        // Both the accept button and the state poll can call this, so the second call must do
        // nothing.
        if (live) return
        live = true
        liveAt = SystemClock.elapsedRealtime()
        ringUi(false)
        b.status.text = if (kind == "video") "В эфире" else "Идёт разговор"
        b.voiceCard.visibility = if (kind == "video") View.GONE else View.VISIBLE
        if (kind == "video") startCam()
        startSound()
        startLoops()
        tickTimer()
    }

    private fun tickTimer() {
        b.status.postDelayed(object : Runnable {
            override fun run() {
                if (!alive || !live) return
                // Elapsed seconds since going live; 125 s shows as "2:05".
                val s = ((SystemClock.elapsedRealtime() - liveAt) / 1000).toInt()
                b.status.text = "%d:%02d".format(s / 60, s % 60)
                b.status.postDelayed(this, 1000)
            }
        }, 1000)
    }

    private fun pollState() {
        // слушаем, когда собеседник принял/отклонил/завершил
        if (talkId > 0) startLoops()
        thread {
            while (alive) {
                try {
                    val id = talkId
                    if (id > 0) {
                        val st = Api.get("/api/talks/$id").optJSONObject("talk")?.optString("state")
                        if (st == "accepted" && !live) runOnUiThread { goLive() }
                        // After finish the thread ends; the hangup itself is posted by onDestroy.
                        if (st in setOf("declined", "ended")) { runOnUiThread { finish() }; return@thread }
                    }
                } catch (_: Exception) {}
                // A failed request is ignored, and the next poll retries.
                Thread.sleep(800)
            }
        }
    }

    private fun startLoops() {
        if (loops) return
        loops = true
        // входящие кадры
        thread { while (alive) { if (live && kind == "video") pullFrame(); Thread.sleep(frameGap) } }
        // входящий звук
        thread { while (alive) { if (live) pullSound(); Thread.sleep(60) } }
    }

    // ── камера → JPEG кадры ──
    // Предпросмотр рисуется в TextureView (local); кадр кодируется в JPEG и
    // отправляется не чаще раза в frameGap и не пока предыдущий ещё в пути.
    private fun startCam() {
        b.local.visibility = View.VISIBLE
        val open = Runnable {
            try {
                // The first front-facing camera, or camera 0 when none is found.
                val id = frontCam()
                // kept at once, so stopMedia releases it even if the setup below throws
                val c = Camera.open(id).also { cam = it }
                // the angle that turns the sensor's frame upright, as the viewer holds the phone
                val turn = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.orientation.toFloat()
                val p = c.parameters
                p.previewFormat = ImageFormat.NV21
                // самый крупный предпросмотр не больше 480 000 пикселей
                val prevTarget = p.supportedPreviewSizes
                    .filter { it.width * it.height in 1..480_000 }
                    .maxByOrNull { it.width * it.height }
                    ?: p.previewSize
                p.setPreviewSize(prevTarget.width, prevTarget.height)
                // частота кадров не выше 24
                try {
                    // A null list leaves the camera's default frame rate unchanged.
                    p.supportedPreviewFrameRates
                        ?.filter { it <= 24 }?.maxOrNull()
                        ?.let { f -> p.setPreviewFrameRate(f) }
                } catch (_: Exception) {}
                c.parameters = p
                // Rotates only the on-screen preview. The NV21 bytes passed to the callback keep the
                // sensor's orientation; each JPEG sent is turned upright below.
                c.setDisplayOrientation(90)
                // рисуем предпросмотр в TextureView
                if (b.local.isAvailable) c.setPreviewTexture(b.local.surfaceTexture)
                else c.setPreviewTexture(SurfaceTexture(11))
                // Mirrors the local preview horizontally, as a mirror would.
                b.local.scaleX = -1f

                c.setPreviewCallback { data, camera ->
                    val now = System.currentTimeMillis()
                    // lastSend is stamped before encoding, so the gap counts from capture, not
                    // from the end of the upload.
                    if (alive && live && data != null && !sending && now - lastSend >= frameGap) {
                        lastSend = now
                        sending = true
                        val sz = camera.parameters.previewSize
                        val raw = ByteArrayOutputStream().also {
                            YuvImage(data, ImageFormat.NV21, sz.width, sz.height, null)
                                .compressToJpeg(Rect(0, 0, sz.width, sz.height), 76, it)
                        }.toByteArray()
                        thread {
                            try {
                                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                                // With no turn, or when the JPEG cannot be decoded, the unrotated
                                // bytes are sent. A turn of 270 makes a 640x480 frame 480x640.
                                val jpeg = if (turn == 0f || bmp == null) raw else ByteArrayOutputStream().also {
                                    Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(turn) }, true)
                                        .compress(Bitmap.CompressFormat.JPEG, 76, it)
                                }.toByteArray()
                                // Encodings under 80 bytes are not sent.
                                if (jpeg.size >= 80 && talkId > 0) {
                                    Api.post("/api/talks/$talkId/frame", JSONObject().put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP)))
                                }
                            } catch (_: Exception) {
                            } finally {
                                // Reset even after a failure; otherwise no later frame would ever
                                // be sent.
                                sending = false
                            }
                        }
                    }
                }
                c.startPreview()
            } catch (_: Exception) {}
        }
        // The camera opens now or once the surface is ready; the listener removes itself, so open
        // runs only once.
        if (b.local.isAvailable) open.run()
        else b.local.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { b.local.surfaceTextureListener = null; open.run() }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the view release the texture itself.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    private fun frontCam(): Int {
        val info = Camera.CameraInfo()
        (0 until Camera.getNumberOfCameras()).forEach { i ->
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i
        }
        return 0
    }

    // ── микрофон → /sound, и вывод звука собеседника ──
    private fun startSound() {
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Twice the minimum, but never under 3200 bytes (100 ms). A minimum of 1280 gives 3200 and
        // 2048 gives 4096; a negative error code also gives 3200.
        val bufSize = (minBuf * 2).coerceAtLeast(3200)
        try {
            rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            rec?.startRecording()
        } catch (_: Exception) { rec?.release(); rec = null }
        track = AudioTrack(AudioManager.STREAM_VOICE_CALL, rate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM)
            .also { it.play() }
        // рекордер → сервер
        thread {
            val buf = ByteArray(3200)   // 100 мс
            while (alive && live) {
                // A failed read counts as 0 bytes, so the loop just tries again.
                val n = try { rec?.read(buf, 0, buf.size) ?: 0 } catch (_: Exception) { 0 }
                // Reads of 40 bytes or less, including negative error codes, are skipped.
                if (n > 40 && !muted && talkId > 0) {
                    // copyOf(n) sends only the bytes actually read, not the whole buffer.
                    try { Api.post("/api/talks/$talkId/sound", JSONObject().put("data", Base64.encodeToString(buf.copyOf(n), Base64.NO_WRAP))) } catch (_: Exception) {}
                }
            }
        }
    }

    private fun flipSpeaker() {
        // routed makes stopMedia restore normal audio mode when the screen closes.
        speakerOn = !speakerOn; routed = true
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        // Speakerphone routing applies to calls, so the communication mode is set first.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speakerOn
        b.speaker.alpha = if (speakerOn) 1f else 0.45f
    }

    private fun pullFrame() {
        try {
            val bytes = Api.bytes("/api/talks/$talkId/frame")
            // An empty or undecodable reply leaves the last frame on screen.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            runOnUiThread { b.remote.setImageBitmap(bmp) }
        } catch (_: Exception) {}
    }

    private fun pullSound() {
        try {
            val bytes = Api.bytes("/api/talks/$talkId/sound")
            // Replies of 40 bytes or less are not played.
            if (bytes.size > 40) track?.write(bytes, 0, bytes.size)
        } catch (_: Exception) {}
    }

    private fun stopMedia() {
        // The callback is cleared before release, so no frame arrives for a released camera.
        try { cam?.setPreviewCallback(null); cam?.stopPreview(); cam?.release() } catch (_: Exception) {}
        cam = null
        try { rec?.stop(); rec?.release() } catch (_: Exception) {}
        rec = null
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        track = null
        @Suppress("DEPRECATION")
        if (routed) (getSystemService(AUDIO_SERVICE) as AudioManager).run { mode = AudioManager.MODE_NORMAL; isSpeakerphoneOn = false }
    }

    override fun onDestroy() {
        // alive is cleared first so every loop stops before the media they use are released.
        alive = false; stopMedia()
        // Posted for any known call, even one the peer has already declined or ended.
        if (talkId > 0) thread { try { Api.post("/api/talks/$talkId/hangup") } catch (_: Exception) {} }
        // Cleared only if it still names this call, so another call's mark is left alone.
        if (TalkRing.shown == talkId) TalkRing.shown = 0
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { act(if (live) "hangup" else "decline") }
}
