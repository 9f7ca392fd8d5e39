/*
 * App keeps process-wide state and persisted settings in companion properties backed by the
 * private "aura" SharedPreferences file, while the token, biometric token and PIN hash go through
 * the vault. onCreate must run before any property is touched, because every getter and setter
 * reads ctx. On startup it creates the message notification channel, writes the default theme
 * once, starts LinkWatch if a session token exists, and registers callbacks that shield each
 * screen and record when the app went to the background. clearAuth ends a session, first calling
 * keepBio so that biometric login survives.
 */
package ru.mirario.vk

import android.app.Application
import android.app.NotificationChannel
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class App : Application() {
    companion object {
        // Адреса сервера по умолчанию: первый — основной, второй — запасной по IP.
        val SERVERS = listOf(
            "https://aura.example",
            "https://203.0.113.10"
        )

        const val APP_NAME = ""
        const val DEVELOPERS = "Анна, Борис, Вера и Глеб"

        @Volatile var unlocked = false
        @Volatile var ringCallId = 0
        @Volatile var liveCallId = 0
        var shownCallId = 0

        // Когда последний экран ушёл в фон
        @Volatile var lastPause = 0L

        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException, and
         * the private setter means only App can assign it.
         */
        lateinit var ctx: Context; private set
        private fun pref() = ctx.getSharedPreferences("aura", MODE_PRIVATE)

        // «Сейф»: настройки, зашифрованные ключом из Android Keystore. Секреты
        // (сессия, хеш пинкода, токен биометрии) хранятся здесь.
        private val vault: SharedPreferences by lazy {
            // The vault is built on first access and then reused; if the key or the encrypted file
            // cannot be created, the vault is the plain pref() file itself.
            try {
                val mk = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    "aura_vault", mk, ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) { pref() } // запасной путь, если Keystore недоступен
        }

        // Разовый переезд секрета из обычных настроек в сейф
        private fun pullSecret(key: String): String {
            // A non-blank value already in the vault wins, and a null from getString is treated as
            // absent.
            val sec = vault.getString(key, "")
            if (!sec.isNullOrBlank()) return sec
            val old = pref().getString(key, "") ?: ""
            // A legacy plain value is copied into the vault and removed from the plain file, so
            // the move happens only once; with nothing stored anywhere the result is an empty
            // string.
            if (old.isNotBlank()) {
                vault.edit().putString(key, old).apply()
                pref().edit().remove(key).apply()
            }
            return old
        }

        var server: String
            get() = pref().getString("server", "").orEmpty().ifBlank { SERVERS.first() }
            set(v) { pref().edit().putString("server", v.trim().trimEnd('/')).apply() }

        // Дополнительные адреса серверов: не больше 8, без повторов.
        var extra: List<String>
            get() = pref().getString("hosts", "").orEmpty().split('\n', ' ', ',')
                .map { it.trim() }.filter { it.isNotBlank() }
            set(v) { pref().edit().putString("hosts", v.filter { it.isNotBlank() }.distinct().take(8).joinToString("\n")).apply() }

        // Запомнить и сразу сделать текущим.
        fun rememberHost(raw: String): String {
            val h = Host.clean(raw)
            // Putting the host first means distinct() keeps this copy, so a known host moves to
            // the front; with eight hosts already saved, the last one is dropped by take(8).
            extra = listOf(h) + extra
            server = h
            return h
        }

        /**
         * Reads go through pullSecret and writes go only to the vault.
         */
        var token: String
            get() = pullSecret("token")
            set(v) { vault.edit().putString("token", v).apply() }
        var myId: Int
            get() = pref().getInt("myId", 0)
            set(v) { pref().edit().putInt("myId", v).apply() }
        var myName: String
            get() = pref().getString("myName", "").orEmpty()
            set(v) { pref().edit().putString("myName", v).apply() }
        var myLogin: String
            get() = pref().getString("myLogin", "").orEmpty()
            set(v) { pref().edit().putString("myLogin", v).apply() }
        var myNick: String
            get() = pref().getString("myNick", "").orEmpty()
            set(v) { pref().edit().putString("myNick", v).apply() }
        var profileOpen: Boolean
            get() = pref().getBoolean("profileOpen", true)
            set(v) { pref().edit().putBoolean("profileOpen", v).apply() }
        var myAva: Int
            get() = pref().getInt("myAva", 0)
            set(v) { pref().edit().putInt("myAva", v).apply() }
        // Подхватываем профиль с сервера; пустые поля не затирают сохранённые.
        fun applyUser(u: org.json.JSONObject?) {
            u ?: return
            // If the JSON has no "id", optInt falls back to the current myId.
            myId = u.optInt("id", myId)
            myName = u.optString("name").ifBlank { myName }
            // The nick falls back to the server login and then to the saved nick, so
            // {"login":"ann"} with no "nick" sets myNick to "ann".
            myNick = u.optString("nick").ifBlank { u.optString("login").ifBlank { myNick } }
            myLogin = u.optString("login").ifBlank { myLogin }
            // The flag changes only when the key is present, because optBoolean would otherwise
            // return false.
            if (u.has("profile_open")) profileOpen = u.optBoolean("profile_open")
            // An avatar id of zero or below, or a missing one, leaves the saved avatar as it is.
            u.optInt("avatar_id").takeIf { it > 0 }?.let { myAva = it }
        }
        var look: String
            get() = pref().getString("look", AuraTheme.STYLE) ?: AuraTheme.STYLE
            set(v) { pref().edit().putString("look", v).apply() }
        var lookTab: Int
            get() = pref().getInt("lookTab", 0)
            set(v) { pref().edit().putInt("lookTab", v).apply() }
        var lastNotifyId: Int
            get() = pref().getInt("lastNotify", 0)
            set(v) { pref().edit().putInt("lastNotify", v).apply() }

        var bioOn: Boolean // вход по биометрии
            get() = pref().getBoolean("bioOn", false)
            set(v) { pref().edit().putBoolean("bioOn", v).apply() }
        // Токен для входа по биометрии, хранится в сейфе.
        var bioToken: String
            get() = pullSecret("bioToken")
            set(v) { vault.edit().putString("bioToken", v).apply() }

        var lockOn: Boolean // вход по PIN
            get() = pref().getBoolean("lockOn", false)
            set(v) { pref().edit().putBoolean("lockOn", v).apply() }
        var pinHash: String
            get() = pullSecret("pinHash")
            set(v) { vault.edit().putString("pinHash", v).apply() }
        // Экранная защита, по умолчанию включена.
        var shieldOn: Boolean
            get() = pref().getBoolean("shieldOn", true)
            set(v) { pref().edit().putBoolean("shieldOn", v).apply() }

        // Черновики поста и чатов.
        var draftPost: String
            get() = pref().getString("draftPost", "").orEmpty()
            set(v) { pref().edit().putString("draftPost", v).apply() }
        /**
         * Each chat has its own key, so chat 5 uses "draftChat_5"; a chat with no draft returns an
         * empty string.
         */
        fun draftChat(id: Int): String = pref().getString("draftChat_$id", "").orEmpty()
        fun saveDraftChat(id: Int, t: String) { pref().edit().putString("draftChat_$id", t).apply() }

        // Стабильный id устройства: android_id, а если его нет — случайный UUID.
        fun deviceId(): String {
            val saved = pref().getString("deviceId", "").orEmpty()
            // A saved id of eight or more characters is reused, which keeps the value the same
            // across calls.
            if (saved.length >= 8) return saved
            var id = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "" } catch (_: Exception) { "" }
            // A failed ANDROID_ID lookup, or one shorter than eight characters, is replaced by a
            // random UUID, and the result is saved on the next line.
            if (id.length < 8) id = java.util.UUID.randomUUID().toString()
            pref().edit().putString("deviceId", id).apply()
            return id
        }

        // Перед затиранием сессии сохраняем токен для входа по биометрии.
        fun keepBio() { if (bioOn && token.isNotBlank()) bioToken = token }

        // dropBio=true — заодно отключить вход по биометрии.
        fun clearAuth(dropBio: Boolean = false) {
            // This must come before the token is blanked, or the session token could not be kept
            // for biometric login.
            keepBio()
            token = ""
            myId = 0; myName = ""; myLogin = ""; myAva = 0
            ringCallId = 0; liveCallId = 0; shownCallId = 0
            // Without dropBio, biometric login stays enabled and bioToken keeps the value that
            // keepBio just saved.
            if (dropBio) { bioOn = false; bioToken = "" }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This is set before anything else here, since pref(), token and the theme write all
        // depend on it.
        ctx = applicationContext
        // Канал уведомлений для сообщений.
        val nm = getSystemService(android.app.NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("aura", "Сообщения Ауры", android.app.NotificationManager.IMPORTANCE_HIGH)
        )
        // Первый запуск: ставим тему по умолчанию один раз.
        if (!pref().getBoolean("firstRun", false)) {
            // The firstRun flag makes sure the default theme is written only on the first launch,
            // so a later user choice is not overwritten.
            look = AuraTheme.STYLE; pref().edit().putBoolean("firstRun", true).apply()
        }
        // авто-старт фонового «вестника сообщений», если уже есть сессия
        if (token.isNotBlank()) LinkWatch.start(this)
        // защита каждого экрана при его создании
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // число запущенных экранов
            private var live = 0
            override fun onActivityCreated(a: android.app.Activity, s: android.os.Bundle?) {
                // Guard.shield is applied to every activity as it is created.
                Guard.shield(a)
            }
            override fun onActivityPaused(a: android.app.Activity) {}
            // During a screen change the new activity starts before the old one stops, so the
            // count stays above zero and no pause time is recorded.
            override fun onActivityStarted(a: android.app.Activity) { live++ }
            override fun onActivityStopped(a: android.app.Activity) {
                // Only when the last started screen stops, for example A started (1), B started
                // (2), A stopped (1), B stopped (0), is the wall-clock time saved in lastPause.
                if (--live <= 0) lastPause = System.currentTimeMillis()
            }
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, s: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
    }
}
