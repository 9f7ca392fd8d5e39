/*
 * Covers LoginActivity: signing in by email or by name, registering with a password the server
 * generates, resetting a password, field errors, choosing a server, and fingerprint and face
 * sign-in. Each test opens the screen through Env.open and drives it through its view binding.
 * Success is detected by waiting for the intent that starts MainActivity, then checking the user
 * App has stored. signedOut runs both before and after each test, so every test begins and ends
 * signed out.
 */
package ru.mirario.vk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.mirario.vk.databinding.ActivityLoginBinding

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun open(): Pair<LoginActivity, ActivityLoginBinding> {
        val a = Env.open(LoginActivity::class.java)
        // Binds the generated binding to the root layout inside the content frame, so its fields
        // reach the screen's views.
        return a to ActivityLoginBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }
    private fun entered(a: Activity) = Env.started(a, MainActivity::class.java)
    /**
     * The prompt is shown asynchronously, so the looper is advanced both before and after the
     * shadow reports success.
     */
    private fun pass() { Env.idle(1000); ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); Env.idle(1000) }

    // the secrets' store (App.token) and LinkWatch outlive a test
    @Before @After fun signedOut() = Env.end()

    @Test fun logsInByEmailAndByNameSavingIdAndAvatar() {
        Env.boot()
        // nanoTime in the name keeps it unique on the long-lived server.
        val p = Env.peer("Лада${System.nanoTime()}")
        // The avatar upload returns the media id the app must later hold in App.myAva.
        val ava = Env.call("POST", "/api/me/avatar", p.token, JSONObject().put("data", Env.b64(Env.jpeg()))).getInt("id")
        for (byEmail in listOf(true, false)) {
            // Drops the sign-in left by the previous pass, so each pass starts signed out.
            App.clearAuth()
            val (a, b) = open()
            // Either field identifies the account: the email on the first pass, the name on the
            // second.
            if (byEmail) b.email.setText(p.email) else b.name.setText(p.name)
            b.password.setText(p.password); b.btnLogin.performClick()
            entered(a)
            assertEquals(p.id, App.myId); assertEquals(ava, App.myAva)
        }
    }

    @Test fun registerShowsPasswordThatLogsIn() {
        Env.boot()
        val (a, b) = open()
        val email = "r${System.nanoTime()}@aura.test"
        b.email.setText(email); b.name.setText("Рита"); b.btnReg.performClick()
        // The generated password appears in the subtitle and is also placed in the password field,
        // so the login button works straight after.
        Env.until { b.subtitle.text.startsWith("Пароль: ") }
        val pass = b.password.text.toString()
        assertTrue(pass.length >= 4 && b.subtitle.text.contains(pass))
        b.btnLogin.performClick(); entered(a)
        assertEquals(email, Env.me(App.token).getString("login"))
    }

    @Test fun resetSetsNewPassword() {
        Env.boot(); val p = Env.peer()
        val (a, b) = open()
        // Forgot switches the form to reset: the new password is entered twice and the login
        // button submits it.
        b.btnForgot.performClick()
        b.email.setText(p.email); b.password.setText("nova4242"); b.password2.setText("nova4242"); b.btnLogin.performClick()
        entered(a)
        assertEquals(p.id, App.myId)
        // Logging in directly with the new password shows that the server stored it.
        val r = Env.call("POST", "/api/login", body = JSONObject().put("email", p.email).put("password", "nova4242"))
        assertEquals(p.id, r.getJSONObject("user").getInt("id"))
    }

    @Test fun emptyOrWrongFieldsShowTheirError() {
        Env.boot(); val p = Env.peer()
        val (_, b) = open()
        // Clicks, then waits until the error is visible with exactly the expected text.
        fun err(click: View, text: String) { click.performClick(); Env.until { b.error.visibility == View.VISIBLE && b.error.text == text } }
        err(b.btnLogin, "Напиши почту или имя")
        b.email.setText(p.email); err(b.btnLogin, "Введи пароль")
        b.password.setText("wrong1"); err(b.btnLogin, "Неверный логин или пароль")
        // Registering with no email is refused.
        b.email.setText(""); err(b.btnReg, "Для регистрации нужна почта — туда придёт пароль")
        // In reset mode, passwords that do not match are refused.
        b.btnForgot.performClick(); b.email.setText(p.email); b.password2.setText("other1"); err(b.btnLogin, "Пароли не совпадают")
    }

    @Test fun serverFoundTypedKeptAndDeadNamed() {
        val base = Env.server.base
        val dead = Env.dead(); val other = Env.other.base
        // The app starts on an address nothing listens on, with the live server as its only
        // alternative.
        App.server = dead; App.extra = listOf(base)
        val (_, b) = open()
        // The screen probes the servers and switches App.server to the first one that answers.
        Env.until { b.serverStatus.text == "Сервер: $base" }
        assertEquals(base, App.server)
        fun use(raw: String, status: String) { b.serverField.setText(raw); b.btnUseServer.performClick(); Env.until(10000) { b.serverStatus.text == status } }
        use(" $other/api ", "Сервер: $other")
        assertEquals(other, App.server)
        use(base.removePrefix("http://"), "Сервер: $base")
        assertEquals(base, App.server); assertEquals(listOf(base, other), App.extra)
        // A dead address is reported by name, the previous server stays selected and the server
        // box stays visible.
        use(dead, "Не отвечает: $dead")
        assertEquals(base, App.server); assertEquals(View.VISIBLE, b.serverBox.visibility)
    }

    @Test fun fingerCreatesAccountThenLogsIn() {
        Env.boot(); Env.finger()
        val (a, b) = open()
        pass()
        // On first use with no name entered, the fingerprint asks for a name before it creates an
        // account.
        Env.until { b.error.text == "Первый раз напиши имя и снова приложи палец" }
        b.name.setText("Фея"); b.btnBio.performClick(); pass()
        entered(a)
        // The id is kept so the later fingerprint sign-in can be checked to reach the same
        // account.
        val id = App.myId
        assertEquals("Фея", Env.me(App.token).getString("name"))
        App.clearAuth()
        val (a2, _) = open()
        // After signing out, the fingerprint alone reaches that account again.
        pass(); entered(a2)
        assertEquals(id, App.myId)
    }

    @Test fun faceLoginSendsPhoto() {
        Env.boot(); Env.finger()
        shadowOf(Env.app).grantPermissions(Manifest.permission.CAMERA)
        val (a, b) = open()
        // Ending the automatic prompt with an error leaves the screen waiting, so the face button
        // can be used.
        Env.idle(1000); ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Отмена"); Env.idle(1000)
        b.name.setText("Лика"); b.btnFace.performClick(); pass()
        // After the prompt, the screen asks the camera for a picture.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        // The camera result carries a bitmap in its data extra, which the app uploads as the new
        // account's avatar.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        entered(a)
        val ava = Env.me(App.token).getInt("avatar_id")
        assertTrue(ava > 0); assertEquals(ava, App.myAva)
    }
}
