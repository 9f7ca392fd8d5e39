/*
 * Sends JSON requests and file downloads over HttpURLConnection to a list of candidate hosts,
 * moving to the next host when a connection fails. bases() builds the ordered host list from
 * App.server, App.extra and App.SERVERS, and req and bytes walk that list in order. Most ApiError
 * failures stop the walk at once. A host that gives a usable answer is written to App.server,
 * which bases() puts first on later calls. ensureServer and useManual check hosts with Host.aura
 * instead of sending a real request.
 */
package ru.mirario.vk

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object Api {

    fun get(path: String): JSONObject = req("GET", path, null)
    fun post(path: String, body: JSONObject? = null): JSONObject = req("POST", path, body)
    /**
     * Returns an empty array when the key is absent or not an array, so callers can iterate
     * without null checks.
     */
    fun arr(obj: JSONObject, key: String = "items"): JSONArray = obj.optJSONArray(key) ?: JSONArray()

    fun bytes(path: String): ByteArray {
        val bad = lastErr()
        for (b in bases()) {
            try {
                val conn = open(b + path, "GET", 20000)
                try {
                    val code = conn.responseCode
                    // The catch below rethrows ApiError, so a host that answers with an error
                    // status ends the search.
                    if (code !in 200..299) throw ApiError("Нет файла")
                    App.server = b
                    return conn.inputStream.readBytes()
                } finally {
                    conn.disconnect()
                }
            } catch (e: ApiError) {
                throw e
            } catch (e: Exception) {
                // Хост недоступен, пробуем следующий адрес.
            }
        }
        // Reached only when every host failed with a non-ApiError exception.
        throw bad
    }

    /** Список хостов для попытки в порядке приоритета. */
    fun bases(): List<String> {
        val all = listOf(App.server) + App.extra + App.SERVERS
        return all.map { it.trim().trimEnd('/') }.filter { it.isNotBlank() }.distinct()
    }

    private fun lastErr() = ApiError("Нет связи с Аурой. Впиши адрес сервера вручную")

    private fun open(url: String, method: String, timeout: Int): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeout
            readTimeout = timeout
            // A 3xx response is returned as its own status, and req treats it as an error.
            instanceFollowRedirects = false
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (App.token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer ${App.token}")
            }
        }
    }

    /** Находит рабочий сервер. */
    @Synchronized
    @Throws(ApiError::class)
    fun ensureServer(): String {
        // Synchronized, so concurrent callers check hosts one at a time.
        for (b in bases()) {
            if (Host.aura(b)) {
                App.server = b
                return b
            }
        }
        throw lastErr()
    }

    /** Проверяет адрес, введённый пользователем руками, и запоминает его при успехе. */
    fun useManual(raw: String): String {
        var bad = ApiError("Этот адрес не отвечает как Аура")
        // bad is replaced after each failed guess, so the error names the last address tried, or
        // keeps the generic text if there were no guesses.
        for (b in Host.guesses(raw)) {
            if (Host.aura(b)) {
                App.rememberHost(b)
                return b
            }
            bad = ApiError("Не отвечает: $b")
        }
        throw bad
    }

    /** Главный запрос: перебирает серверы, а не падает на одном недоступном. */
    private fun req(method: String, path: String, body: JSONObject?): JSONObject {
        val isUpload = path == "/api/upload"
        var lastError: ApiError? = null

        for (b in bases()) {
            try {
                // Uploads get 60 s connect and read timeouts, other requests 15 s.
                val conn = open(b + path, method, if (isUpload) 60000 else 15000)
                try {
                    if (body != null) {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        val data = body.toString().toByteArray(Charsets.UTF_8)
                        conn.setFixedLengthStreamingMode(data.size)
                        conn.outputStream.use { it.write(data) }
                    }
                    val code = conn.responseCode
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    // If errorStream is null, getInputStream throws for an error status, and that
                    // exception moves the loop to the next host.
                    val text = BufferedReader(InputStreamReader(stream ?: conn.inputStream, Charsets.UTF_8))
                        .readText()

                    // Text that is not JSON makes JSONObject throw, which also counts as a host
                    // failure.
                    val obj = if (text.isBlank()) JSONObject() else JSONObject(text)
                    if (code !in 200..299) {
                        throw ApiError(obj.optString("error", "Ошибка $code"))
                    }
                    // Only responses with these markers make this host current; others are still
                    // returned.
                    if (obj.optBoolean("ok") || obj.has("token") || obj.has("items") ||
                        obj.has("user")
                    ) {
                        App.server = b
                    }
                    return obj
                } finally {
                    conn.disconnect()
                }
            } catch (e: ApiError) {
                lastError = e
                // Only an ApiError with exactly this message lets the loop try the next host.
                if (e.message != "Нет связи с Аурой") throw e
            } catch (e: Exception) {
                // Соединение оборвалось, пробуем следующий адрес.
            }
        }
        throw lastError ?: lastErr()
    }
}
