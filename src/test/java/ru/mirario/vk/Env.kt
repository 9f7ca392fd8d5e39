/*
 * Provides the shared test scaffolding for the Robolectric tests. It runs two loopback instances
 * of the stub server, makes raw HTTP calls as other users, polls the main looper until a condition
 * holds, and builds, inspects and closes screens. Tests call boot or signIn first so App points at
 * the local server, then open screens, drive them and wait with until. The end method resets App's
 * stored session and destroys every screen built through open, so it has to run after each test.
 * The servers, the screen list and the peer counter live in this singleton and persist across
 * tests in the same process.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AuraServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.Permission
import java.time.Duration
import java.util.Base64

/**
 * Reads the view's current text as a String; the view must exist on the screen or the lookup
 * yields null and this throws.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
/**
 * Builds row i's view from the adapter and hands it to performItemClick with id 0, which fires the
 * dialog's item listener as a real tap on that row would.
 */
fun AlertDialog.choose(i: Int) = listView.performItemClick(listView.adapter.getView(i, null, listView), i, 0)

/** Test helpers: the stubs/ server on loopback, the other side's HTTP calls, waiting on the app's threads. */
object Env {
    // Read on each access, so it always gives the application of the test that is running now.
    val app get() = RuntimeEnvironment.getApplication()
    // Started on first use and then kept for the rest of the process, so users registered in one
    // test stay on this server for later ones.
    val server: AuraServer by lazy { AuraServer().start() }
    /** A second server that knows none of [server]'s users. */
    val other: AuraServer by lazy { AuraServer().start() }

