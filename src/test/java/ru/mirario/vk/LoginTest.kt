package ru.mirario.vk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.os.Looper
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.mirario.vk.databinding.ActivityLoginBinding
import stubs.AuraServer
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object { val other by lazy { AuraServer().start() } }

    private fun open(): Pair<LoginActivity, ActivityLoginBinding> {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return a to ActivityLoginBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }
    private fun entered(a: Activity) = Env.until { shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    private fun me() = Env.call("GET", "/api/me", App.token).getJSONObject("user")
    private fun jpeg() = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray())
    private fun finger() = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun pass() { idle(); ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle() }

    // the secrets' store (App.token) and LinkWatch outlive a test
    @Before @After fun signedOut() = Env.end()

    @Test fun logsInByEmailAndByNameSavingIdAndAvatar() {
        Env.boot()
        val p = Env.peer("Лада${System.nanoTime()}")
        val ava = Env.call("POST", "/api/me/avatar", p.token, JSONObject().put("data", jpeg())).getInt("id")
        for (byEmail in listOf(true, false)) {
            App.clearAuth()
            val (a, b) = open()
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
        Env.until { b.subtitle.text.startsWith("Пароль: ") }
        val pass = b.password.text.toString()
        assertTrue(pass.length >= 4 && b.subtitle.text.contains(pass))
        b.btnLogin.performClick(); entered(a)
        assertEquals(email, me().getString("login"))
    }

    @Test fun resetSetsNewPassword() {
        Env.boot(); val p = Env.peer()
        val (a, b) = open()
        b.btnForgot.performClick()
        b.email.setText(p.email); b.password.setText("nova4242"); b.password2.setText("nova4242"); b.btnLogin.performClick()
        entered(a)
        assertEquals(p.id, App.myId)
        val r = Env.call("POST", "/api/login", body = JSONObject().put("email", p.email).put("password", "nova4242"))
        assertEquals(p.id, r.getJSONObject("user").getInt("id"))
    }

    @Test fun emptyOrWrongFieldsShowTheirError() {
        Env.boot(); val p = Env.peer()
        val (_, b) = open()
        fun err(click: View, text: String) { click.performClick(); Env.until { b.error.visibility == View.VISIBLE && b.error.text == text } }
        err(b.btnLogin, "Напиши почту или имя")
        b.email.setText(p.email); err(b.btnLogin, "Введи пароль")
        b.password.setText("wrong1"); err(b.btnLogin, "Неверный логин или пароль")
        b.email.setText(""); err(b.btnReg, "Для регистрации нужна почта — туда придёт пароль")
        b.btnForgot.performClick(); b.email.setText(p.email); b.password2.setText("other1"); err(b.btnLogin, "Пароли не совпадают")
    }

    @Test fun serverFoundTypedKeptAndDeadNamed() {
        val base = Env.server.base
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        App.server = dead; App.extra = listOf(base)
        val (_, b) = open()
        Env.until { b.serverStatus.text == "Сервер: $base" }
        assertEquals(base, App.server)
        fun use(raw: String, status: String) { b.serverField.setText(raw); b.btnUseServer.performClick(); Env.until(10000) { b.serverStatus.text == status } }
        use(" ${other.base}/api ", "Сервер: ${other.base}")
        assertEquals(other.base, App.server)
        use(base.removePrefix("http://"), "Сервер: $base")
        assertEquals(base, App.server); assertEquals(listOf(base, other.base), App.extra)
        use(dead, "Не отвечает: $dead")
        assertEquals(base, App.server); assertEquals(View.VISIBLE, b.serverBox.visibility)
    }

    @Test fun fingerCreatesAccountThenLogsIn() {
        Env.boot(); finger()
        val (a, b) = open()
        pass()
        Env.until { b.error.text == "Первый раз напиши имя и снова приложи палец" }
        b.name.setText("Фея"); b.btnBio.performClick(); pass()
        entered(a)
        val id = App.myId
        assertEquals("Фея", me().getString("name"))
        App.clearAuth()
        val (a2, _) = open()
        pass(); entered(a2)
        assertEquals(id, App.myId)
    }

    @Test fun faceLoginSendsPhoto() {
        Env.boot(); finger()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val (a, b) = open()
        idle(); ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Отмена"); idle()
        b.name.setText("Лика"); b.btnFace.performClick(); pass()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        entered(a)
        val ava = me().getInt("avatar_id")
        assertTrue(ava > 0); assertEquals(ava, App.myAva)
    }
}
