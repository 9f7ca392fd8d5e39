/*
 * Robolectric unit tests for three client concerns. The first is how Api moves between server
 * addresses when one fails, the second is how Host normalizes and validates a typed address, and
 * the third is when Guard asks for the PIN lock. The tests share global state in App and the Env
 * test server. JUnit runs Env.end after every test, including failed ones.
 */
package ru.mirario.vk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @After fun out() = Env.end()

    @Test fun failsOverOnlyWhenAHostIsDown() {
        val p = Env.signIn(); val base = Env.server.base
        val dead = Env.dead()
        // With a dead host as the current server, the request must still return the signed-in
        // user, and App.server must then point at the working base.
        App.server = dead
        assertEquals(p.id, Api.get("/api/me").getJSONObject("user").getInt("id"))
        assertEquals(base, App.server)
        App.server = dead
        Api.get("/api/friends/requests")   // no ok/token/items/user: the host is not taken as the server
        assertEquals(dead, App.server)
        // the other server doesn't know this token: its error is shown as sent and the stub (where it works) isn't tried
        App.server = Env.other.base
        assertEquals("Нужен вход", assertThrows(ApiError::class.java) { Api.get("/api/me") }.message)
        assertEquals(Env.other.base, App.server)
        // the built-in addresses a failover reaches get the token over TLS only
        assertTrue(Api.bases().minus(Env.other.base).minus(App.extra).all { it.startsWith("https://") })
    }

    @Test fun hostCleanAndGuesses() {
        // The address is trimmed and its scheme lowercased, the path and trailing slash are
        // dropped, and the port is kept.
        assertEquals("https://aura.test:8443", Host.clean(" aura.test:8443/api/x "))
        assertEquals("http://10.0.0.2", Host.clean("HTTP://10.0.0.2/"))
        // A bare host yields both schemes with https first; an explicit scheme yields only that
        // one.
        assertEquals(listOf("https://aura.test", "http://aura.test"), Host.guesses("aura.test"))
        assertEquals(listOf("http://aura.test:81"), Host.guesses("http://aura.test:81/p"))
        for ((raw, msg) in listOf(" " to "Напиши адрес сервера", "ftp://aura.test" to "Только http или https",
                "http://" to "Неверный адрес сервера", "http://x@y@aura.test" to "Неверный адрес сервера")) {
            // raw is the assertion message, so a failure names its input. clean and guesses must
            // reject each case with the same text.
            assertEquals(raw, msg, assertThrows(ApiError::class.java) { Host.clean(raw) }.message)
            assertEquals(raw, msg, assertThrows(ApiError::class.java) { Host.guesses(raw) }.message)
        }
    }

    @Test fun needLockBranches() {
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        App.lockOn = false; App.unlocked = false
        assertFalse(Guard.needLock(main))
        // Lock switched on but no PIN hash stored still means no lock.
        App.lockOn = true; App.pinHash = ""
        assertFalse(Guard.needLock(main))
        App.pinHash = Guard.hashPin("1234")
        assertTrue(Guard.needLock(main))
        // These screens never ask for the lock, even with a PIN set and nothing unlocked.
        for (c in listOf(LockActivity::class.java, SplashActivity::class.java, LoginActivity::class.java, CallActivity::class.java, TalkActivity::class.java))
            assertFalse(c.simpleName, Guard.needLock(Robolectric.buildActivity(c).get()))
        Guard.unlock()
        assertFalse(Guard.needLock(main))
        // Moving lastPause back by 121,000 makes a lock due again after unlocking.
        App.lastPause -= 121_000
        assertTrue(Guard.needLock(main))
    }
}
