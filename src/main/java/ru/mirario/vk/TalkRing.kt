/*
 * Polls the incoming-talk endpoint on a background thread and, when a talk id differs from the
 * last one shown, opens TalkActivity with that id, the caller's name and the talk kind. Any
 * failure is swallowed.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.Intent

/** Опрашивает входящие звонки с любого экрана и, увидев новый звонок,
 *  открывает полноэкранный экран входящего. */
object TalkRing {
    @Volatile var shown = 0
    fun peek(act: Activity) {
        if (App.token.isBlank() || act is TalkActivity) return
        Thread {
            try {
                val t = Api.get("/api/talks/incoming").optJSONObject("talk") ?: return@Thread
                // The check and update of shown run under one lock, so overlapping polls cannot
                // both open the same talk. Ids of 0 or below are ignored.
                val tid = t.optInt("id"); synchronized(this) { if (tid <= 0 || tid == shown) return@Thread; shown = tid }
                val name = t.optJSONObject("from")?.optString("name")?.ifBlank { "Звонок" } ?: "Звонок"
                val kind = t.optString("kind", "voice")
                act.runOnUiThread { act.startActivity(Intent(act, TalkActivity::class.java)
                    .putExtra("talk_id", tid).putExtra("name", name).putExtra("kind", kind)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } catch (_: Exception) {}
        }.start()
    }
}
