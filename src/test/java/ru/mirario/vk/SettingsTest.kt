package ru.mirario.vk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun end() = Env.end()
    private lateinit var a: MainActivity

    private fun open() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nav(R.id.nav_more)
    }
    private fun nav(id: Int) { a.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = id }
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun click(id: Int) = v<View>(id).performClick()
    private fun txt(id: Int) = v<TextView>(id).text.toString()
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun toast(s: String) = Env.until { ShadowToast.getTextOfLatestToast() == s }
    private fun me(t: String) = Env.call("GET", "/api/me", t).getJSONObject("user")
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun edit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    @Test fun avatarUploaded() {
        val me = Env.signIn(); open()
        click(R.id.btnAva)
        // a resource uri: Robolectric's ImageView can't preview a file/content uri
        val s = shadowOf(a)
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("android.resource://ru.mirario.vk/${R.mipmap.ic_launcher}")))
        toast("Аватарка стоит, её видят все")
        assertTrue(App.myAva > 0)
        assertEquals(App.myAva, me(me.token).getInt("avatar_id"))
    }

    @Test fun privacyNickAndStatusSaved() {
        val me = Env.signIn(); Env.call("POST", "/api/me", me.token, JSONObject().put("status", "Был"))
        open()
        Env.until { txt(R.id.status) == "Был" }
        click(R.id.btnPrivacy)
        assertEquals("Профиль: скрытый", txt(R.id.btnPrivacy))
        Env.until { !me(me.token).getBoolean("profile_open") }
        type(R.id.statusEdit, "На связи"); type(R.id.nickEdit, " @mira${me.id}")
        click(R.id.btnSave)
        Env.until { txt(R.id.login) == "@mira${me.id}" }
        val u = me(me.token)
        assertEquals(listOf("На связи", "mira${me.id}", false), listOf(u.getString("status"), u.getString("nick"), u.getBoolean("profile_open")))
    }

    @Test fun codeLockShieldAndTheme() {
        Env.signIn(); open()
        click(R.id.btnLock)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LockActivity::class.java.name to true, i.component!!.className to i.getBooleanExtra("setup", false))
        App.pinHash = Guard.hashPin("1234"); App.lockOn = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals("Код доступа: включён", txt(R.id.btnLock))
        click(R.id.btnLock)
        assertEquals(listOf(false, "", "Код доступа: выключен"), listOf(App.lockOn, App.pinHash, txt(R.id.btnLock)))

        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        click(R.id.btnShield)
        assertEquals(listOf(false, 0, "Скрыть экран: нет"),
            listOf(App.shieldOn, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE, txt(R.id.btnShield)))

        click(R.id.themeDark)
        assertEquals("dark", App.look)
    }

    @Test fun passwordChanged() {
        val me = Env.signIn(); open()
        type(R.id.oldPass, me.password); type(R.id.newPass, "short7!")
        click(R.id.btnPass)
        assertEquals("Пароль от 8 символов", ShadowToast.getTextOfLatestToast())
        type(R.id.oldPass, "wrong-old"); type(R.id.newPass, "новый-пароль")
        click(R.id.btnPass)
        toast("Старый пароль не подходит")
        type(R.id.oldPass, me.password)
        click(R.id.btnPass)
        toast("Пароль обновлён")
        val r = Env.call("POST", "/api/login", body = JSONObject().put("email", me.email).put("password", "новый-пароль"))
        assertEquals(me.id, r.getJSONObject("user").getInt("id"))
    }

    @Test fun fingerToggled() {
        Env.signIn()
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).run {
            setCanAuthenticate(true) }
        open()
        assertEquals(View.VISIBLE, v<View>(R.id.btnBio).visibility)
        click(R.id.btnBio)
        Env.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Env.until { App.bioOn }
        assertEquals(listOf(App.token, "Отпечаток: включён"), listOf(App.bioToken, txt(R.id.btnBio)))
        click(R.id.btnBio)
        assertEquals(listOf(false, "", "Отпечаток: выключен"), listOf(App.bioOn, App.bioToken, txt(R.id.btnBio)))
    }

    @Test fun logoutBackToLogin() {
        Env.signIn(); open()
        click(R.id.btnOut)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, i.component!!.className)
        assertEquals("", App.token)
        assertTrue(a.isFinishing)
    }

    @Test fun menuRowsOpenTheirPages() {
        Env.signIn(); open()
        val rows = listOf(R.id.mFriends to "Друзья>Друзья", R.id.mGroups to "Сообщества>Группы", R.id.mSearch to "Поиск>SearchActivity",
            R.id.mDraw to "Рисунок>DrawActivity", R.id.mFeed to "Лента>Главная", R.id.mSaved to "Закладки>Избранное",
            R.id.mChat to "Сообщения>Мессенджер", R.id.mNote to "Уведомления>Уведомления",
            R.id.mProfile to "Настройки>Настройки", R.id.mAbout to "О Ауре>Аура")
        for ((id, want) in rows) {
            nav(R.id.nav_more); click(R.id.btnServices)
            assertEquals("Ещё", txt(R.id.title))
            val row = v<View>(id)
            val label = row.findViewById<TextView>(R.id.rowName).text
            ShadowDialog.getLatestDialog()?.dismiss()
            row.performClick()
            val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
            val got = d?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
                ?: shadowOf(a).nextStartedActivity?.component?.className?.substringAfterLast('.') ?: txt(R.id.title)
            assertEquals(want, "$label>$got")
        }
    }

    @Test fun savedNotesListedAndAdded() {
        val me = Env.signIn(); Env.call("POST", "/api/saved", me.token, JSONObject().put("text", "Хлеб"))
        open(); click(R.id.btnServices); click(R.id.mSaved)
        var input = edit(dialog().window!!.decorView)!!
        val shown = { (input.parent as ViewGroup).getChildAt(0) as TextView }
        Env.until { shown().text.toString() == "• Хлеб\n" }
        input.setText("Позвонить маме")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Сохранено")
        click(R.id.mSaved)
        input = edit(dialog().window!!.decorView)!!
        Env.until { shown().text.toString() == "• Позвонить маме\n• Хлеб\n" }
    }

    @Test fun themeKeysMigrateAndAutoFollowsNightMode() {
        assertEquals(listOf("dark", "aura", "white", "white", "night", "style", "auto", "dark"),
            listOf("strict", "now", "bogus", "", "night", "style", "auto", "dark").map(AuraTheme::migrate))
        val ctx = RuntimeEnvironment.getApplication()
        App.look = "strict"; assertEquals("dark", AuraTheme.resolved(ctx))
        App.look = "auto"; assertEquals("white", AuraTheme.resolved(ctx))
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals("dark", AuraTheme.resolved(RuntimeEnvironment.getApplication()))
    }
}
