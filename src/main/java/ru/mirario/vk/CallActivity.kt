/*
 * Shows an incoming call invitation for the call id in the intent and moves into the live call
 * once it is accepted, either here or on the server. Accepting posts accept and then goLive passes
 * the call to LinkWatch.live and closes the screen. Declining, hanging up or going back calls
 * LinkWatch.hang, then posts the action and closes. A background poll reads the call state every
 * 900 ms. inCall stops goLive from running twice, and alive ends the poll after destroy.
 */
package ru.mirario.vk

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import ru.mirario.vk.databinding.ActivityCallBinding

// приглашение на звонок: принять или отклонить
class CallActivity : AppCompatActivity() {
    private lateinit var b: ActivityCallBinding
    private var callId = 0
    private var inCall = false
    private var alive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        b = ActivityCallBinding.inflate(layoutInflater)
        setContentView(b.root)
        callId = intent.getIntExtra("call_id", 0)
        // An id that is missing or not positive closes the screen before the poll starts.
        if (callId <= 0) { finish(); return }
        App.shownCallId = callId
        Perms.ask(this)
        // A blank name becomes "да", with avatar letter "Д"; "  ivan" gives avatar "I".
        val name = intent.getStringExtra("name").orEmpty().ifBlank { "да" }
        b.name.text = name
        b.avaMark.text = name.trim().take(1).uppercase().ifBlank { "A" }
        b.accept.text = "☎"

        // принять — тап по экрану, по имени или по кнопке
        b.root.setOnClickListener { if (!inCall) accept() }
        // The root and name taps are guarded by inCall; the accept button is not, but goLive still
        // runs LinkWatch.live only once.
        b.name.setOnClickListener { if (!inCall) accept() }
        b.accept.setOnClickListener { accept() }
        b.decline.setOnClickListener { end("decline") }
        b.hangup.setOnClickListener { end("hangup") }

        // The "live" extra skips the invitation, though poll still starts and runs until
        // onDestroy.
        if (intent.getBooleanExtra("live", false)) goLive()
        poll()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = end(if (inCall) "hangup" else "decline")

    /**
     * Clearing alive ends the poll loop at its next check.
     */
    override fun onDestroy() { alive = false; super.onDestroy() }

    /**
     * On failure the exception message is shown as a toast and the invitation stays open.
     */
    private fun accept() = thread {
        try {
            Api.post("/api/calls/$callId/accept")
            runOnUiThread { goLive() }
        } catch (e: Exception) { runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() } }
    }

    private fun end(action: String) {
        // Runs on the UI thread before the network post, so ending the call locally never waits on
        // the server.
        LinkWatch.hang(this)
        thread {
            // Post errors are ignored; the screen closes either way.
            try { Api.post("/api/calls/$callId/$action") } catch (e: Exception) {}
            runOnUiThread { finish() }
        }
    }

    private fun goLive() {
        if (inCall) return
        inCall = true
        LinkWatch.live(this, callId)
        finish()
    }

    // опрашиваем состояние звонка, пока экран жив
    private fun poll() = thread {
        while (alive) {
            try {
                // A missing call or state reads as empty, which matches neither branch, so polling
                // goes on.
                val st = Api.get("/api/calls/$callId").optJSONObject("call")?.optString("state").orEmpty()
                if (st == "accepted" && !inCall) runOnUiThread { goLive() }
                if (st in setOf("declined", "ended")) { runOnUiThread { finish() }; return@thread }
            } catch (e: Exception) {}
            // A failed request also reaches this sleep, so it is retried every 900 ms.
            Thread.sleep(900)
        }
    }
}
