/*
 * Checks where SplashActivity sends the user: to login with no session, to the main screen once
 * signed in, and to the lock screen when a PIN lock is on. next() opens a fresh splash and idles
 * 800 ms before reading what it started.
 */
package ru.mirario.vk

import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @After fun end() = Env.end()
    private fun next(): String {
        val a = Env.open(SplashActivity::class.java)
        Env.idle(800)
        return shadowOf(a).nextStartedActivity.component!!.className
    }

    @Test fun routes() {
        Env.boot()
        assertEquals(LoginActivity::class.java.name, next())
        Env.signIn()
        assertEquals(MainActivity::class.java.name, next())
        App.pinHash = Guard.hashPin("1234"); App.lockOn = true
        assertEquals(LockActivity::class.java.name, next())
    }
}
