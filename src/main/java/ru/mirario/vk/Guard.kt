package ru.mirario.vk

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import java.security.MessageDigest

/**
 * Guard:
 *  • код-пин (хэш с привязкой к устройству),
 *  • автоблокировка по времени с последней паузы,
 *  • защита экрана (FLAG_SECURE — нельзя сделать скриншот).
 */
object Guard {

    /** Хэш пина, привязанный к deviceId. */
    fun hashPin(pin: String): String {
        val bytes = ("${App.deviceId()}|$pin").toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Защита экрана: скриншоты и запись экрана запрещены, пока включена. */
    fun shield(a: Activity) {
        if (App.shieldOn) {
            a.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            a.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Нужно ли сейчас показать замок для этого экрана. */
    fun needLock(a: Activity): Boolean {
        if (!App.lockOn) return false
        if (App.pinHash.isBlank()) return false
        if (a is LockActivity) return false // сам экран блокировки — не запираем сам себя
        if (a is SplashActivity) return false
        if (a is LoginActivity) return false
        if (a is CallActivity) return false
        if (a is TalkActivity) return false
        val dark = System.currentTimeMillis() - App.lastPause
        return !App.unlocked || dark > 2 * 60 * 1_000L
    }

    /** Включает защиту экрана и при необходимости открывает замок. */
    fun gate(a: Activity) {
        shield(a)
        if (needLock(a)) {
            a.startActivity(Intent(a, LockActivity::class.java))
        }
    }

    fun unlock() {
        App.unlocked = true
        App.lastPause = System.currentTimeMillis()
    }
}
