package ru.mirario.vk

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.AuraServer
import java.net.HttpURLConnection
import java.net.URL
import java.security.Permission

/** Test helpers: the stubs/ server on loopback, the other side's HTTP calls, waiting on the app's threads. */
object Env {
    val server: AuraServer by lazy { AuraServer().start() }

    init {
        // App.SERVERS' fixed addresses stay out of every run: a host that is not this machine is refused before
        // it is looked up or dialled, so a failover (or a thread left from an earlier test) ends here
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(p: Permission) {}
            override fun checkPermission(p: Permission, c: Any?) {}
            override fun checkConnect(host: String, port: Int) {
                if (host != "127.0.0.1" && host != "localhost") throw SecurityException("not this machine: $host")
            }
        })
    }

    /** Ends what a test left running: the call watcher and the session kept in App's vault across tests. */
    fun end() { LinkWatch.stop(App.ctx); App.token = ""; App.pinHash = ""; App.bioToken = "" }
    private var seq = 0

    // the app's server setting points at this machine only
    fun boot() { App.server = server.base; App.extra = listOf(server.base) }

    /** Runs the main looper until [ok] holds (background threads post their results there). */
    fun until(ms: Long = 6000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(15)
        }
    }

    /** A plain HTTP call as another user (token) would make it. */
    fun call(method: String, path: String, token: String = "", body: JSONObject? = null): JSONObject {
        val c = URL(server.base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    class Peer(val name: String, val email: String, val password: String, val token: String, val id: Int)

    /** Registers and logs in a fresh user through the server. */
    fun peer(name: String = "Гость"): Peer {
        val email = "u${System.nanoTime()}${seq++}@aura.test"
        val pass = call("POST", "/api/register", body = JSONObject().put("email", email).put("login", email).put("name", name)).getString("password")
        val r = call("POST", "/api/login", body = JSONObject().put("email", email).put("login", email).put("password", pass))
        return Peer(name, email, pass, r.getString("token"), r.getJSONObject("user").getInt("id"))
    }

    /** The app signed in as a fresh user, as LoginActivity.enter leaves it. */
    fun signIn(name: String = "Мира"): Peer {
        boot()
        val p = peer(name)
        App.token = p.token
        App.applyUser(call("GET", "/api/me", p.token).getJSONObject("user"))
        return p
    }
}