    // Runs once, the first time Env is touched, and the manager then stays installed for the whole
    // JVM.
    init {
        // App.SERVERS' fixed addresses stay out of every run: a host that is not this machine is refused before
        // it is looked up or dialled, so a failover (or a thread left from an earlier test) ends here
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so the only thing this manager restricts is
            // outgoing connections.
            override fun checkPermission(p: Permission) {}
            override fun checkPermission(p: Permission, c: Any?) {}
            override fun checkConnect(host: String, port: Int) {
                if (host != "127.0.0.1" && host != "localhost") throw SecurityException("not this machine: $host")
            }
        })
    }

    // Controllers of the screens built through open, in creation order; end and shut use them to
    // drive screens through their lifecycle.
    private val ctl = mutableListOf<ActivityController<*>>()

    /** Ends what a test left running: the call watcher, the session kept in App's vault across tests, the screens [open]ed. */
    fun end() {
        // LinkWatch is stopped and the three stored secrets are set to empty, so the next test
        // starts signed out.
        LinkWatch.stop(App.ctx); App.token = ""; App.pinHash = ""; App.bioToken = ""
        // Each teardown runs inside runCatching, so a screen already destroyed by shut does not
        // keep the others from closing; the list is then emptied.
        ctl.forEach { runCatching { it.pause().stop().destroy() } }; ctl.clear()
    }
    // Appended to each generated email, so two users created within the same nanoTime reading
    // still get distinct addresses.
    private var seq = 0

    // the app's server setting points at this machine only
    fun boot() { App.server = server.base; App.extra = listOf(server.base) }

    /** Runs the main looper until [ok] holds (background threads post their results there). */
    fun until(ms: Long = 6000, ok: () -> Boolean) {
        // For example, with ms 6000 the loop idles, tests ok and sleeps 15 ms per pass; ok is
        // tested before the deadline, so a condition that turns true on the last pass still wins.
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Runs every task already posted to the main looper, so results that background
            // threads posted since the last pass are applied before ok is tested.
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(15)
        }
    }

    /** A plain HTTP call as another user (token) would make it. */
    fun call(method: String, path: String, token: String = "", body: JSONObject? = null): JSONObject {
        // Always targets the primary stub server, never other, whatever App.server currently
        // holds.
        val c = URL(server.base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // A blank token sends no Authorization header, as the register and login calls need.
        if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        // doOutput is set before the stream is opened; the JSON text is written as UTF-8 bytes.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        // A status of 300 or above reads the error stream instead, so a failure's JSON body is
        // returned rather than thrown as an IOException.
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
        // An empty reply becomes an empty object, so callers that ignore the reply need no special
        // case.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    // Holds what the server handed out for one registered user: the password it generated, the
    // bearer token and the numeric id.
    class Peer(val name: String, val email: String, val password: String, val token: String, val id: Int)

    /** Registers and logs in a fresh user through the server. */
    fun peer(name: String = "Гость"): Peer {
        val email = "u${System.nanoTime()}${seq++}@aura.test"
        /**
         * Registration sends no password: the server generates one and returns it, and the email
         * doubles as the login.
         */
        val pass = call("POST", "/api/register", body = JSONObject().put("email", email).put("login", email).put("name", name)).getString("password")
        /**
         * Logging in with that password yields the token and the user object whose id is kept in
         * the Peer.
         */
        val r = call("POST", "/api/login", body = JSONObject().put("email", email).put("login", email).put("password", pass))
        return Peer(name, email, pass, r.getString("token"), r.getJSONObject("user").getInt("id"))
    }

    /** The app signed in as a fresh user, as LoginActivity.enter leaves it. */
    fun signIn(name: String = "Мира"): Peer {
        // Runs before the peer is created, so App already points at server when the session is
        // set.
        boot()
        val p = peer(name)
        App.token = p.token
        // The user record fetched with the new token is passed to App.applyUser, leaving App with
        // the same profile data a real sign-in would.
        App.applyUser(me(p.token))
        return p
    }

    fun me(token: String): JSONObject = call("GET", "/api/me", token).getJSONObject("user")
    fun say(from: Peer, to: Peer, text: String) = call("POST", "/api/chats/${to.id}/messages", from.token, JSONObject().put("text", text))
    /** A loopback host that takes the app's calls first and answers none: closing it sends them on to [server], late. */
    fun hold(): ServerSocket = ServerSocket(0).also { it.soTimeout = 6000; App.server = "http://127.0.0.1:${it.localPort}"; App.extra = listOf(server.base) }
    /** A loopback address nothing listens on. */
    fun dead() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    // Keeps the last seven digits of nanoTime behind an x; for example, 98765432101 gives
    // x5432101.
    fun tag() = "x${System.nanoTime() % 10_000_000}"

    /** A screen built and set up; [end] destroys it. */
    fun <T : Activity> open(c: Class<T>, i: Intent = Intent()): T = Robolectric.buildActivity(c, i).setup().also { ctl += it }.get()
    fun main() = open(MainActivity::class.java)
    /** Closes a screen [open]ed, as the system does once it has finished. */
    fun shut(a: Activity) { ctl.first { it.get() === a }.pause().stop().destroy() }
    fun nav(a: Activity) = a.findViewById<BottomNavigationView>(R.id.nav)
    // Advances the main looper's clock by ms and runs the tasks due in that span, which fires
    // delayed posts such as polling timers without real waiting.
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun toast(s: String) = until { ShadowToast.getTextOfLatestToast() == s }
    // The cast fails if the most recent dialog is not an AlertDialog.
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    // Searches depth-first in child order and returns the first EditText in v or its descendants,
    // or null if there is none.
    fun edit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
    // Makes the shadowed biometric manager report that authentication is possible, which screens
    // check before offering a fingerprint.
    fun finger() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    /** Waits until [a] starts a [c] screen; its intent. */
    fun started(a: Activity, c: Class<*>): Intent {
        var hit: Intent? = null
        // Each pass pops the next started intent; intents for other classes are dropped, so hit
        // ends up holding the first one aimed at c.
        until { hit = shadowOf(a).nextStartedActivity?.takeIf { it.component?.className == c.name }; hit != null }
        // until returns only once hit is set, so the non-null assertion holds here.
        return hit!!
    }

    /** The rows of the screen's list, laid out. */
    fun rows(a: Activity): List<View> {
        val l = a.findViewById<RecyclerView>(R.id.list)
        // An exact 1080 by 6000 measure and layout makes the RecyclerView bind and attach as many
        // rows as fit, without a real window.
        l.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(6000, EXACTLY)); l.layout(0, 0, 1080, 6000)
        return (0 until l.childCount).map { l.getChildAt(it) }
    }

    /** A 4x4 JPEG. */
    fun jpeg(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    // Uses standard Base64 with padding, the form the upload endpoints read from their JSON
    // bodies.
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /** Answers [a]'s pending picker with [u] (a JPEG file unless given). */
    fun pick(a: Activity, u: Uri = Uri.fromFile(File(a.cacheDir, "p.jpg").apply { writeBytes(jpeg()) })) =
        shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(u)) }
}
