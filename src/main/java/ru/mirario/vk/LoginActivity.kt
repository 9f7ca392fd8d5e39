/*
 * Login screen that gets the user into the app in one of four ways: password login, email
 * registration, password reset, or a biometric prompt that can also send a camera photo. Every
 * network call goes through Api.post on a plain background thread, and its errors come back to the
 * UI thread through showErr. Every successful response goes to enter, which stores the token and
 * user in App, reports the device, starts LinkWatch and switches to MainActivity. Server discovery
 * starts on every launch, independent of login. The resetMode flag changes what the main button
 * does, and lastVia records which method enter reports.
 */
package ru.mirario.vk

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.mirario.vk.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {

    /**
     * Only assigned when no saved token exists; every handler below reads it, so none may run on
     * the early-return path.
     */
    private lateinit var b: ActivityLoginBinding
    /**
     * Flipped only by toggleReset; while true the main button calls reset instead of go.
     */
    private var resetMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        // A saved token skips this screen; the return also skips inflation, so nothing below
        // touches the unassigned binding.
        if (App.token.isNotBlank()) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        AuraTheme.paper(b.root)

        b.btnLogin.setOnClickListener { if (resetMode) reset() else go(reg = false) }
        b.btnReg.setOnClickListener { go(reg = true) }
        b.btnForgot.setOnClickListener { toggleReset() }

        // адрес сервера: показываем сохранённый и сразу проверяем
        b.serverField.setText(App.server)
        b.btnServer.setOnClickListener { toggleServer(true) }
        b.btnAuto.setOnClickListener { findServer() }   // найти сам
        b.btnUseServer.setOnClickListener { saveServer() }
        // The check runs immediately, and if it fails showHost opens the address box by itself.
        findServer()   // проверяем сразу, при запуске

        paintBio()
        b.btnBio.setOnClickListener { useBio("finger") }
        b.btnFace.setOnClickListener { useBio("face") }
        // The fingerprint prompt can appear while findServer's thread is still running.
        if (Bio.can(this)) useBio("finger")   // есть биометрия — сразу просим отпечаток
    }

    override fun onResume() { super.onResume(); AuraTheme.sync(this) }

    // ===== Сервер =====
    private fun toggleServer(open: Boolean) {
        b.serverBox.visibility = if (open) View.VISIBLE else View.GONE
        b.btnServer.text = if (open) "Скрыть адрес" else "Другой сервер"
    }
    private fun showHost(ok: Boolean, text: String) {
        b.serverStatus.text = text
        b.serverStatus.setTextColor(ContextCompat.getColor(this, if (ok) android.R.color.holo_green_dark else android.R.color.holo_red_dark))
        if (!ok) toggleServer(true)   // не нашли — сам открываем поле для адреса
    }
    // найти сервер само — вызывается при запуске и кнопкой
    private fun findServer() {
        b.serverStatus.text = "Ищу сервер…"
        thread {
            // Runs off the main thread, so all view updates are posted back; the found address is
            // written into the field and the box collapses.
            try { val base = Api.ensureServer(); runOnUiThread { b.serverField.setText(base); showHost(true, "Сервер: $base"); toggleServer(false) } }
            catch (e: Exception) { runOnUiThread { showHost(false, e.message ?: "Нет связи — впиши адрес") } }
        }
    }
    private fun saveServer() {
        val raw = b.serverField.text.toString()
        b.serverStatus.text = "Проверяю…"
        thread {
            // Unlike findServer, success here leaves the address box open and does not rewrite the
            // field.
            try { val base = Api.useManual(raw); runOnUiThread { showHost(true, "Сервер: $base") } }
            catch (e: Exception) { runOnUiThread { showHost(false, e.message ?: "Не подключилось") } }
        }
    }

    // ===== Биометрия =====
    private fun paintBio() {
        val avail = Bio.can(this)
        // Without biometrics both buttons hide and the subtitle keeps its default text.
        if (!avail) { b.btnBio.visibility = View.GONE; b.btnFace.visibility = View.GONE; return }
        b.btnBio.visibility = View.VISIBLE
        b.btnFace.visibility = View.VISIBLE
        b.btnBioText.text = "Войти по отпечатку"
        b.subtitle.text = "Полная версия. Отпечаток откроет аккаунт на этом телефоне"
    }
    // вход биометрией; via = "finger" (отпечаток) или "face" (лицо)
    private fun useBio(via: String = "finger") {
        if (!Bio.can(this)) { showErr("На телефоне нет лица или отпечатка"); return }
        // Stored before the prompt so that enter later reports it to /api/device.
        lastVia = via
        val title = if (via == "face") "Лицо для входа" else "Вход в Ауру"
        Bio.ask(this, title, {
            if (via == "face") {
                // лицо = снимок с камеры
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    // The request code 82 is matched in onRequestPermissionsResult, which launches
                    // the camera once permission is granted; a denial does nothing.
                    requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 82)
                else takeFace.launch(null)
            } else {
                // The fingerprint path sends no photo; enterBio blocks on the network, hence the
                // thread.
                thread { enterBio("finger", null) }
            }
        }, { showErr(it) })
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, because only the camera permission was
        // requested.
        if (requestCode == 82 && grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) takeFace.launch(null)
    }
    /**
     * Registered as a field initializer so the launcher exists before the activity starts; a null
     * bitmap means no photo was taken.
     */
    private val takeFace = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp == null) { showErr("Сними фото — так видно, чей это аккаунт"); return@registerForActivityResult }
        thread { enterBio("face", bmp) }
    }
    private fun jpegB64(bmp: android.graphics.Bitmap): String {
        // Shrinks so the longer side is at most 900 px, e.g. 1800x1200 gives scale 0.5, so
        // 900x600; smaller images keep their size.
        val maxDim = 900f; val scale = maxDim / maxOf(bmp.width, bmp.height).toFloat()
        val small = if (scale >= 1f) bmp else android.graphics.Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        val out = java.io.ByteArrayOutputStream()
        small.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)
        // NO_WRAP keeps the encoded JPEG on one line so it fits the JSON "photo" field as a single
        // string.
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }
    private fun enterBio(via: String, face: android.graphics.Bitmap?) {
        val name = b.name.text.toString().trim()
        val email = b.email.text.toString().trim()
        val body = JSONObject().put("device_id", App.deviceId()).put("via", via).put("name", name)
        // The email is included only when it contains "@"; otherwise the server gets the name and
        // device id alone.
        if (email.contains("@")) body.put("email", email)
        if (face != null) body.put("photo", jpegB64(face))
        try {
            enter(Api.post("/api/login/bio", body))
        } catch (e: Exception) {
            // аккаунта ещё нет — создаём (нужно имя)
            if ((e.message ?: "").contains("ещё нет аккаунта")) {
                // Registration reuses the same body, including the photo, but needs a name of at
                // least two characters.
                if (name.length < 2) { runOnUiThread { showErr("Первый раз напиши имя и снова приложи палец") }; return }
                try { enter(Api.post("/api/register/bio", body)) }
                catch (e2: Exception) { runOnUiThread { showErr(e2.message ?: "Не создалось") } }
            } else runOnUiThread { showErr(e.message ?: "Не вошло") }
        }
    }

    // ===== Сброс забытого пароля =====
    private fun toggleReset() {
        resetMode = !resetMode
        // The second password field is shown and used only in reset mode.
        b.password2.visibility = if (resetMode) View.VISIBLE else View.GONE
        b.btnReg.visibility = if (resetMode) View.GONE else View.VISIBLE
        b.btnLogin.text = if (resetMode) "Сбросить пароль" else "Войти"
        b.btnForgot.text = if (resetMode) "Назад ко входу" else "Забыл пароль"
        b.subtitle.text = if (resetMode) "Почта, имя и новый пароль" else "Почта и пароль с письма"
        b.password.hint = if (resetMode) "Новый пароль" else "Пароль с почты"
    }
    private fun reset() {
        val email = b.email.text.toString().trim()
        val name = b.name.text.toString().trim()
        val pass = b.password.text.toString()
        val pass2 = b.password2.text.toString()
        // For example, "abcd" twice passes, while "abc" or mismatched entries stop before any
        // request.
        if (!email.contains("@")) { showErr("Напиши почту"); return }
        if (pass.length < 4) { showErr("Пароль от 4 символов"); return }
        if (pass != pass2) { showErr("Пароли не совпадают"); return }
        b.error.visibility = View.GONE
        thread {
            // A successful reset response is passed to enter, so the user is logged in right away.
            try { enter(Api.post("/api/reset", JSONObject().put("email", email).put("name", name).put("password", pass))) }
            catch (e: Exception) { runOnUiThread { showErr(e.message ?: "Не удалось сбросить") } }
        }
    }

    /**
     * Password logins never change this, so they report whatever it holds, "finger" by default.
     */
    private var lastVia = "finger"   // чем вошли

    private fun go(reg: Boolean) {
        val email = b.email.text.toString().trim()
        val name = b.name.text.toString().trim()
        val pass = b.password.text.toString()
        // логин — почта, если она введена, иначе имя
        val uname = if (email.isNotBlank()) email else name

        if (reg) {
            // Регистрация: почта + имя. Пароль придёт на почту — его не вводим.
            if (!email.contains("@")) { showErr("Для регистрации нужна почта — туда придёт пароль"); return }
            if (name.length < 2) { showErr("Напиши имя"); return }
            b.error.visibility = View.GONE
            thread {
                try {
                    // The email is sent as both email and login; no password is entered, because
                    // the server issues one.
                    val out = Api.post("/api/register", JSONObject().put("email", email).put("login", email).put("name", name))
                    runOnUiThread {
                        // optString yields "" when the key is absent, which is read as "the
                        // password was emailed".
                        val code = out.optString("password")
                        // сервер вернул пароль — показываем, иначе он ушёл на почту
                        if (code.isNotBlank()) {
                            b.password.setText(code)
                            b.subtitle.text = "Пароль: $code — нажми Войти"
                            Toast.makeText(this, "Пароль: $code. Проверь почту, если нет — войди этим", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this, "Пароль отправили на почту. Введи его и нажми Войти", Toast.LENGTH_LONG).show()
                            b.subtitle.text = "Пароль с почты — войди им"
                        }
                        b.password.requestFocus()   // встаём в поле пароля, пользователь вводит с письма
                    }
                }
                catch (e: Exception) { runOnUiThread { showErr(e.message ?: "Не зарегистрировалось") } }
            }
            // Keeps registration from falling through into the login checks below.
            return
        }

        if (uname.length < 2) { showErr("Напиши почту или имя"); return }
        if (pass.length < 4) { showErr("Введи пароль"); return }
        b.error.visibility = View.GONE
        thread {
            try {
                // The same uname fills both email and login, so the server can match either one.
                val out = Api.post("/api/login", JSONObject()
                    .put("email", uname).put("login", uname).put("password", pass).put("name", name).put("device_id", App.deviceId()))
                enter(out)
            } catch (e: Exception) {
                runOnUiThread { showErr(e.message ?: "Ошибка") }
            }
        }
    }

    /**
     * Every shown caller invokes this from a background thread, so App is written there and only
     * the UI work below is posted.
     */
    private fun enter(out: JSONObject) {
        val u = out.optJSONObject("user")
        // optString stores "" if the response has no token.
        App.token = out.optString("token")
        App.applyUser(u)
        // есть биометрия: связываем аккаунт с этим телефоном
        if (Bio.can(this) ) { App.bioOn = true; App.bioToken = App.token }
        // сообщаем серверу о входе с этого устройства
        thread { try { Api.post("/api/device", JSONObject().put("device_id", App.deviceId()).put("via", lastVia)) } catch (e: Exception) { } }
        runOnUiThread {
            LinkWatch.start(this)
            // finish removes the login screen from the back stack.
            startActivity(Intent(this, MainActivity::class.java)); finish()
        }
    }

    /**
     * Touches views, so background callers always wrap it in runOnUiThread.
     */
    private fun showErr(m: String) { b.error.visibility = View.VISIBLE; b.error.text = m; Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
}
