/*
 * Runs a typed search against the server and shows the results in sections, filtered by the
 * selected tab. Keystrokes are debounced into query, which fetches on a worker thread and stores
 * the JSON reply in last. render then rebuilds the shared items list from last according to tab,
 * and setTab re-renders from that cached reply without fetching again. Row clicks are routed by
 * each row's kind to a group chat, a post's media viewer or a profile.
 */
package ru.mirario.vk

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import java.net.URLEncoder

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

import ru.mirario.vk.databinding.ActivitySearchBinding

/** Поиск с фильтрами (все, люди, чаты, группы, записи) и дебаунсом ввода. */
class SearchActivity : AppCompatActivity() {

    private lateinit var b: ActivitySearchBinding
    /**
     * The adapter holds this list by reference. render clears and refills it in place, then
     * notifies the adapter.
     */
    private val items = mutableListOf<JSONObject>()
    /**
     * The pending debounced search, kept so that the next keystroke can cancel it.
     */
    private var run: Runnable? = null
    private var tab = "all"          // all | people | chats | groups | posts
    /**
     * Cached server reply. setTab re-renders from it, and a blank query resets it to an empty
     * object, which leaves every section empty.
     */
    private var last = JSONObject()  // последний ответ

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this); super.onCreate(savedInstanceState)
        b = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(b.root); AuraTheme.paper(b.root); Guard.gate(this)

        b.back.setOnClickListener { finish() }
        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = PersonAdapter(items, true) { row, action ->
            val kind = row.optString("kind")
            if (kind == "group") {
                val gid = row.optInt("id"); val title = row.optString("title")
                // The join request is sent only when the row asked to join and the group is not
                // already the user's. Any other group click opens the chat directly.
                if (action == "join" && !row.optBoolean("mine")) {
                    // The network call runs off the main thread. The chat opens only after the
                    // join succeeds; otherwise the error message is toasted.
                    thread {
                        try {
                            Api.post("/api/groups/$gid/join")
                            runOnUiThread { openGroup(gid, title) }
                        } catch (e: Exception) {
                            runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
                        }
                    }
                } else openGroup(gid, title)
            } else if (kind == "post") {
                // Открываем просмотр медиа записи.
                val mid = row.optInt("media_id")
                if (mid > 0)
                    startActivity(Intent(this, PhotoActivity::class.java).putExtra("media_id", mid))
                else
                    Toast.makeText(this, row.optString("text"), Toast.LENGTH_LONG).show()
            } else {
                // берём вложенного пользователя, если он есть
                val u = row.optJSONObject("user") ?: row
                ProfileActivity.open(this, u.optInt("id"), u.optString("name"), Ui.avaId(u))
            }
        }

        b.tabAll.setOnClickListener { setTab("all") }
        b.tabPeople.setOnClickListener { setTab("people") }
        b.tabChats.setOnClickListener { setTab("chats") }
        b.tabGroups.setOnClickListener { setTab("groups") }
        b.tabPosts.setOnClickListener { setTab("posts") }

        // дебаунс на печать
        b.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each change cancels the pending search and schedules a new one 280 ms later, so
                // a request is sent only after a pause in typing. Typing a at 0 ms and b at 100 ms
                // yields a single query for ab at about 380 ms.
                b.input.removeCallbacks(run)
                run = Runnable { query((s?.toString() ?: "").trim()) }
                b.input.postDelayed(run, 280)
            }
        })
        // предзаполненный запрос из интента
        val pre = intent.getStringExtra("q") ?: ""
        // setText fires the watcher added above, so a prefilled query goes through the same
        // debounce. Without a prefill, the field just takes focus.
        if (pre.isNotBlank()) { b.input.setText(pre); b.input.setSelection(pre.length) } else b.input.requestFocus()
    }

    private fun openGroup(gid: Int, title: String) {
        startActivity(Intent(this, ChatActivity::class.java)
            .putExtra("group_id", gid).putExtra("name", title))
    }

    /**
     * Switches the filter and restyles all five tab views so that only the chosen one looks
     * active. It then redraws from the cached reply without a new request.
     */
    private fun setTab(t: String) {
        tab = t
        val map = listOf(b.tabAll to "all", b.tabPeople to "people", b.tabChats to "chats",
            b.tabGroups to "groups", b.tabPosts to "posts")
        map.forEach { (tv, key) ->
            val on = key == t
            tv.setBackgroundResource(if (on) R.drawable.bg_tab_on else R.drawable.bg_tab)
            tv.setTextColor(AuraTheme.color(this, if (on) R.attr.auraAccent else R.attr.auraMuted))
        }
        render()
    }

    private fun query(q: String) {
        // A blank query sends nothing. It clears the cached reply and the list and shows the
        // prompt at once.
        if (q.isBlank()) { last = JSONObject(); items.clear(); b.list.adapter?.notifyDataSetChanged()
            b.hint.visibility = View.VISIBLE; b.hint.text = "Напиши имя, группу или слово из чата"; return }
        thread {
            try {
                // The text is URL-encoded as UTF-8 so that spaces and non-Latin letters survive in
                // the query string.
                val res = Api.get("/api/search?q=${URLEncoder.encode(q, "UTF-8")}")
                // only the reply to what the field still holds is shown: a late one for older text is dropped
                runOnUiThread { if (b.input.text.toString().trim() == q) { last = res; render() } }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun render() {
        // Rebuilds the list from scratch on every call. The mappers below change the objects
        // inside last in place, and setting the same keys again on a later render gives the same
        // result.
        items.clear()
        val people = last.optJSONArray("people") ?: JSONArray()
        val groups = last.optJSONArray("groups") ?: JSONArray()
        val dialogs = last.optJSONArray("dialogs") ?: JSONArray()
        val posts = last.optJSONArray("posts") ?: JSONArray()

        // Adds a header row followed by every mapped entry, or nothing at all for an empty array,
        // so a section header never appears without results.
        fun addSection(title: String, arr: JSONArray, mapper: (JSONObject) -> JSONObject) {
            if (arr.length() == 0) return
            // The header carries its title twice: directly and as a nested user name.
            items.add(JSONObject().put("kind", "section").put("title", title).put("user", JSONObject().put("name", title)))
            for (i in 0 until arr.length()) items.add(mapper(arr.getJSONObject(i)))
        }

        // On the all tab, sections appear in the order people, chats, groups, posts. Any other tab
        // keeps only its own section.
        if (tab == "all" || tab == "people")
            addSection("Люди", people) { it.put("kind", "user") }
        if (tab == "all" || tab == "chats")
            // Chats come from the reply's dialogs array and are passed through unchanged.
            addSection("Чаты", dialogs) { it }
        if (tab == "all" || tab == "groups")
            addSection("Группы", groups) { g ->
                g.put("kind", "group")
                // Each group gets a nested user built from its own id, title and avatar_id, giving
                // it the same shape as a person row.
                g.put("user", JSONObject().put("id", g.optInt("id")).put("name", g.optString("title")).put("avatar_id", g.optInt("avatar_id")))
            }
        if (tab == "all" || tab == "posts")
            addSection("Записи", posts) { p ->
                p.put("kind", "post")
                // A post keeps its author if one is present; otherwise it gets a placeholder name.
                // Its text is also copied into last.
                p.put("user", p.optJSONObject("user") ?: JSONObject().put("name", "Запись"))
                p.put("last", p.optString("text"))
            }

        b.list.adapter?.notifyDataSetChanged()
        b.hint.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // An empty list shows the prompt when the field is blank and a no-results message
        // otherwise.
        if (items.isEmpty()) b.hint.text = if (b.input.text.isNullOrBlank()) "Напиши имя, группу или слово из чата" else "Ничего не нашли"
    }
}
