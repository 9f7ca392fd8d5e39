package ru.mirario.vk

import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Разбор и проверка адреса сервера.
 * Если протокол не указан, перебираются варианты https и http.
 */
object Host {

    /** Нормализует в канон: только origin (протокол + хост + порт). */
    fun clean(raw: String): String {
        val t = raw.trim()
        if (t.isBlank()) throw ApiError("Напиши адрес сервера")
        val withProto = if (t.contains("://")) t else "https://$t"
        return origin(withProto)
    }

    /**
     * Варианты, которые стоит проверить по очереди.
     * С протоколом → берём как есть. Без протокола → перебираем оба.
     */
    fun guesses(raw: String): List<String> {
        val t = raw.trim()
        if (t.isBlank()) throw ApiError("Напиши адрес сервера")
        if (t.contains("://")) return listOf(origin(t)) // протокол указан — берём его
        return listOf(origin("https://$t"), origin("http://$t"))
    }

    /** Приводит к origin: только протокол и хост (с портом, если есть). */
    private fun origin(s: String): String {
        val uri = Uri.parse(s)
        val scheme = (uri.scheme ?: "").lowercase()
        if (scheme != "https" && scheme != "http") throw ApiError("Только http или https")
        val host = uri.host?.trim().orEmpty()
        if (host.isBlank() || host.contains(" ") ||
            (uri.userInfo ?: "").contains('@') || (uri.encodedUserInfo ?: "").contains('@')
        ) throw ApiError("Неверный адрес сервера")
        val portPart = if (uri.port > 0) ":${uri.port}" else ""
        return "$scheme://$host$portPart"
    }

    /**
     * Отвечает ли на этом адресе наш сервер.
     * Стучимся в /api/ping и проверяем JSON ответа.
     */
    fun aura(base: String): Boolean {
        val b = base.trim().trimEnd('/')
        if (b.isBlank()) return false
        return try {
            val c = (URL("$b/api/ping").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 4000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = c.responseCode
                if (code !in 200..299) {
                    return false
                }
                val body = c.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                json.optBoolean("ok") && json.optString("app").contains("")
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            false // не ответил или не JSON
        }
    }
}
