/*
 * Tests the PIN lock: setting a four-digit code, unlocking with it or with a fingerprint, locking
 * again after time away, and the flag that keeps the window out of screenshots. LockActivity is
 * opened with a setup extra for choosing a code or a go_main extra for unlocking at launch. Digits
 * are entered by tapping keypad buttons found by their label. App holds the lock settings these
 * screens read, and Env.end clears the PIN hash after each test.
 */
package ru.mirario.vk

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class LockTest {
    /**
     * setup and go_main are always opposite: choosing a code stays put when done, while unlocking
     * goes on to MainActivity.
     */
    private fun lock(setup: Boolean) = Env.open(LockActivity::class.java, Intent().putExtra("setup", setup).putExtra("go_main", !setup))
    private fun tap(a: LockActivity, keys: String) {
        val pad = a.findViewById<GridLayout>(R.id.pad)
        // Each character selects the keypad button labelled with it, so "⌫" and "✓" are keys as
        // well; first throws if no button has that label.
        for (k in keys) (0 until pad.childCount).map { pad.getChildAt(it) as TextView }.first { it.text == "$k" }.performClick()
    }
    private fun opened(a: LockActivity, c: Class<*>) = shadowOf(a).nextStartedActivity?.component?.className == c.name

    @After fun out() = Env.end()

    @Test fun setUpTwiceThenWrongRefusedRightOpensMain() {
        Env.signIn()
        val s = lock(true)
        val dots = s.findViewById<TextView>(R.id.dots); val hint = s.findViewById<TextView>(R.id.hint)
        // The dots show entered digits filled and the remaining places hollow, out of four.
        tap(s, "12"); assertEquals("● ● ○ ○", dots.text)
        // ⌫ removes the last digit, and ✓ with fewer than four digits leaves the entry as it is.
        tap(s, "⌫✓"); assertEquals("● ○ ○ ○", dots.text)
        // The fourth digit completes the first entry, 1234, and the screen asks for it again with
        // the dots cleared.
        tap(s, "234"); assertEquals("Повтори код", hint.text); assertEquals("○ ○ ○ ○", dots.text)
        // A repeat that does not match restarts from the first entry.
        tap(s, "5678"); assertEquals("Коды не совпали. Ещё раз", hint.text)
        // Entered twice, the code is set: the lock turns on and the screen finishes, and with
        // setup true MainActivity is not started.
        tap(s, "12341234")
        assertTrue(s.isFinishing && App.lockOn); assertFalse(opened(s, MainActivity::class.java))
        val u = lock(false)
        tap(u, "9999")
        // A wrong code keeps the screen open and shows an error.
        assertEquals("Неверный код", u.text(R.id.hint)); assertFalse(u.isFinishing)
        tap(u, "1234")
        assertTrue(opened(u, MainActivity::class.java) && App.unlocked)
    }

    @Test fun fingerOnLockOnlyOnceTurnedOn() {
        Env.signIn(); App.pinHash = Guard.hashPin("1234"); App.lockOn = true
        Env.finger()
        // The hardware can authenticate, yet the fingerprint button stays hidden until App.bioOn
        // is set.
        assertEquals(View.GONE, lock(false).findViewById<View>(R.id.btnBio).visibility)
        App.bioOn = true
        val a = lock(false)
        a.findViewById<View>(R.id.btnBio).apply { assertEquals(View.VISIBLE, visibility); performClick() }
        // Lets the prompt be shown before the shadow completes it.
        Env.idle(1000)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Env.started(a, MainActivity::class.java)
    }

    @Test fun autoLocksAfterTwoMinutesAway() {
        Env.signIn(); App.pinHash = Guard.hashPin("1234"); App.lockOn = true; Guard.unlock()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drains every intent the screen started and reports whether any of them targets
        // LockActivity.
        fun locked() = generateSequence { shadowOf(c.get()).nextStartedActivity }.any { it.component?.className == LockActivity::class.java.name }
        assertFalse(locked())
        // Moving lastPause back 60 s makes the screen seem away for a minute, which is not enough
        // to lock.
        c.pause().stop(); App.lastPause -= 60_000; c.start().resume()
        assertFalse(locked())
        // 121_000 ms is just past two minutes, so resuming now starts LockActivity.
        c.pause().stop(); App.lastPause -= 121_000; c.start().resume()
        assertTrue(locked())
    }

    @Test fun shieldFlagFollowsSetting() {
        Env.boot()
        for (on in listOf(true, false)) {
            App.shieldOn = on
            val a = Env.open(LoginActivity::class.java)
            // FLAG_SECURE is present exactly when shieldOn is set.
            assertEquals(on, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        }
    }
}
