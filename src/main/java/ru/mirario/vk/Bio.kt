/*
 * Asks the user to confirm with a fingerprint or face. can() checks whether weak-class biometrics
 * are usable. ask() checks that first, then shows a prompt whose callbacks run on the main thread,
 * sending success to ok and real errors to fail.
 */
package ru.mirario.vk

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// подтверждение отпечатком или лицом
object Bio {
    /**
     * True only for BIOMETRIC_SUCCESS; any other status, such as no hardware or nothing enrolled,
     * gives false.
     */
    fun can(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS

    fun ask(act: FragmentActivity, title: String, ok: () -> Unit, fail: (String) -> Unit = {}) {
        // When biometrics are unusable, fail is called at once and no prompt is built.
        if (!can(act)) { fail("На телефоне нет отпечатка"); return }
        BiometricPrompt(act, ContextCompat.getMainExecutor(act), object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden, so a finger that doesn't match calls
            // neither ok nor fail.
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = ok()
            // отмену кнопкой и пользователем ошибкой не считаем
            override fun onAuthenticationError(code: Int, msg: CharSequence) { if (code != BiometricPrompt.ERROR_NEGATIVE_BUTTON && code != BiometricPrompt.ERROR_USER_CANCELED) fail(msg.toString()) }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle("Палец или лицо")
                .setNegativeButtonText("Отмена").build())
    }
}
