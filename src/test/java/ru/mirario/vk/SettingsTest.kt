/*
 * Robolectric tests for the settings page of MainActivity and the App-wide flags behind it:
 * avatar, privacy, nickname and status, code lock, screen shield, theme, password, fingerprint,
 * logout, the services menu, saved notes and theme keys. Every UI test signs in first and then
 * calls open(), which creates the main activity into a and selects the settings tab. Changes are
 * checked on the labels, on App fields, and on the server through Env.me and Env.call.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun end() = Env.end()
    /**
     * Set by open(); each test that uses it calls open() after Env.signIn().
     */
    private lateinit var a: MainActivity

    private fun open() {
        a = Env.main()
        nav(R.id.nav_more)
    }
    /**
     * Switches the page by setting the tab bar's selected item, as a tap would.
     */
    private fun nav(id: Int) { Env.nav(a).selectedItemId = id }
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * Sets the text without idling; the next click reads it as it is.
     */
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)

    @Test fun avatarUploaded() {
        val me = Env.signIn(); open()
        a.click(R.id.btnAva)
        Env.pick(a)
        Env.toast("Аватарка стоит, её видят все")
        // The avatar id is kept in App and must match what the server reports for the user.
        assertTrue(App.myAva > 0)
        assertEquals(App.myAva, Env.me(me.token).getInt("avatar_id"))
    }

    @Test fun privacyNickAndStatusSaved() {
        // The status is set on the server before the page opens, so the page has to load it.
        val me = Env.signIn(); Env.call("POST", "/api/me", me.token, JSONObject().put("status", "Был"))
        open()
        Env.until { a.text(R.id.status) == "Был" }
        a.click(R.id.btnPrivacy)
        // The label flips at once, while the server change is waited for on the next line.
        assertEquals("Профиль: скрытый", a.text(R.id.btnPrivacy))
        Env.until { !Env.me(me.token).getBoolean("profile_open") }
        // The nickname is typed with a leading space and an @ sign.
        type(R.id.statusEdit, "На связи"); type(R.id.nickEdit, " @mira${me.id}")
        a.click(R.id.btnSave)
        Env.until { a.text(R.id.login) == "@mira${me.id}" }
        val u = Env.me(me.token)
        // The server stores the nick without the space or the @, and saving leaves the hidden
        // profile setting in place.
        assertEquals(listOf("На связи", "mira${me.id}", false), listOf(u.getString("status"), u.getString("nick"), u.getBoolean("profile_open")))
    }

    @Test fun codeLockShieldAndTheme() {
        Env.signIn(); open()
        a.click(R.id.btnLock)
        // Turning the lock on starts LockActivity for a result, in setup mode.
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(LockActivity::class.java.name to true, i.component!!.className to i.getBooleanExtra("setup", false))
        // Stands in for LockActivity having stored a PIN hash and switched the lock on before it
        // answers RESULT_OK.
        App.pinHash = Guard.hashPin("1234"); App.lockOn = true
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent())
        assertEquals("Код доступа: включён", a.text(R.id.btnLock))
        a.click(R.id.btnLock)
        // A second click turns the lock off at once, with no prompt, and clears the stored hash to
        // empty.
        assertEquals(listOf(false, "", "Код доступа: выключен"), listOf(App.lockOn, App.pinHash, a.text(R.id.btnLock)))

        // The shield starts on, so the window already carries FLAG_SECURE.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        a.click(R.id.btnShield)
        // Turning the shield off removes the flag from the window immediately and updates the
        // label.
        assertEquals(listOf(false, 0, "Скрыть экран: нет"),
            listOf(App.shieldOn, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE, a.text(R.id.btnShield)))

        a.click(R.id.themeDark)
        assertEquals("dark", App.look)
    }

    @Test fun passwordChanged() {
        val me = Env.signIn(); open()
        // A seven-character new password is refused on the spot, so the latest toast can be read
        // without waiting.
        type(R.id.oldPass, me.password); type(R.id.newPass, "short7!")
        a.click(R.id.btnPass)
        assertEquals("Пароль от 8 символов", ShadowToast.getTextOfLatestToast())
        // A wrong old password is refused with a different message, after a round trip.
        type(R.id.oldPass, "wrong-old"); type(R.id.newPass, "новый-пароль")
        a.click(R.id.btnPass)
        Env.toast("Старый пароль не подходит")
        // The new password field still holds the valid value from the previous attempt.
        type(R.id.oldPass, me.password)
        a.click(R.id.btnPass)
        Env.toast("Пароль обновлён")
        // Logging in with the new password returns the same user, which proves the server took it.
        val r = Env.call("POST", "/api/login", body = JSONObject().put("email", me.email).put("password", "новый-пароль"))
        assertEquals(me.id, r.getJSONObject("user").getInt("id"))
    }

    @Test fun fingerToggled() {
        Env.signIn()
        // Set up before the page opens, so the fingerprint button is shown.
        Env.finger()
        open()
        assertEquals(View.VISIBLE, v<View>(R.id.btnBio).visibility)
        a.click(R.id.btnBio)
        Env.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Env.until { App.bioOn }
        // Enabling stores the current session token as the fingerprint token.
        assertEquals(listOf(App.token, "Отпечаток: включён"), listOf(App.bioToken, a.text(R.id.btnBio)))
        a.click(R.id.btnBio)
        // Disabling happens at once, with no prompt, and clears that token.
        assertEquals(listOf(false, "", "Отпечаток: выключен"), listOf(App.bioOn, App.bioToken, a.text(R.id.btnBio)))
    }

    @Test fun logoutBackToLogin() {
        Env.signIn(); open()
        a.click(R.id.btnOut)
        // Logout asks for confirmation; the positive button is pressed and the main looper
        // drained.
        Env.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, i.component!!.className)
        assertEquals("", App.token)
        // The token is cleared, the login screen started and the main activity finished.
        assertTrue(a.isFinishing)
    }

    @Test fun menuRowsOpenTheirPages() {
        Env.signIn(); open()
        // Each menu row paired with its expected label and where it leads: a dialog title, the
        // simple name of a started activity, or the main page title.
        val rows = listOf(R.id.mFriends to "Друзья>Друзья", R.id.mGroups to "Сообщества>Группы", R.id.mSearch to "Поиск>SearchActivity",
            R.id.mDraw to "Рисунок>DrawActivity", R.id.mFeed to "Лента>Главная", R.id.mSaved to "Закладки>Избранное",
            R.id.mChat to "Сообщения>Мессенджер", R.id.mNote to "Уведомления>Уведомления",
            R.id.mProfile to "Настройки>Настройки", R.id.mAbout to "О Ауре>Аура")
        for ((id, want) in rows) {
            // The menu is reopened every time, since the previous row may have switched the page.
            nav(R.id.nav_more); a.click(R.id.btnServices)
            assertEquals("Ещё", a.text(R.id.title))
            val row = v<View>(id)
            val label = row.findViewById<TextView>(R.id.rowName).text
            // Any dialog left from the previous row is dismissed, so only a dialog opened by this
            // row is showing.
            ShadowDialog.getLatestDialog()?.dismiss()
            row.performClick()
            // A showing dialog's title wins, then a started activity's simple class name, then the
            // main title.
            val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
            val got = d?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
                ?: shadowOf(a).nextStartedActivity?.component?.className?.substringAfterLast('.') ?: a.text(R.id.title)
            assertEquals(want, "$label>$got")
        }
    }

    @Test fun savedNotesListedAndAdded() {
        val me = Env.signIn(); Env.call("POST", "/api/saved", me.token, JSONObject().put("text", "Хлеб"))
        open(); a.click(R.id.btnServices); a.click(R.id.mSaved)
        // The note dialog's text field; the TextView before it in the same parent lists the saved
        // notes.
        var input = Env.edit(Env.dialog().window!!.decorView)!!
        val shown = { (input.parent as ViewGroup).getChildAt(0) as TextView }
        // Notes are listed one per line, each line starting with a bullet.
        Env.until { shown().text.toString() == "• Хлеб\n" }
        input.setText("Позвонить маме")
        Env.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Env.toast("Сохранено")
        a.click(R.id.mSaved)
        input = Env.edit(Env.dialog().window!!.decorView)!!
        // On reopening, the new note is listed above the older one.
        Env.until { shown().text.toString() == "• Позвонить маме\n• Хлеб\n" }
    }

    @Test fun themeKeysMigrateAndAutoFollowsNightMode() {
        assertEquals(listOf("dark", "aura", "white", "white", "night", "style", "auto", "dark"),
            listOf("strict", "now", "bogus", "", "night", "style", "auto", "dark").map(AuraTheme::migrate))
        val ctx = Env.app
        // resolved() migrates the stored key first, so "strict" comes out as "dark".
        App.look = "strict"; assertEquals("dark", AuraTheme.resolved(ctx))
        App.look = "auto"; assertEquals("white", AuraTheme.resolved(ctx))
        // "auto" follows the system night mode, white by day and dark once the night qualifier is
        // added.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals("dark", AuraTheme.resolved(Env.app))
    }
}
