/*
 * Polls "/api/calls/incoming" every 2 seconds on a daemon thread and opens CallActivity for a call
 * id that is not already shown, live or ringing. The call ids in App are shared with the call
 * screens: live marks a call as live and posts an ongoing notification, hang clears both ids and
 * removes it. start and stop are synchronized around job, and the loop runs only while it is still
 * the current job and a token exists.
 */
package ru.mirario.vk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

/** Фоновый вестник: ждёт приглашение на звонок и открывает CallActivity. */
object LinkWatch {
    /**
     * Notification id shared by live and hang, so hang removes exactly what live posted.
     */
    private const val NOTE = 12
    @Volatile private var job: Thread? = null

    // один вестник на процесс, и только пока есть сессия
    @Synchronized
    fun start(ctx: Context) {
        if (job?.isAlive == true || App.token.isBlank()) return
        val app = ctx.applicationContext
        val t = thread(start = false, isDaemon = true) {
            // Replacing or clearing job ends an older loop at its next check.
            while (job == Thread.currentThread() && App.token.isNotBlank()) {
                try {
                    val c = Api.get("/api/calls/incoming").optJSONObject("call")
                    val id = c?.optInt("id") ?: 0
                    if (id > 0 && id != App.shownCallId && id != App.liveCallId && id != App.ringCallId) {
                        App.ringCallId = id
                        // NEW_TASK is required because the activity is started from the
                        // application context.
                        app.startActivity(Intent(app, CallActivity::class.java).putExtra("call_id", id)
                            .putExtra("name", c?.optJSONObject("from")?.optString("name").orEmpty())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                } catch (_: Exception) {}
                // An interrupt from stop ends the loop during its sleep.
                try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
            }
        }
        job = t; t.start()
    }

    @Synchronized
    fun stop(ctx: Context) { job?.interrupt(); job = null }

    fun hang(ctx: Context) {
        App.ringCallId = 0; App.liveCallId = 0
        ctx.getSystemService(NotificationManager::class.java).cancel(NOTE)
    }

    fun live(ctx: Context, callId: Int) {
        App.liveCallId = callId; App.ringCallId = 0
        val n = NotificationCompat.Builder(ctx, "aura").setSmallIcon(R.drawable.ic_msg)
            .setContentTitle("Аура").setContentText("Идёт звонок").setOngoing(true).build()
        ctx.getSystemService(NotificationManager::class.java).notify(NOTE, n)
    }
}
