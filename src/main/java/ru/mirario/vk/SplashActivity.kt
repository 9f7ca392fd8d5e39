/*
 * Shows the splash layout for 700 ms, then routes by stored session state. No token goes to login,
 * an enabled lock with a saved PIN hash goes to the lock screen flagged to continue to main, and
 * anything else goes straight to main.
 */
package ru.mirario.vk

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Guard.shield(this)
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips navigation if the activity finished or was destroyed (e.g. recreated on
            // rotation) during the 700 ms delay.
            if (isFinishing || isDestroyed) return@postDelayed
            val next = when {
                App.token.isBlank() -> Intent(this, LoginActivity::class.java)
                App.lockOn && App.pinHash.isNotBlank() -> Intent(this, LockActivity::class.java).putExtra("go_main", true)
                else -> Intent(this, MainActivity::class.java)
            }
            // Finishing removes the splash, so pressing Back on the next screen does not return
            // here.
            startActivity(next); finish()
        }, 700)
    }
}
