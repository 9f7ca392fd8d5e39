/*
 * Shows one conversation, with a person when uid is set or a group when only gid is, and sends
 * text, stickers, photos, voice notes and round video clips into it. Messages come from base plus
 * "/messages" on a worker thread, and a polling thread asks again every 2 seconds while the screen
 * is alive and no load is waiting. A response redraws the list only when its JSON text differs
 * from sig. Every send goes through post or sendMedia and then reloads. Recording state in rec,
 * recFile, recKind, locked and cam is shared by startVoice, openCam, tick and stopRec, where each
 * recording ends.
 */
package ru.mirario.vk

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.mirario.vk.databinding.ActivityChatBinding
import ru.mirario.vk.databinding.ItemMsgBinding

/** Чат с человеком (user_id) или группой (group_id). */
class ChatActivity : AppCompatActivity() {
    private lateinit var b: ActivityChatBinding
    /**
     * At most one of uid and gid is positive, because onCreate zeroes gid whenever a user id
     * arrives; name and avaId may start empty and are then filled from the header request.
     */
    private var uid = 0; private var gid = 0; private var name = ""; private var avaId = 0
    /**
     * Every request path is built from this prefix: uid 5 gives "/api/chats/5", and with no uid,
     * gid 3 gives "/api/groups/3".
     */
    private val base get() = if (uid > 0) "/api/chats/$uid" else "/api/groups/$gid"
    /**
     * Negating keeps drafts of user 3 and group 3 apart, the first stored under 3 and the second
     * under -3.
     */
    private val key get() = if (uid > 0) uid else -gid // черновик группы — под минус id
    private val items = mutableListOf<JSONObject>()
    private val adapter = Msgs()
    private val hand = Handler(Looper.getMainLooper())
    /**
     * alive is read by the polling thread, hence volatile. seq numbers each load so only the
     * newest response is applied, busy stays true until that newest one arrives, and sig holds the
     * JSON text of the list last drawn.
     */
    @Volatile private var alive = true; private var busy = false; private var seq = 0; private var sig = ""
    /**
     * q is the search word added to message requests, replyTo is the id of the message being
     * answered or 0, and flags keeps the last header response, which menu reads muted, archived
     * and blocked from.
     */
    private var q = ""; private var replyTo = 0; private var flags = JSONObject()
    /**
     * A non-null rec means a recording is running; recFile and recKind tell stopRec what to send
     * and with which MIME type.
     */
    private var rec: MediaRecorder? = null; private var recFile: File? = null; private var recKind = ""
    /**
     * recAt is the start time the timer counts from, locked keeps a recording going after the mic
     * button is released, and camUri is the file handed to the camera app.
     */
    private var recAt = 0L; private var locked = false; private var cam: Camera? = null; private var camUri: Uri? = null

    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let(::sendPhoto) }
    /**
     * camUri is set just before launch by the camera button; the photo is sent only when the
     * camera app reports success.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok -> camUri?.let { if (ok) sendPhoto(it) } }
    /**
     * The drawing screen hands back its image as a "uri" string extra, used only together with
     * RESULT_OK.
     */
    private val drawPic = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val s = r.data?.getStringExtra("uri"); if (s != null && r.resultCode == RESULT_OK) sendPhoto(Uri.parse(s)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        b = ActivityChatBinding.inflate(layoutInflater)
        setContentView(b.root)
        Guard.gate(this)
        // A user id wins: the group id is read only when no positive user id came in.
        uid = intent.getIntExtra("user_id", 0); gid = if (uid > 0) 0 else intent.getIntExtra("group_id", 0)
        // With neither id there is nothing to show, so the screen closes before any listener or
        // request is set up.
        if (uid <= 0 && gid <= 0) { finish(); return }
        name = intent.getStringExtra("name").orEmpty(); avaId = intent.getIntExtra("avatar_id", 0)
        b.root.setBackgroundResource(AuraTheme.chatWall(this))
        paintHead()
        // Calls and the chat menu exist only for people, invitations only for groups.
        listOf(b.btnCall, b.btnTalkCam, b.btnMore).forEach { it.isVisible = uid > 0 }; b.btnInvite.isVisible = gid > 0
        listOf(b.replyBar, b.recBar, b.attachPanel, b.emojiScroll, b.stickerScroll, b.circleLayer).forEach { it.isVisible = false }

        b.back.setOnClickListener { finish() }
        val prof = View.OnClickListener { if (uid > 0) ProfileActivity.open(this, uid, name, avaId) }
        b.title.setOnClickListener(prof); b.ava.setOnClickListener(prof); b.avaPhoto.setOnClickListener(prof)
        b.btnCall.setOnClickListener { talk("voice") }
        b.btnTalkCam.setOnClickListener { talk("video") }
        // Clearing sig forces the next response to be drawn even if its text matches the list
        // already shown.
        b.btnSearch.setOnClickListener { ask("Поиск в чате", "Слово", q) { q = it; sig = ""; load() } }
        b.btnMore.setOnClickListener { menu() }
        // Blank names are ignored; the invite runs off the main thread, and errors surface as a
        // toast from bg.
        b.btnInvite.setOnClickListener { ask("Пригласить в группу", "Имя или ник") { w -> if (w.isNotBlank()) bg {
            Api.post("/api/groups/$gid/invite", JSONObject().put("who", w)); toast("Приглашение отправлено") } } }

        b.list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        b.list.adapter = adapter
        // Playback progress from VoicePlay is routed to this screen's rows until onDestroy clears
        // it.
        VoicePlay.listen = voiceL

        b.input.setText(App.draftChat(key)); b.input.setSelection(b.input.length())
        // The draft is stored on every edit, not only on pause.
        b.input.doAfterTextChanged { App.saveDraftChat(key, it?.toString().orEmpty()) }
        b.send.setOnClickListener { sendText() }
        b.replyClose.setOnClickListener { closeReply() }
        b.btnEmoji.setOnClickListener { b.emojiScroll.isVisible = !b.emojiScroll.isVisible }
        b.btnAttach.setOnClickListener { b.attachPanel.isVisible = !b.attachPanel.isVisible }
        b.btnSticker.setOnClickListener { b.stickerScroll.isVisible = !b.stickerScroll.isVisible; b.attachPanel.isVisible = false }
        // A selectionStart of -1 means there is no cursor, and the emoji then goes to the end of
        // the text.
        for (e in listOf("😀", "😂", "😍", "😉", "👍", "🔥", "❤️", "😢", "🎉")) chip(b.emojiRow, e, 26f) {
            b.input.text.insert(b.input.selectionStart.takeIf { it >= 0 } ?: b.input.length(), e) }
        for (e in listOf("🐱", "🐶", "🦊", "🐼", "🌸", "🎂", "🤗")) chip(b.stickerRow, e, 44f) {
            // A sticker is a large emoji posted with kind "sticker".
            b.stickerScroll.isVisible = false; post(JSONObject().put("text", e).put("kind", "sticker")) }
        val pick = View.OnClickListener { b.attachPanel.isVisible = false
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        b.btnPhoto.setOnClickListener(pick); b.btnPhotoBar.setOnClickListener(pick)
        b.btnCam.setOnClickListener { need(CAMERA); b.attachPanel.isVisible = false
            // The photo file gets a timestamped name in the cache directory and is exposed through
            // the "$packageName.files" FileProvider authority; a failure here becomes a toast
            // instead of launching the camera.
            try { val u = FileProvider.getUriForFile(this, "$packageName.files", File(cacheDir, "cam_${System.currentTimeMillis()}.jpg"))
                camUri = u; takePhoto.launch(u) } catch (e: Exception) { toast(e.message) } }
        b.btnDraw.setOnClickListener { b.attachPanel.isVisible = false; drawPic.launch(Intent(this, DrawActivity::class.java)) }
        // Started from the panel, no finger holds the mic button, so a successful start is locked
        // at once and ends only through the send or cancel buttons.
        b.btnVoice.setOnClickListener { b.attachPanel.isVisible = false; if (startVoice()) lockRec() }
        b.btnVideo.setOnClickListener { b.attachPanel.isVisible = false; startCircle() }
        // микрофон держим: отпустил — отправилось, если запись не закреплена
        b.btnMic.setOnTouchListener { v, e ->
            when (e.action) {
                // A second press while recording returns false from startVoice and changes
                // nothing.
                MotionEvent.ACTION_DOWN -> startVoice()
                // Releasing sends the clip unless lockRec has pinned it, in which case the record
                // bar's buttons decide.
                MotionEvent.ACTION_UP -> { v.performClick(); if (!locked) stopRec(true) }
                // A cancelled gesture discards the clip instead of sending it, again only when not
                // locked.
                MotionEvent.ACTION_CANCEL -> if (!locked) stopRec(false)
            }
            // Returning true for every event, ACTION_DOWN included, is what makes the view receive
            // the later ACTION_UP.
            true
        }
        b.recLock.setOnClickListener { lockRec() }
        b.recCancel.setOnClickListener { stopRec(false) }
        b.recSend.setOnClickListener { stopRec(true) }
        b.circleLayer.setOnClickListener { stopRec(true) }

        // The header request fills flags, status and any missing name or avatar; the first load is
        // loud, so its errors are shown.
        loadHead(); load()
        // новые сообщения, пока экран жив
        thread { while (alive) { Thread.sleep(2000); runOnUiThread { if (alive && !busy) load(false) } } }
    }

    override fun onPause() {
        super.onPause()
        if (uid > 0 || gid > 0) App.saveDraftChat(key, b.input.text.toString())
        // Any running recording is dropped, not sent, when the screen leaves the foreground; with
        // no recorder this still closes an open camera overlay through dropCam.
        stopRec(false)
    }

    override fun onDestroy() {
        // Clearing alive ends the polling loop and makes any pending load response be ignored;
        // removing handler callbacks stops the recording timer.
        alive = false; hand.removeCallbacksAndMessages(null)
        // The listener is cleared only if it is still this screen's own, so a chat screen that
        // registered later keeps its updates.
        if (VoicePlay.listen === voiceL) { VoicePlay.listen = null; VoicePlay.stop() }
        CirclePlay.stop()
        super.onDestroy()
    }

    /**
     * Posts to the main thread, so worker threads can call it; a null message shows "Ошибка".
     */
    private fun toast(m: String?) = runOnUiThread { Toast.makeText(this, m ?: "Ошибка", Toast.LENGTH_SHORT).show() }
    // спрашиваем только недостающее: диалог разрешений ставит экран на паузу и обрывает запись
    private fun need(vararg p: String) { if (p.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) Perms.ask(this) }
    /**
     * Each call starts a new thread; any exception ends it and shows its message as a toast.
     */
    private fun bg(f: () -> Unit) = thread { try { f() } catch (e: Exception) { toast(e.message) } }
    /**
     * Minutes and zero-padded seconds: 75500 ms gives 1 minute and 75 % 60 = 15 seconds, so
     * "1:15".
     */
    private fun mss(ms: Int) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
    private fun chip(row: LinearLayout, t: String, sp: Float, click: () -> Unit) = row.addView(TextView(this).apply {
        text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setPadding(14, 6, 14, 6); setOnClickListener { click() } })

    private fun paintHead() {
        b.title.text = name.ifBlank { if (uid > 0) "Чат" else "Группа" }
        Ui.paintAva(b.ava, name, avaId, b.avaPhoto)
    }

    // статус: в сети ли человек / сколько участников в группе
    private fun loadHead() = bg {
        // When the "user" or "group" object is missing, an empty one is used so the defaults below
        // apply.
        val r = Api.get(base); val u = r.optJSONObject(if (uid > 0) "user" else "group") ?: JSONObject()
        runOnUiThread {
            // The whole response is kept, since menu reads the chat's flags from its top level.
            flags = r
            // Members may arrive as an array, counted by length, or as a plain number.
            b.sub.text = if (gid > 0) "${u.optJSONArray("members")?.length() ?: u.optInt("members")} участников"
                else if (u.optBoolean("online")) "в сети" else "не в сети"
            // Name and avatar from the intent take priority; server values only fill gaps, a
            // group's name falling back to its title.
            if (name.isBlank()) name = u.optString("name").ifBlank { u.optString("title") }
            if (avaId <= 0) avaId = Ui.avaId(u)
            paintHead()
        }
    }

    private fun talk(kind: String) = startActivity(Intent(this, TalkActivity::class.java)
        .putExtra("user_id", uid).putExtra("kind", kind).putExtra("name", name))

    private fun ask(title: String, hint: String, pre: String = "", done: (String) -> Unit) {
        val e = EditText(this).apply { this.hint = hint; setText(pre) }
        AlertDialog.Builder(this).setTitle(title).setView(e).setNegativeButton("Отмена", null)
            .setPositiveButton("OK") { _, _ -> done(e.text.toString().trim()) }.show()
    }

    // меню чата, как в списке диалогов
    private fun menu() {
        // f returns the label for the current state: with muted true, the first entry becomes
        // "unmute".
        val f = { k: String, on: String, off: String -> if (flags.optBoolean(k)) on else off }
        // acts and opts share their order, so picking item i posts to base plus "/" plus acts[i],
        // for example "/api/chats/5/unmute", and loadHead then refreshes flags.
        val acts = listOf(f("muted", "unmute", "mute"), f("archived", "unarchive", "archive"), f("blocked", "unblock", "block"))
        val opts = arrayOf(f("muted", "Включить звук", "Беззвучный"), f("archived", "Убрать из архива", "В архив"),
            f("blocked", "Разблокировать", "Заблокировать"))
        AlertDialog.Builder(this).setTitle(name.ifBlank { "Чат" }).setItems(opts) { _, i -> post(JSONObject(), "$base/${acts[i]}") { loadHead() } }.show()
    }

    // сообщения; перерисовываем только если список поменялся
    private fun load(loud: Boolean = true) {
        // Each call takes a new number; responses from older calls are dropped, so a slow poll
        // cannot overwrite a newer search result.
        val n = ++seq; busy = true
        val qs = if (q.isBlank()) "" else "?q=" + URLEncoder.encode(q, "UTF-8")
        thread {
            // Only loud loads report errors; the polling loop passes false so a failing network
            // stays silent, and a failure leaves arr null.
            val arr = try { Api.arr(Api.get("$base/messages$qs")) } catch (e: Exception) { if (loud) toast(e.message); null }
            runOnUiThread {
                // A response that is not from the newest call, or that arrives after onDestroy, is
                // dropped without touching busy, which the newest call will clear.
                if (n != seq || !alive) return@runOnUiThread
                busy = false
                // A failed or unchanged list leaves the screen as it is, so polling does not reset
                // the scroll position every 2 seconds.
                if (arr == null || arr.toString() == sig) return@runOnUiThread
                sig = arr.toString()
                items.clear(); for (i in 0 until arr.length()) items.add(arr.getJSONObject(i))
                adapter.notifyDataSetChanged()
                if (items.isNotEmpty()) b.list.scrollToPosition(items.size - 1)
                // The chat is marked read each time a changed list is shown; errors here are
                // ignored.
                thread { try { Api.post("$base/read") } catch (_: Exception) {} }
            }
        }
    }

    private fun post(body: JSONObject, path: String = "$base/messages", after: () -> Unit = {}) =
        bg { Api.post(path, body); runOnUiThread { after(); load() } }

    private fun sendText() {
        val t = b.input.text.toString().trim()
        if (t.isBlank()) { toast("Пустое сообщение"); return }
        // The input and draft are cleared only after the server accepts the message, so a failed
        // send keeps the text; reply_to is 0 when no reply is open.
        post(JSONObject().put("text", t).put("kind", "text").put("reply_to", replyTo)) { b.input.setText(""); App.saveDraftChat(key, "") }
        // The reply bar closes right away, before the request returns.
        closeReply()
    }

    private fun closeReply() { replyTo = 0; b.replyBar.isVisible = false }

    private fun sendMedia(kind: String, mime: String, b64: String) =
        Api.post("$base/messages", JSONObject().put("media_id", Media.upload(kind, mime, b64)).put("kind", kind).put("text", ""))

    private fun sendPhoto(uri: Uri) = bg {
        // jpegFromUri gives the base64 data first and the MIME type second; null aborts with an
        // ApiError that bg turns into a toast.
        val p = Media.jpegFromUri(this, uri) ?: throw ApiError("Не открылось фото")
        sendMedia("photo", p.second, p.first); runOnUiThread { load() }
    }

    // готовая запись (голос или кружок) уходит сообщением
    private fun sendFile(file: File, kind: String, mime: String) {
        // An unreadable file counts as empty, so it is reported and not sent.
        val data = try { file.readBytes() } catch (_: Exception) { ByteArray(0) }
        if (data.isEmpty()) { toast("Запись не получилась"); return }
        // The file is deleted only after a successful upload.
        bg { sendMedia(kind, mime, Base64.encodeToString(data, Base64.NO_WRAP)); file.delete(); runOnUiThread { load() } }
    }

    // --- запись голоса и кружков ---
    private fun startVoice(): Boolean {
        need(RECORD_AUDIO)
        if (rec != null) return false
        // The same cache file is reused and overwritten by each voice note.
        val f = File(cacheDir, "voice.m4a")
        // MediaRecorder needs this order: source, output format, encoder and its settings, output
        // file, then prepare and start.
        try { rec = MediaRecorder(); rec!!.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setAudioSamplingRate(44100); setAudioEncodingBitRate(96000)
            setOutputFile(f.absolutePath); prepare(); start() }
        } catch (e: Exception) { rec?.release(); rec = null; toast("Микрофон недоступен"); return false }
        began(f, "voice"); b.recHint.text = "Отпусти — отправить"
        return true
    }

    private fun startCircle() {
        need(CAMERA, RECORD_AUDIO)
        if (rec != null) return
        b.circleLayer.isVisible = true
        val tv = b.circlePreview
        // The camera opens only once the preview texture exists; if it is not ready yet, a
        // one-shot listener waits for it and removes itself.
        if (tv.isAvailable) tv.surfaceTexture?.let(::openCam) else tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { tv.surfaceTextureListener = null; openCam(s) }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release the texture itself.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
    }

    // фронтальная камера: превью в кружке, запись через MediaRecorder
    private fun openCam(st: SurfaceTexture) {
        // The texture callback can come late, after the screen closed or after another recording
        // began; either case leaves things as they are.
        if (!alive || rec != null) return
        val f = File(cacheDir, "circle.mp4")
        try {
            val info = Camera.CameraInfo()
            // The first front-facing camera is used, or camera 0 when none is found.
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT } ?: 0
            val c = Camera.open(id); cam = c
            // The camera is unlocked after the preview starts so MediaRecorder can take it through
            // setCamera.
            c.setDisplayOrientation(90); c.setPreviewTexture(st); c.startPreview(); c.unlock()
            rec = MediaRecorder(); rec!!.apply {
                setCamera(c); setAudioSource(MediaRecorder.AudioSource.CAMCORDER); setVideoSource(MediaRecorder.VideoSource.CAMERA)
                // The low-quality profile of the chosen camera sets format and size; the 270
                // degree hint marks the rotation for playback.
                setProfile(CamcorderProfile.get(id, CamcorderProfile.QUALITY_LOW)); setOrientationHint(270)
                setOutputFile(f.absolutePath); prepare(); start() }
        } catch (e: Exception) { rec?.release(); rec = null; dropCam(); toast("Камера недоступна"); return }
        // A clip has no finger to hold, so it is locked at once and ends by tapping the overlay or
        // the record bar buttons.
        began(f, "circle"); lockRec()
    }

    private fun dropCam() {
        // reconnect takes the camera back from MediaRecorder before the preview is stopped and
        // released; each step may throw, and errors are swallowed so the cleanup below always
        // runs.
        try { cam?.reconnect() } catch (_: Exception) {}
        try { cam?.stopPreview(); cam?.release() } catch (_: Exception) {}
        // Clearing the listener keeps a texture that becomes ready later from opening the camera
        // again.
        cam = null; b.circlePreview.surfaceTextureListener = null; b.circleLayer.isVisible = false
    }

    private fun began(f: File, kind: String) {
        // locked is reset so every recording starts as held, not pinned.
        recFile = f; recKind = kind; recAt = System.currentTimeMillis(); locked = false
        b.recBar.isVisible = true; tick.run()
    }

    private fun lockRec() { if (rec != null) { locked = true; b.recHint.text = "Запись идёт" } }

    private val tick: Runnable = object : Runnable {
        // Stops rescheduling as soon as rec is null; otherwise both timers update every 500 ms, so
        // 61000 ms elapsed shows "1:01".
        override fun run() { if (rec == null) return
            mss((System.currentTimeMillis() - recAt).toInt()).let { b.recTime.text = it; b.circleTime.text = it }
            hand.postDelayed(this, 500) }
    }

    private fun stopRec(send: Boolean) {
        // Without a recorder there is nothing to stop, but an overlay waiting for its texture is
        // still closed.
        val r = rec ?: return dropCam()
        // rec is cleared first so the timer stops and a second call, such as onPause after a send,
        // returns early.
        rec = null; hand.removeCallbacks(tick)
        // MediaRecorder.stop throws when no usable data was recorded, for example after a very
        // short press; that counts as a failed recording.
        val ok = try { r.stop(); true } catch (_: Exception) { false }
        r.release(); dropCam(); locked = false; b.recBar.isVisible = false
        val f = recFile ?: return
        if (send && ok) sendFile(f, recKind, if (recKind == "voice") "audio/mp4" else "video/mp4")
        else { f.delete(); if (send) toast("Запись не получилась") }
    }

    // --- сообщения ---
    private fun mine(m: JSONObject) = m.optBoolean("mine") || m.optInt("from_id") == App.myId

    private fun msgMenu(m: JSONObject) {
        val id = m.optInt("id")
        // The delete entry exists only for own messages, so index 3 is reached only for them.
        val opts = listOf("Ответить", "Переслать", "Нравится") + if (mine(m)) listOf("Удалить") else listOf()
        AlertDialog.Builder(this).setItems(opts.toTypedArray()) { _, i ->
            when (i) {
                0 -> { replyTo = id; b.replyPreview.text = m.optString("text").ifBlank { "Вложение" }; b.replyBar.isVisible = true }
                1 -> forward(m)
                2 -> post(JSONObject(), "/api/messages/$id/like")
                else -> post(JSONObject(), "/api/messages/$id/delete")
            }
        }.show()
    }

    // переслать человеку из диалогов
    private fun forward(m: JSONObject) = bg {
        val arr = Api.arr(Api.get("/api/dialogs"))
        // Each dialog's "user" object is used when present, otherwise the dialog itself; entries
        // without a positive id are left out.
        val people = (0 until arr.length()).map { arr.getJSONObject(it).let { d -> d.optJSONObject("user") ?: d } }.filter { it.optInt("id") > 0 }
        // An existing fwd_from wins, so the original author survives repeated forwarding; then the
        // sender's name, then this user or the chat partner.
        val from = m.optString("fwd_from").ifBlank { m.optJSONObject("user")?.optString("name").orEmpty() }
            .ifBlank { if (mine(m)) App.myName else name }
        // The body copies text, kind (text when empty) and media id, so photos and recordings are
        // forwarded by id without a new upload.
        val body = JSONObject().put("text", m.optString("text")).put("kind", m.optString("kind").ifBlank { "text" })
            .put("media_id", m.optInt("media_id")).put("fwd_from", from)
        runOnUiThread {
            AlertDialog.Builder(this).setTitle("Переслать").setItems(people.map { it.optString("name") }.toTypedArray()) { _, i ->
                post(body, "/api/chats/${people[i].optInt("id")}/messages") { toast("Переслано") } }.show()
        }
    }

    /**
     * Receives media id, position, duration and playing state; only visible rows whose mid matches
     * are repainted, while rows bound later read VoicePlay's last state in bindRow.
     */
    private val voiceL: (Int, Int, Int, Boolean) -> Unit = { id, pos, dur, on ->
        for (i in 0 until b.list.childCount) (b.list.getChildViewHolder(b.list.getChildAt(i)) as? VH)
            ?.takeIf { it.mid == id }?.let { paintVoice(it.r, pos, dur, on) }
    }

    private fun paintVoice(r: ItemMsgBinding, pos: Int, dur: Int, on: Boolean) {
        r.voicePlay.setImageResource(if (on) R.drawable.ic_pause else R.drawable.ic_play)
        // max never drops below 1, so a duration of 0 still gives a usable seek bar.
        r.voiceSeek.max = dur.coerceAtLeast(1); r.voiceSeek.progress = pos
        // Shows the position while playing or paused midway, the full duration otherwise: pos 0
        // and dur 5000 when stopped gives "0:05".
        r.voiceTime.text = mss(if (on || pos > 0) pos else dur)
    }

    private fun bindRow(h: VH, m: JSONObject) {
        // mid is stored on the holder so voiceL can find the row playing a given media id.
        val r = h.r; val kind = m.optString("kind"); val mid = m.optInt("media_id"); val mine = mine(m); h.mid = mid
        val g = if (mine) Gravity.END else Gravity.START
        r.row.gravity = g; (r.bubbleBox.layoutParams as? LinearLayout.LayoutParams)?.gravity = g
        AuraTheme.paintBubble(r.bubbleBox, mine, kind == "sticker")
        val who = m.optJSONObject("user")?.optString("name").orEmpty()
        // In a group, other people's messages get the sender's name on its own line; trim removes
        // the blank line when the text is empty.
        val t = m.optString("text").let { if (gid > 0 && !mine && who.isNotBlank()) "$who\n$it".trim() else it }
        r.bubble.text = t; r.bubble.isVisible = t.isNotBlank()
        // Holders are reused, so the normal size saved in ts is restored for every non-sticker
        // row.
        if (kind == "sticker") r.bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f) else r.bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, h.ts)
        r.time.text = Ui.shortTime(m.optString("created_at"))
        Media.show(r.photo, if (kind == "photo") mid else 0)
        r.photo.setOnClickListener { PhotoActivity.open(this, mid) }
        r.voiceBox.isVisible = kind == "voice"
        if (kind == "voice") {
            val a = VoicePlay.active() == mid
            // Only the row whose media is active gets the saved position and playing state; others
            // start at zero.
            paintVoice(r, if (a) VoicePlay.lastPos else 0, if (a) VoicePlay.lastDur else 0, a && VoicePlay.lastPlaying)
            r.voicePlay.setOnClickListener { VoicePlay.toggle(mid) }
            r.voiceSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Only drags by the user seek; progress set by paintVoice is ignored.
                override fun onProgressChanged(s: SeekBar, p: Int, user: Boolean) { if (user) VoicePlay.seek(mid, p) }
                override fun onStartTrackingTouch(s: SeekBar) {}
                override fun onStopTrackingTouch(s: SeekBar) {}
            })
        }
        r.circleBox.isVisible = kind == "circle"
        // The play icon is hidden only on the clip that is currently playing.
        r.circlePlay.isVisible = !(CirclePlay.active() == mid && CirclePlay.playing())
        r.circleBox.setOnClickListener { CirclePlay.toggle(r.circleVideo, r.circlePlay, mid) }
        r.replyQuote.text = m.optString("reply_text").ifBlank { "Сообщение" }; r.replyQuote.isVisible = m.optInt("reply_to") > 0
        val fwd = m.optString("fwd_from")
        r.fwdQuote.text = "Переслано от $fwd"; r.fwdQuote.isVisible = fwd.isNotBlank()
        val likes = m.optInt("likes")
        // The heart shows with a count when there are likes, and alone when the message is liked
        // but no count is reported.
        r.likeMark.text = if (likes > 0) "♥ $likes" else "♥"; r.likeMark.isVisible = likes > 0 || m.optBoolean("liked")
        val long = View.OnLongClickListener { msgMenu(m); true }
        listOf(r.row, r.bubbleBox, r.bubble, r.photo, r.circleBox).forEach { it.setOnLongClickListener(long) }
    }

    /**
     * ts keeps the bubble's text size in pixels from inflation, before any sticker row enlarges
     * it.
     */
    inner class VH(val r: ItemMsgBinding) : RecyclerView.ViewHolder(r.root) { var mid = 0; val ts = r.bubble.textSize }

    inner class Msgs : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(ItemMsgBinding.inflate(layoutInflater, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, i: Int) = bindRow(h, items[i])
        /**
         * A recycled row hands its video view back to CirclePlay.
         */
        override fun onViewRecycled(h: VH) { CirclePlay.drop(h.r.circleVideo) }
    }
}
