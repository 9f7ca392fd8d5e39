/*
 * Robolectric tests for TalkActivity voice and video calls against the talks API: placing,
 * accepting, declining, hang-up from either side, audio mode, and relaying frames, sound and mute.
 * Before each test a fake microphone fills every read with bytes of 7, and a playback listener
 * collects everything written to an AudioTrack into heard. Both hooks belong to the shadows, not
 * to a test instance, so @After removes them again. The peer's side is driven only through HTTP,
 * with ring, state and pull.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    /**
     * Counted on the audio thread and read by the test thread, hence volatile; it lets tests wait
     * for a given number of mic reads.
     */
    @Volatile private var reads = 0
    /**
     * Written from the playback thread, so every access locks on it.
     */
    private val heard = ByteArrayOutputStream()
    private val ear = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(heard) { heard.write(data) } }

    @Before fun mic() {
        // a microphone paced like a real one, giving 7s
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeps 20 ms per read to pace the capture like a real device, fills the buffer with
            // 7s and reports it full.
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20); b.fill(7, off, off + n); reads++; return n
            }
        })
        ShadowAudioTrack.addAudioDataListener(ear)
    }

    @After fun end() {
        Env.end()
        // The shadow source and listener would otherwise carry into the next test.
        ShadowAudioRecord.clearSource(); ShadowAudioTrack.removeAudioDataListener(ear)
    }

    private fun talk(i: Intent) = Env.open(TalkActivity::class.java, i)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun state(p: Env.Peer, id: Int) = Env.call("GET", "/api/talks/$id", p.token).getJSONObject("talk").getString("state")
    /**
     * The peer places a call of the given kind to user `to`; returns the talk id.
     */
    private fun ring(p: Env.Peer, to: Env.Peer, kind: String) =
        Env.call("POST", "/api/talks", p.token, JSONObject().put("to_id", to.id).put("kind", kind)).getJSONObject("talk").getInt("id")
    /**
     * Reads the peer's sound endpoint directly with the peer's bearer token; the mute check relies
     * on each pull giving only sound sent since the previous one.
     */
    private fun pull(p: Env.Peer, id: Int): ByteArray = (URL(Env.server.base + "/api/talks/$id/sound").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer ${p.token}") }.inputStream.use { it.readBytes() }

    @Test fun placedTalkGoesLiveWhenAcceptedAndHangsUp() {
        val me = Env.signIn()
        val p = Env.peer("Лев")
        // A user_id extra makes the activity place a new call rather than answer one.
        val a = talk(Intent().putExtra("user_id", p.id).putExtra("kind", "video").putExtra("name", p.name))
        var t: JSONObject? = null
        Env.until { Env.call("GET", "/api/talks/incoming", p.token).optJSONObject("talk")?.also { t = it } != null }
        val id = t!!.getInt("id")
        // The peer sees a video call from the signed-in user, while the caller's screen shows the
        // ringing status.
        assertEquals(listOf("video", me.id, "Видеозвонок…"), listOf(t!!.getString("kind"), t!!.getJSONObject("from").getInt("id"), a.text(R.id.status)))
        Env.call("POST", "/api/talks/$id/accept", p.token)
        Env.until { a.text(R.id.status) == "В эфире" }
        // Once accepted, the in-call buttons replace the ringing ones.
        assertEquals(listOf(true, false), listOf(a.shown(R.id.liveBtns), a.shown(R.id.ringBtns)))
        // the speaker on for the call, the phone's usual sound back once it is over
        val am = a.getSystemService(AudioManager::class.java)
        a.click(R.id.speaker)
        // The speaker puts the audio manager in communication mode with the speakerphone on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION to true, am.mode to am.isSpeakerphoneOn)
        a.click(R.id.hangup)
        Env.until { a.isFinishing }
        assertEquals("ended", state(p, id))
        Env.shut(a)
        // After the activity is shut, the mode and speaker are back to normal.
        assertEquals(AudioManager.MODE_NORMAL to false, am.mode to am.isSpeakerphoneOn)
    }

    @Test fun talkClosedWhileBeingPlacedIsHungUp() {
        // TalkRing.shown is reset so the wait below only sees the id of the talk placed in this
        // test.
        Env.signIn(); TalkRing.shown = 0
        val p = Env.peer("Лев")
        val h = Env.hold()
        val a = talk(Intent().putExtra("user_id", p.id))
        val held = h.accept()
        // Hang-up is pressed while the request that places the call is still held open.
        a.click(R.id.hangup)
        Env.until { a.isFinishing }
        Env.shut(a)
        h.close(); held.close()
        Env.until { TalkRing.shown > 0 }
        // Once the held request goes through, that talk must still end up ended.
        Env.until { state(p, TalkRing.shown) == "ended" }
    }

    @Test fun incomingTalkAcceptedEndedByPeerAndDeclined() {
        val me = Env.signIn()
        val p = Env.peer("Лев")
        val id = ring(p, me, "voice")
        // A talk_id extra makes the activity answer an existing call: ringing buttons shown,
        // hang-up hidden.
        val a = talk(Intent().putExtra("talk_id", id).putExtra("name", p.name))
        assertEquals(listOf("Входящий звонок", true, false), listOf(a.text(R.id.status), a.shown(R.id.ringBtns), a.shown(R.id.hangup)))
        a.click(R.id.accept)
        // A voice call shows this status once accepted; a video call shows the live status used in
        // the other tests.
        Env.until { a.text(R.id.status) == "Идёт разговор" }
        assertEquals("accepted", state(p, id))
        // The peer hangs up, which must close the screen here.
        Env.call("POST", "/api/talks/$id/hangup", p.token)
        Env.until { a.isFinishing }
        val id2 = ring(p, me, "voice")
        val b = talk(Intent().putExtra("talk_id", id2))
        // A second call is declined from its ringing buttons.
        b.click(R.id.decline)
        Env.until { b.isFinishing }
        assertEquals("declined", state(p, id2))
    }

    @Test fun liveTalkRelaysFramesAndSoundAndMutes() {
        val me = Env.signIn()
        val p = Env.peer()
        val id = ring(p, me, "video")
        val a = talk(Intent().putExtra("talk_id", id).putExtra("kind", "video"))
        a.click(R.id.accept)
        Env.until { a.text(R.id.status) == "В эфире" }
        // the other side's frame reaches the screen, its sound the speaker
        Env.call("POST", "/api/talks/$id/frame", p.token, JSONObject().put("data", Env.b64(Env.jpeg())))
        Env.call("POST", "/api/talks/$id/sound", p.token, JSONObject().put("data", Env.b64(ByteArray(100) { 5 })))
        val remote = a.findViewById<ImageView>(R.id.remote)
        // The peer's 4 px JPEG frame reaches the remote view, and exactly its 100 bytes of 5 reach
        // the speaker.
        Env.until { (remote.drawable as? BitmapDrawable)?.bitmap?.width == 4 && synchronized(heard) { heard.toByteArray().contentEquals(ByteArray(100) { 5 }) } }
        // the microphone reaches the other side, but not while muted
        Env.until { pull(p, id).let { it.isNotEmpty() && it.all { b -> b == 7.toByte() } } }
        a.click(R.id.mute)
        assertEquals("off", a.text(R.id.mute))
        var n = reads
        // At least two more reads, so anything captured before the mute has been sent, then one
        // pull to drop it.
        Env.until { reads > n + 1 }
        pull(p, id)
        n = reads
        Env.until { reads > n + 2 }
        // Three more reads while muted must leave nothing new for the peer.
        assertEquals(0, pull(p, id).size)
        a.click(R.id.mute)
        // Unmuting lets microphone sound reach the peer again.
        Env.until { pull(p, id).isNotEmpty() }
    }
}
