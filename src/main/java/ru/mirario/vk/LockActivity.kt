/*
 * Shows a four-digit keypad that either creates a code or checks one. In setup mode the code is
 * typed twice, and on a match its device-bound hash is stored and the lock is turned on. Otherwise
 * the hash of the typed code is compared with the stored one. Every success goes through done(),
 * which marks the app unlocked, may open the main screen, and finishes with RESULT_OK.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Замок :: цифровой код (4 цифры) + отпечаток/лицо.
 * Тема берётся из AuraTheme, как и в остальном приложении.
 */
class LockActivity : AppCompatActivity() {

    /**
     * Holds at most four typed digits and is emptied on each submitted attempt.
     */
    private val pin = StringBuilder()
    private lateinit var dots: TextView
    private lateinit var hint: TextView
    private var setup = false
    /**
     * In setup, holds the first entry; blank means the first entry is still expected.
     */
    private var first = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this) // тема до super.onCreate
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        Guard.shield(this) // следует общей настройке «закрыть от скриншотов»

        dots = findViewById(R.id.dots)
        hint = findViewById(R.id.hint)

        // With no stored hash there is nothing to check against, so setup is forced even without
        // the extra.
        setup = intent.getBooleanExtra("setup", false) || App.pinHash.isBlank()
        hint.text = if (setup) "Придумай код из 4 цифр" else "Код доступа"

        val pad = findViewById<GridLayout>(R.id.pad)
        val keys = listOf("1","2","3","4","5","6","7","8","9","⌫","0","✓")
        for (k in keys) {
            val b = TextView(this).apply {
                text = k
                gravity = Gravity.CENTER
                textSize = 22f
                setTextColor(AuraTheme.color(this@LockActivity, R.attr.auraText))
                setOnClickListener { tap(k) }
            }
            val lp = GridLayout.LayoutParams().apply {
                width = dp(72); height = dp(64)
            }
            pad.addView(b, lp)
        }

        // Отпечаток — только когда код уже задан и биометрия включена.
        val bioBtn = findViewById<TextView>(R.id.btnBio)
        if (!setup && Bio.can(this) && App.bioOn) {
            bioBtn.visibility = android.view.View.VISIBLE
            bioBtn.setOnClickListener {
                Bio.ask(this, "Открыть Ауру",
                    { done() },
                    { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() })
            }
        }
    }

    /**
     * Converts dp to pixels: 72 at density 2.0 gives 144 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun tap(k: String) {
        when (k) {
            "⌫" -> { if (pin.isNotEmpty()) pin.deleteCharAt(pin.length - 1) }
            "✓" -> check()
            else -> if (pin.length < 4) pin.append(k)
        }
        paint()
        // Typing the fourth digit submits at once, without pressing ✓.
        if (pin.length == 4 && k != "⌫" && k != "✓") check()
    }

    private fun paint() {
        // With two digits typed this shows "● ● ○ ○".
        dots.text = (0 until 4).joinToString(" ") { if (it < pin.length) "●" else "○" }
    }

    private fun check() {
        // Fewer than four digits leaves the buffer as it is.
        if (pin.length < 4) return
        val code = pin.toString()
        pin.clear()
        if (setup) {
            if (first.isBlank()) {
                first = code
                hint.text = "Повтори код"
                paint()
                return
            }
            if (first == code) {
                App.pinHash = Guard.hashPin(code)
                App.lockOn = true
                done()
            } else {
                // A mismatch returns setup to its first step, so both entries must be typed again.
                first = ""
                hint.text = "Коды не совпали. Ещё раз"
                paint()
            }
        } else {
            // The hash mixes in the device id, so a stored hash only matches on the same device
            // id.
            if (Guard.hashPin(code) == App.pinHash) done()
            else {
                hint.text = "Неверный код"
                paint()
            }
        }
    }

    private fun done() {
        Guard.unlock()
        // Callers that pass go_main get the main screen opened before this screen closes.
        val goMain = intent.getBooleanExtra("go_main", false)
        if (goMain) startActivity(Intent(this, MainActivity::class.java))
        setResult(Activity.RESULT_OK)
        finish()
    }
}
