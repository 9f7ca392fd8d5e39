/*
 * Runs the app's main screen. A bottom navigation bar chooses which page is inflated into the
 * single container. Each page (feed, chats or friends, groups, notices, menu, settings) loads its
 * data on a background thread and applies it on the UI thread. A repeating poll that onCreate
 * starts updates the tab badges and can post a system notification. Every picked or captured image
 * goes through onPicked or attachUri, and the shared pendingKind field decides what happens to it.
 * The encoded attachment waits in pendingB64 and pendingMime until publish sends it. Page bindings
 * kept in fields (feedHead, feedPage, profileBind) let late network callbacks update the most
 * recently built page.
 */
package ru.mirario.vk

import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.File
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import ru.mirario.vk.databinding.ActivityMainBinding
import ru.mirario.vk.databinding.ItemMenuRowBinding
import ru.mirario.vk.databinding.PageExploreBinding
import ru.mirario.vk.databinding.PageFeedBinding
import ru.mirario.vk.databinding.PageFeedHeadBinding
import ru.mirario.vk.databinding.PageListBinding
import ru.mirario.vk.databinding.PageMenuBinding
import ru.mirario.vk.databinding.PageNoticesBinding
import ru.mirario.vk.databinding.PageProfileBinding

/**
 * Holds one page at a time in b.container. Every tab switch, including the ones the menu rows and
 * the bell trigger, goes through b.nav, so the item listener is the single place where a tab's
 * page is built.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener or page can run; every other method reads the
     * container, header views and nav bar through it.
     */
    private lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called ahead of super.onCreate and inflation, so whatever it applies is already in place
        // when the layout is built.
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        AuraTheme.paper(b.root)
        // Guard.gate and LinkWatch.start are repeated in onResume, so they run again each time the
        // activity returns to the foreground.
        Guard.gate(this)
        Perms.ask(this)
        LinkWatch.start(this)

        // регистрируем устройство на сервере, ошибки молча пропускаем
        thread { try {
            // Any failure is swallowed, so an offline start still opens the screen. The settings
            // page posts the same device_id/via payload again when fingerprint login is switched
            // on.
            Api.post("/api/device", JSONObject().put("device_id", App.deviceId()).put("via", "finger"))
        } catch (e: Exception) { } }

        AuraTheme.tint(b.btnBell)
        AuraTheme.tint(b.btnHeadSearch)
        AuraTheme.tint(b.searchIcon)

        // Setting selectedItemId from code also fires this listener, so the bell, the menu rows
        // and the start-up selection all reach the page builders through here. Returning true
        // keeps the tapped item highlighted.
        b.nav.setOnItemSelectedListener {
            // The tab is stored before dispatch, so a recreate reselects the page tapped last. The
            // search tab only starts another activity and draws no page, so it is not stored.
            if (it.itemId != R.id.nav_search) App.lookTab = it.itemId
            // The last tab opens the settings page, not the menu. The menu is reached from the
            // settings page's services button.
            when (it.itemId) {
                R.id.nav_feed -> showFeed()
                R.id.nav_search -> startActivity(Intent(this, SearchActivity::class.java))
                R.id.nav_msg -> showPeople(true)
                R.id.nav_notify -> showNotices()
                R.id.nav_more -> showProfile()
            }
            true
        }
        // The header's add button changes meaning with the selected tab. On chats it opens the
        // friends list, on the feed it starts a drawing, and on every other tab it opens the
        // new-group dialog. header() sets its label for the page being shown.
        b.btnAdd.setOnClickListener {
            when (b.nav.selectedItemId) {
                R.id.nav_msg -> showPeople(false)
                R.id.nav_feed -> drawPic.launch(Intent(this, DrawActivity::class.java))
                else -> createGroup()
            }
        }
        b.searchOpen.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        b.btnHeadSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        // Switching through the nav bar, rather than calling showNotices directly, also records
        // the tab and highlights the bell item.
        b.btnBell.setOnClickListener { b.nav.selectedItemId = R.id.nav_notify }
        b.headAvaBox.setOnClickListener { showProfile() }

        refreshMe()
        // A fresh launch always opens chats. Only a recreate, when savedInstanceState is non-null,
        // reuses App.lookTab, and 0 there means no tab was stored yet. The assignment on the next
        // line fires the nav listener, which draws the page.
        val first = if (savedInstanceState != null && App.lookTab != 0) App.lookTab else R.id.nav_msg
        b.nav.selectedItemId = first
        // Polling starts only after the first page is built, so setBadges can find the nav badges.
        tickNotify()
    }

    /**
     * Builds a Runnable that re-posts itself on b.root, first 4 s after start and then every 8 s.
     * Each run does its network work on a new thread and re-posts right away, without waiting for
     * that thread to finish. notifyJob keeps the reference so onDestroy can cancel the loop.
     */
    private fun tickNotify() {
        notifyJob = object : Runnable {
            override fun run() {
                thread {
                    try {
                        val res = Api.get("/api/notify")
                        val last = res.optJSONObject("last")
                        val lastId = last?.optInt("id") ?: 0
                        val fromId = last?.optInt("from_id") ?: 0
                        // A popup needs all four checks: a last notice exists, its id is newer
                        // than the stored one, it is not from the user, and a previous id is
                        // already known. For example, with lastNotifyId 0 and last.id 57, nothing
                        // is shown and 57 is stored. A later id 58 from someone else is then
                        // shown.
                        if (last != null && lastId > App.lastNotifyId && fromId != App.myId && App.lastNotifyId != 0) {
                            val kind = last.optString("kind")
                            if (kind != "talk" && kind != "call") showNote(last.optString("from"), last.optString("text"))
                        }
                        // The stored id advances even for the user's own notices and for talk and
                        // call kinds, so none of them is considered again on the next tick.
                        if (lastId > 0) App.lastNotifyId = lastId
                        val ch = res.optInt("unread")
                        val notify = res.optInt("notices")
                        runOnUiThread { setBadges(ch, notify) }
                    } catch (e: Exception) { }
                    TalkRing.peek(this@MainActivity)
                }
                // Re-posting happens inside run(), so the loop lasts until onDestroy removes the
                // callback.
                b.root.postDelayed(this, 8000)
            }
        }
        b.root.postDelayed(notifyJob!!, 4000)
    }

    override fun onResume() { super.onResume(); AuraTheme.sync(this); Guard.gate(this); LinkWatch.start(this) }
    /**
     * Only the pending post is removed. A worker thread already started by the last tick still
     * finishes, and its runOnUiThread block can arrive after this point.
     */
    override fun onDestroy() { notifyJob?.let { b.root.removeCallbacks(it) }; super.onDestroy() }

    /**
     * Builds a notification on the "aura" channel and uses fallback texts when the sender or the
     * text is blank.
     */
    private fun showNote(who: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        val n = NotificationCompat.Builder(this, "aura")
            .setSmallIcon(R.drawable.ic_msg)
            .setContentTitle(who.ifBlank { "Аура" })
            .setContentText(text.ifBlank { "Новое сообщение" })
            .setAutoCancel(true).build()
        // Uses a fixed id of 11, so each new note replaces the previous one instead of stacking.
        nm.notify(11, n)
    }

    /**
     * Holds the polling Runnable created in tickNotify; it stays null if the activity is destroyed
     * before that call.
     */
    private var notifyJob: Runnable? = null
    /**
     * TakePicture returns only a success flag, so the target Uri is kept here for the result
     * callback to read back.
     */
    private var camUri: Uri? = null

    /**
     * Both pickers hand their Uri to onPicked. A cancelled pick gives null and is ignored, so
     * pendingKind keeps whatever value was set before the launch.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let(::onPicked) }
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::onPicked) }
    // the settings page's code label, repainted when LockActivity closes
    private var lockPaint: (() -> Unit)? = null
    /**
     * The result code is not checked. The lock label is repainted whether the code was set up or
     * the screen was backed out of, because paintLock re-reads App.lockOn.
     */
    private val lockSetup = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { lockPaint?.invoke() }
    /**
     * Only a successful capture attaches the photo. A cancelled capture leaves the cache file
     * unused and the attachment state unchanged.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = camUri
        if (ok && uri != null) attachUri(uri, "photo")
    }
    /**
     * DrawActivity returns the image location as a string extra "uri". It is used only with
     * RESULT_OK and is always attached as "photo", whichever page started the drawing.
     */
    private val drawPic = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val s = r.data?.getStringExtra("uri")
        if (s != null && r.resultCode == RESULT_OK) { attachUri(Uri.parse(s), "photo") }
    }

    /**
     * Repaints the header avatar from the cached App fields, with no network call.
     */
    private fun refreshHead() {
        Ui.paintAva(b.headAva, App.myName, App.myAva, b.headAvaPhoto)
    }

    /**
     * Replaces whatever page was in the container. Bindings stored in fields still point at the
     * removed views until a page of the same kind is built again.
     */
    private fun putPage(v: View) {
        AuraTheme.paper(v)
        b.container.removeAllViews()
        b.container.addView(v)
    }

    /**
     * Paints the header from cached values first, so it shows something at once, then refreshes
     * from /api/me in the background.
     */
    private fun refreshMe() {
        refreshHead()
        thread {
            try {
                val user = Api.get("/api/me").optJSONObject("user")
                // App.applyUser runs on the worker thread before the repaint is posted, so
                // refreshHead reads the new values.
                App.applyUser(user)
                runOnUiThread { refreshHead() }
            } catch (e: Exception) {
                // только при «Нужен вход» возвращаемся ко входу, иначе остаёмся в аккаунте
                val m = e.message ?: ""
                if (m.contains("Нужен вход")) runOnUiThread {
                    App.clearAuth()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Routes a picked image by pendingKind. "avatar" uploads it at once. "groupAva" only stores
     * and previews it for the group dialog. "story" and every other kind become the pending feed
     * attachment, as "story" or as "photo".
     */
    private fun onPicked(uri: Uri) {
        when (pendingKind) {
            "avatar" -> uploadAvatar(uri)
            "groupAva" -> { pendingGroupUri = uri; groupPicView?.setImageURI(uri) }
            else -> attachUri(uri, if (pendingKind == "story") "story" else "photo")
        }
    }

    /**
     * Shared by the pickers, onPicked, attachUri and publish. Each launcher sets it just before
     * launching, and publish reads it later to choose the upload kind and the endpoint.
     */
    private var pendingKind = "photo"
    /**
     * The group avatar picked in the create-group dialog. It is uploaded only when the Create
     * button is pressed.
     */
    private var pendingGroupUri: Uri? = null
    /**
     * The preview image in the currently open create-group dialog, which onPicked fills for
     * "groupAva".
     */
    private var groupPicView: ImageView? = null

    private fun pickAvatar() {
        pendingKind = "avatar"
        try { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        catch (e: Exception) { pickFile.launch("image/*") }
    }

    /**
     * Shows the chosen image on the settings page at once, then converts and uploads it on a
     * worker thread. Any failure, including an image that cannot be read, ends in a toast with the
     * exception's message.
     */
    private fun uploadAvatar(uri: Uri) {
        toast("Сохраняю фото…")
        // Both views are optional because profileBind is null until the settings page has been
        // built once.
        profileBind?.let { p ->
            p.avaPhoto?.setImageURI(uri)
            p.avaPhoto?.visibility = View.VISIBLE
        }
        thread {
            try {
                val f = Media.jpegFromUri(this, uri) ?: throw ApiError("Не удалось взять фото. Выбери другое изображение")
                val res = Api.post("/api/me/avatar", JSONObject().put("mime", f.second).put("data", f.first))
                val user = res.optJSONObject("user")
                App.applyUser(user)
                // Prefers the avatar_id in the returned user and falls back to the response's own
                // id. For example, avatar_id 0 with id 31 gives 31. If both are 0, App.myAva keeps
                // its previous value.
                val newId = user?.optInt("avatar_id")?.takeIf { it > 0 } ?: res.optInt("id")
                if (newId > 0) App.myAva = newId
                runOnUiThread {
                    pendingKind = "photo"
                    refreshHead()
                    // и на экране профиля, не только в шапке — только после успеха
                    profileBind?.let { p -> Ui.paintAva(p.ava, App.myName, App.myAva, p.avaPhoto) }
                    toast("Аватарка стоит, её видят все")
                }
            } catch (e: Exception) { toast(e.message) }
        }
    }

    /**
     * Converts the Uri on a worker thread and, on the UI thread, stores the payload in
     * pendingKind, pendingB64 and pendingMime for publish to send later. feedHead is updated only
     * if a feed page has been built.
     */
    private fun attachUri(uri: Uri, kind: String) {
        thread {
            // Only "photo" goes through Media.jpegFromUri. Every other kind, including "story", is
            // read with Media.fileB64 and the "video/mp4" argument. Both return a pair of data and
            // mime, or null.
            val f = if (kind == "photo") Media.jpegFromUri(this, uri)
            else Media.fileB64(this, uri, "video/mp4")
            runOnUiThread {
                if (f == null) { toast("Не удалось взять файл"); return@runOnUiThread }
                pendingKind = kind
                pendingB64 = f.first
                pendingMime = f.second
                feedHead?.attachHint?.visibility = View.VISIBLE
                feedHead?.attachHint?.text = "Прикреплено: $kind"
            }
        }
    }

    /**
     * Each badge is hidden at zero or below but still gets its number. The colour is re-read from
     * the theme attribute on each call, so a theme change shows on the next poll.
     */
    private fun setBadges(chats: Int, notices: Int) {
        val badge = b.nav.getOrCreateBadge(R.id.nav_msg)
        badge.isVisible = chats > 0
        badge.backgroundColor = AuraTheme.color(this, R.attr.auraLike)
        badge.number = chats
        val n = b.nav.getOrCreateBadge(R.id.nav_notify)
        n.isVisible = notices > 0
        n.backgroundColor = AuraTheme.color(this, R.attr.auraLike)
        n.number = notices
    }

    /**
     * Every page calls this first: it shows the title, hides the search bar and sets the add
     * button's label, with "＋" when no label is given.
     */
    private fun header(title: String, add: String? = null) {
        b.title.text = title
        b.title.visibility = View.VISIBLE
        b.searchOpen.visibility = View.GONE
        b.btnAdd.visibility = View.VISIBLE
        b.btnAdd.text = add ?: "＋"
    }

    // --- лента ---
    private var feedHead: PageFeedHeadBinding? = null
    /**
     * Kept so publish can reload the feed after posting, even though publish receives only the
     * head binding.
     */
    private var feedPage: PageFeedBinding? = null
    private var feedItems: MutableList<JSONObject>? = null
    private var storyItems = mutableListOf<JSONObject>()
    private var pendingB64: String? = null
    private var pendingMime = "image/jpeg"
    /**
     * Builds the feed page. The composer head is passed to PostAdapter as its header view. The
     * local items list is shared by the adapter, the like callback, loadFeed and publish, so each
     * reload refills it in place. A like posts to the server and then reloads the whole feed.
     */
    private fun showFeed() {
        header("Главная")
        val p = PageFeedBinding.inflate(layoutInflater, b.container, false)
        // Inflated without a parent because PostAdapter places it as the list's header.
        val head = PageFeedHeadBinding.inflate(layoutInflater)
        putPage(p.root)
        feedHead = head
        feedPage = p
        val items = mutableListOf<JSONObject>()
        feedItems = items

        // The like callback reloads into the same p and items captured here, so a like finishing
        // after a page switch still refreshes this page's own list.
        val adapter = PostAdapter(items, head.root,
            { post -> thread { try {
                Api.post("/api/posts/${post.optInt("id")}/like")
                runOnUiThread { loadFeed(p, items) }
            } catch (e: Exception) { toast(e.message) } } },
            { post -> openComments(post.optInt("id")) }
        )
        p.list.layoutManager = LinearLayoutManager(this)
        p.list.adapter = adapter

        head.stories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // storyItems is a field, so it survives page rebuilds. Its entry with id 0 is the "+" tile
        // that loadStories puts first, and tapping that tile starts picking an image as a new
        // story.
        head.stories.adapter = StoryAdapter(storyItems) { st ->
            if (st.optInt("id") == 0) {
                pendingKind = "story"
                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } else {
                val mid = st.optInt("media_id")
                // A story with media opens the photo viewer. A text-only story is shown in a
                // dialog titled with the author's name.
                if (mid > 0) startActivity(Intent(this, PhotoActivity::class.java).putExtra("media_id", mid))
                else AlertDialog.Builder(this).setTitle(st.optJSONObject("user")?.optString("name") ?: "История")
                    .setMessage(st.optString("text").ifBlank { "История" }).setPositiveButton("Ок", null).show()
            }
        }

        Ui.paintAva(head.composerAva.ava, App.myName, App.myAva, head.composerAva.avaPhoto)
        // восстанавливаем черновик и сохраняем его при потере фокуса
        if (App.draftPost.isNotBlank()) head.postText.setText(App.draftPost)
        head.postText.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) App.draftPost = head.postText.text.toString() }
        // A pull refreshes both stories and posts. Only loadFeed turns the spinner off.
        p.refresh.setOnRefreshListener { loadFeed(p, items); loadStories(head) }

        head.btnPhoto.setOnClickListener { Perms.ask(this); pendingKind = "photo"
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        head.btnCam.setOnClickListener {
            Perms.ask(this)
            // The file name carries the current time, so each capture gets its own cache file. The
            // authority string has to match a FileProvider declared for this package, or
            // getUriForFile throws.
            val file = File(cacheDir, "cam_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            camUri = uri; takePhoto.launch(uri)
        }
        head.btnDraw.setOnClickListener { drawPic.launch(Intent(this, DrawActivity::class.java)) }
        head.btnPost.setOnClickListener { publish(head, items) }

        loadStories(head)
        loadFeed(p, items)
    }

    /**
     * Does nothing when the text is blank and nothing is attached. An attachment is uploaded first
     * through Media.upload, which returns the media id. With no attachment, mid stays 0 and the
     * post goes out as kind "text". For example, text "hi" alone posts {text:"hi", media_id:0,
     * kind:"text"}.
     */
    private fun publish(p: PageFeedHeadBinding, items: MutableList<JSONObject>) {
        val text = p.postText.text.toString().trim()
        val b64 = pendingB64
        if (text.isBlank() && b64 == null) return
        thread { try {
            var mid = 0
            var kind = "text"
            // pendingKind and pendingMime are read on the worker thread at send time, so they
            // reflect the last pick, not the state when the button was pressed.
            if (b64 != null) { mid = Media.upload(pendingKind, pendingMime, b64); kind = pendingKind }
            // Only a "story" attachment that uploaded with a positive id goes to /api/stories;
            // everything else, text included, goes to /api/posts.
            if (pendingKind == "story" && mid > 0) {
                Api.post("/api/stories", JSONObject().put("media_id", mid).put("text", text))
            } else {
                Api.post("/api/posts", JSONObject().put("text", text).put("media_id", mid).put("kind", kind))
            }
            runOnUiThread {
                // Clearing happens only after both requests succeed, so a failed send keeps the
                // text and the attachment for another try.
                pendingB64 = null; App.draftPost = ""; p.postText.setText(""); p.attachHint.visibility = View.GONE
                feedPage?.let { loadFeed(it, items) }; loadStories(p); toast("Отправлено")
            }
        } catch (e: Exception) { toast(e.message) } }
    }

    /**
     * Replaces storyItems on the UI thread. Errors are dropped silently, which leaves the previous
     * tiles, or none on a first load.
     */
    private fun loadStories(p: PageFeedHeadBinding) {
        thread { try {
            val arr = Api.arr(Api.get("/api/stories"))
            runOnUiThread {
                storyItems.clear()
                // The "+" placeholder is always first and uses id 0, which the StoryAdapter click
                // handler checks to start a new story.
                storyItems.add(JSONObject().put("id", 0).put("user", JSONObject().put("name", "+")))
                for (i in 0 until arr.length()) storyItems.add(arr.getJSONObject(i))
                p.stories.adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) { } }
    }

    /**
     * Turns the spinner on, replaces the list on success, and turns the spinner off on both the
     * success and the failure path.
     */
    private fun loadFeed(p: PageFeedBinding, items: MutableList<JSONObject>) {
        p.refresh.isRefreshing = true
        thread { try {
            val arr = Api.arr(Api.get("/api/feed"))
            runOnUiThread {
                items.clear()
                for (i in 0 until arr.length()) items.add(arr.getJSONObject(i))
                p.list.adapter?.notifyDataSetChanged()
                p.refresh.isRefreshing = false
            }
        } catch (e: Exception) { toast(e.message); runOnUiThread { p.refresh.isRefreshing = false } } }
    }

    /**
     * Builds the comments dialog in code. The list fills in asynchronously, and sending posts the
     * text and shows a toast without reloading the list. A blank comment is ignored.
     */
    private fun openComments(postId: Int) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 8) }
        val list = TextView(this)
        val input = EditText(this).apply { hint = "Комментарий" }
        box.addView(list); box.addView(input)
        // Starts loading before the dialog is shown; the TextView receives the text whenever the
        // request returns.
        loadComments(postId, list)
        AlertDialog.Builder(this).setTitle("Комментарии").setView(box)
            .setPositiveButton("Отправить") { _, _ ->
                val txt = input.text.toString().trim(); if (txt.isBlank()) return@setPositiveButton
                thread { try { Api.post("/api/comments", JSONObject().put("post_id", postId).put("text", txt))
                    runOnUiThread { toast("Отправлено") } } catch (e: Exception) { toast(e.message) } }
            }.setNegativeButton("Закрыть", null).show()
    }

    /**
     * Formats one "name: text" line per comment and shows a placeholder when the result is blank,
     * for example when the array is empty.
     */
    private fun loadComments(postId: Int, list: TextView) {
        thread { try { val arr = Api.arr(Api.get("/api/comments?post_id=$postId"))
            val sb = StringBuilder()
            for (j in 0 until arr.length()) { val c = arr.getJSONObject(j)
                sb.append(c.optJSONObject("user")?.optString("name")).append(": ").append(c.optString("text")).append("\n") }
            runOnUiThread { list.text = sb.toString().ifBlank { "Пока нет комментариев" } }
        } catch (e: Exception) { toast(e.message) } }
    }

    // --- люди / диалоги ---
    private fun showPeople(dialogs: Boolean, archive: Boolean = false) {
        // dialogs=false gives the friends page. dialogs=true gives the chat list, or its archive
        // when archive is true. The same page layout and PersonAdapter serve all three.
        header(if (!dialogs) "Друзья" else if (archive) "Архив" else "Мессенджер")
        val p = PageListBinding.inflate(layoutInflater, b.container, false)
        putPage(p.root)
        p.search.visibility = View.VISIBLE
        p.search.hint = if (dialogs) "Поиск по чатам и людям" else "Поиск людей"
        p.empty.visibility = View.VISIBLE
        p.empty.setText(
            if (archive) "Архив пуст. Долгое нажатие на чат — в архив."
            else if (dialogs) "Чаты появятся после первого сообщения. Или найди человека сверху."
            else "Найди человека и добавь в друзья."
        )
        val items = mutableListOf<JSONObject>()
        // Declared before the adapter so the "menu" action can call it. It is assigned below
        // before any row can be tapped, so the lateinit is set by the time the callback runs.
        lateinit var reload: () -> Unit
        val adapter = PersonAdapter(items, dialogs) { u, act ->
            val obj = u.optJSONObject("user") ?: u
            val uid = obj.optInt("id")
            when (act) {
                "archiveBox" -> showPeople(true, true)
                "chat" -> startActivity(Intent(this, ChatActivity::class.java).putExtra("user_id", uid)
                    .putExtra("name", obj.optString("name")).putExtra("avatar_id", Ui.avaId(obj)))
                "menu" -> chatSheet(obj, u, archive) { reload() }
                "profile" -> ProfileActivity.open(this, uid, obj.optString("name"), Ui.avaId(obj))
                else -> if (dialogs) {
                    startActivity(Intent(this, ChatActivity::class.java).putExtra("user_id", uid)
                        .putExtra("name", obj.optString("name")).putExtra("avatar_id", Ui.avaId(obj)))
                } else {
                    // Friend-request actions map to their own endpoints; any other action posts to
                    // the bare /api/friends/$uid path. Afterwards the friends list reloads with
                    // the current search text.
                    val path = when (act) {
                        "accept" -> "/api/friends/$uid/accept"
                        "decline" -> "/api/friends/$uid/decline"
                        "cancel" -> "/api/friends/$uid/cancel"
                        else -> "/api/friends/$uid"
                    }
                    thread { try { Api.post(path)
                        runOnUiThread { loadPeople(p, items, false, p.search.text.toString(), false) }
                    } catch (e: Exception) { toast(e.message) } }
                }
            }
        }
        p.list.layoutManager = LinearLayoutManager(this)
        p.list.adapter = adapter
        // Pull-to-refresh, the keyboard action and the text passed by Ui.liveSearch all reload the
        // same page, with the current mode and query.
        reload = { loadPeople(p, items, dialogs, p.search.text.toString(), archive) }
        p.refresh.setOnRefreshListener { reload() }
        p.search.setOnEditorActionListener { _, _, _ -> reload(); true }
        Ui.liveSearch(p.search) { loadPeople(p, items, dialogs, it, archive) }
        loadPeople(p, items, dialogs, "", archive)
    }

    /**
     * Builds the long-press sheet for a chat. Ids of 0 or below return at once. Each option's
     * label flips with the current state, and the tapped label is mapped back to a server action.
     */
    private fun chatSheet(u: JSONObject, row: JSONObject, inArchive: Boolean, reload: () -> Unit) {
        val uid = u.optInt("id"); if (uid <= 0) return
        // A flag counts as set if either the row or the user object has it.
        val muted = row.optBoolean("muted") || u.optBoolean("muted")
        val blocked = row.optBoolean("blocked") || u.optBoolean("blocked")
        val opts = listOf("Открыть профиль", if (muted) "Включить звук" else "Беззвучный",
            if (inArchive) "Убрать из архива" else "В архив", if (blocked) "Разблокировать" else "Заблокировать")
        AlertDialog.Builder(this).setTitle(u.optString("name").ifBlank { "Чат" })
            .setItems(opts.toTypedArray()) { _, i ->
                if (opts[i] == "Открыть профиль") {
                    ProfileActivity.open(this, uid, u.optString("name"), Ui.avaId(u)); return@setItems
                }
                // Matching is by label text. The else branch covers "Разблокировать", which posts
                // unblock; "Открыть профиль" was handled above.
                val act = when (opts[i]) {
                    "Беззвучный" -> "mute"; "Включить звук" -> "unmute"
                    "В архив" -> "archive"; "Убрать из архива" -> "unarchive"
                    "Заблокировать" -> "block"; else -> "unblock" }
                thread { try { Api.post("/api/chats/$uid/$act"); runOnUiThread { reload() } }
                    catch (e: Exception) { toast(e.message) } }
            }.show()
    }

    /**
     * Chooses the endpoint from the mode. For example: archive with no query gives
     * /api/dialogs?box=archive; chats with "анна" gives /api/dialogs?q=<encoded>; friends with no
     * query gives /api/friends plus incoming requests; friends with a query gives
     * /api/users?q=<encoded>.
     */
    private fun loadPeople(p: PageListBinding, items: MutableList<JSONObject>, dialogs: Boolean, q: String, archive: Boolean = false) {
        p.refresh.isRefreshing = true
        thread { try {
            val enc = if (q.isBlank()) "" else URLEncoder.encode(q, "UTF-8")
            val res = if (dialogs && archive) Api.get("/api/dialogs?box=archive" + if (q.isBlank()) "" else "&q=$enc")
                else if (dialogs) Api.get("/api/dialogs" + if (q.isBlank()) "" else "?q=$enc")
                else if (q.isBlank()) Api.get("/api/friends") else Api.get("/api/users?q=$enc")
            val arr = Api.arr(res)
            // Incoming requests are fetched only for the unfiltered friends list, so a search
            // shows no "Заявки" section.
            val reqs = if (!dialogs && q.isBlank())
                Api.arr(Api.get("/api/friends/requests"), "incoming") else JSONArray()
            // The archive count is read only for the main chat list without a query; it drives the
            // archive row at the top.
            val archived = if (dialogs && !archive && q.isBlank()) res.optInt("archived") else 0
            // Deduplicates by user id across requests, the main list and the extra user search. A
            // user who is both a requester and in the list appears once, under "Заявки". The set
            // is used in two runOnUiThread blocks that run in posting order.
            val seen = LinkedHashSet<Int>()
            runOnUiThread {
                items.clear()
                // архив — кнопка сверху списка
                if (archived > 0) items.add(JSONObject().put("kind", "archive")
                    .put("title", "Архив").put("count", archived))
                if (reqs.length() > 0) {
                    items.add(JSONObject().put("kind", "section").put("title", "Заявки"))
                    for (i in 0 until reqs.length()) {
                        val u = reqs.getJSONObject(i); seen.add(u.optInt("id"))
                        items.add(JSONObject().put("user", u).put("req", true))
                    }
                    items.add(JSONObject().put("kind", "section").put("title", "Друзья"))
                }
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Bare user objects are wrapped under "user", so the adapter always receives
                    // the same shape.
                    val obj = if (o.has("user")) o else JSONObject().put("user", o)
                    val uid = obj.optJSONObject("user")?.optInt("id") ?: o.optInt("id")
                    if (seen.add(uid)) items.add(obj)
                }
                p.list.adapter?.notifyDataSetChanged(); p.refresh.isRefreshing = false
                p.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
            // в диалогах ещё тянем всех людей: набрал имя — находишь кого угодно, не только переписку
            if (dialogs && q.isNotBlank()) {
                // Runs after the first list has been shown. The matches are appended below it,
                // skipping ids already present, and the list is redrawn only if something was
                // added.
                val users = Api.arr(Api.get("/api/users?q=" + URLEncoder.encode(q, "UTF-8")))
                runOnUiThread {
                    var added = 0
                    for (i in 0 until users.length()) {
                        val u = users.getJSONObject(i)
                        if (seen.add(u.optInt("id"))) { items.add(JSONObject().put("user", u)); added++ }
                    }
                    if (added > 0) p.list.adapter?.notifyDataSetChanged()
                    p.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        } catch (e: Exception) { toast(e.message); runOnUiThread { p.refresh.isRefreshing = false } } }
    }

    // --- группы ---
    private fun showGroups() {
        // Lists all groups through PersonAdapter. A tap on a group the user is not in, with the
        // "join" action, joins first and then opens its chat. Every other tap opens the chat
        // directly.
        header("Группы", "Создать")
        val p = PageListBinding.inflate(layoutInflater, b.container, false)
        putPage(p.root)
        p.search.hint = "Найти группу"
        p.empty.visibility = View.VISIBLE
        p.empty.text = "Все группы сети. Свою создай кнопкой сверху, в чужую вступи."
        val items = mutableListOf<JSONObject>()
        val adapter = PersonAdapter(items, true) { u, act ->
            val gid = u.optInt("id")
            val title = u.optString("title").ifBlank { u.optString("name") }
            // в чужую группу сначала вступаем, потом открываем чат
            if (act == "join" && !u.optBoolean("mine")) thread { try {
                Api.post("/api/groups/$gid/join")
                runOnUiThread { openGroupChat(gid, title, u) }
            } catch (e: Exception) { toast(e.message) } } else openGroupChat(gid, title, u)
        }
        p.list.layoutManager = LinearLayoutManager(this)
        p.list.adapter = adapter
        p.refresh.setOnRefreshListener { loadGroups(p, items, p.search.text.toString()) }
        p.search.setOnEditorActionListener { _, _, _ -> loadGroups(p, items, p.search.text.toString()); true }
        Ui.liveSearch(p.search) { loadGroups(p, items, it) }
        loadGroups(p, items, "")
    }

    /**
     * Opens ChatActivity with group_id instead of user_id, passing the title and avatar_id.
     */
    private fun openGroupChat(groupId: Int, title: String, group: JSONObject) {
        startActivity(
            Intent(this, ChatActivity::class.java).putExtra("group_id", groupId)
                .putExtra("name", title).putExtra(
                    "avatar_id",
                    group.optInt("avatar_id"),
                ),
        )
    }

    /**
     * Marks each group with kind "group" and attaches a synthetic "user" object (id, title as
     * name, about as status, avatar_id) so PersonAdapter can draw it. mine defaults to false when
     * the server omits it.
     */
    private fun loadGroups(p: PageListBinding, items: MutableList<JSONObject>, q: String) {
        p.refresh.isRefreshing = true
        thread { try {
            val path = if (q.isBlank()) "/api/groups/all" else "/api/groups/all?q=" + URLEncoder.encode(q, "UTF-8")
            val arr = Api.arr(Api.get(path))
            runOnUiThread {
                items.clear()
                for (i in 0 until arr.length()) {
                    val g = arr.getJSONObject(i)
                    g.put("kind", "group")
                    // Overwrites any existing "user" key on the group object.
                    g.put("user", JSONObject().put("id", g.optInt("id")).put("name", g.optString("title"))
                        .put("status", g.optString("about")).put("avatar_id", g.optInt("avatar_id")))
                    if (!g.has("mine")) g.put("mine", false)
                    items.add(g)
                }
                p.list.adapter?.notifyDataSetChanged(); p.refresh.isRefreshing = false
                if (items.isEmpty()) { p.empty.visibility = View.VISIBLE
                    p.empty.text = if (q.isBlank()) "Пока нет групп. Нажми Создать." else "Такой группы нет." }
                else p.empty.visibility = View.GONE
            }
        } catch (e: Exception) { toast(e.message); runOnUiThread { p.refresh.isRefreshing = false } } }
    }

    /**
     * Resets the pending group image so an earlier pick does not carry over. The dialog's preview
     * view is registered for onPicked, and picking sets pendingKind to "groupAva".
     */
    private fun createGroup() {
        pendingGroupUri = null
        val d = Dialog(this, R.style.Theme_AuraDialog)
        d.setContentView(R.layout.dialog_group)
        d.window?.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        val title = d.findViewById<EditText>(R.id.groupTitle)
        val about = d.findViewById<EditText>(R.id.groupAbout)
        // Replaced each time the dialog opens, so onPicked always previews in the newest dialog.
        groupPicView = d.findViewById(R.id.groupPic)
        d.findViewById<View>(R.id.groupPicBox).setOnClickListener {
            pendingKind = "groupAva"
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        d.findViewById<View>(R.id.btnCancel).setOnClickListener { d.dismiss() }
        d.findViewById<View>(R.id.btnCreate).setOnClickListener {
            val t = title.text.toString().trim()
            if (t.isBlank()) { toast("Напиши название"); return@setOnClickListener }
            // The Uri is read before dismissing; the dialog closes before the network work starts.
            val uri = pendingGroupUri; d.dismiss()
            thread { try {
                var aid = 0
                // aid stays 0 when no image was chosen or the image cannot be read, and the group
                // is then created without an avatar.
                if (uri != null) Media.jpegFromUri(this, uri)?.let { aid = Media.upload("avatar", it.second, it.first) }
                val res = Api.post("/api/groups", JSONObject().put("title", t).put("about", about.text.toString().trim()).put("avatar_id", aid))
                runOnUiThread {
                    toast("Группа создана")
                    startActivity(Intent(this, ChatActivity::class.java).putExtra("group_id", res.optInt("id"))
                        .putExtra("name", t).putExtra("avatar_id", aid))
                }
            } catch (e: Exception) { toast(e.message) } }
        }
        d.show()
    }

    // --- меню («Ещё») ---
    private fun showMenu() {
        // The menu page is opened from the settings page's services button. Rows that switch tabs
        // go through b.nav, so the nav listener draws the page and records the tab.
        header("Ещё")
        val p = PageMenuBinding.inflate(layoutInflater, b.container, false)
        putPage(p.root)
        showMenuRow(p.mFriends, "Друзья", R.drawable.ic_friends) { showPeople(false) }
        showMenuRow(p.mGroups, "Сообщества", R.drawable.ic_group) { showGroups() }
        showMenuRow(p.mSearch, "Поиск", R.drawable.ic_search) { startActivity(Intent(this, SearchActivity::class.java)) }
        showMenuRow(p.mDraw, "Рисунок", R.drawable.ic_photo) { drawPic.launch(Intent(this, DrawActivity::class.java)) }
        showMenuRow(p.mFeed, "Лента", R.drawable.ic_feed) { b.nav.selectedItemId = R.id.nav_feed }
        showMenuRow(p.mSaved, "Закладки", R.drawable.ic_more) { openSaved() }
        showMenuRow(p.mChat, "Сообщения", R.drawable.ic_msg) { b.nav.selectedItemId = R.id.nav_msg }
        showMenuRow(p.mNote, "Уведомления", R.drawable.ic_bell) { b.nav.selectedItemId = R.id.nav_notify }
        showMenuRow(p.mProfile, "Настройки", R.drawable.ic_profile) { showProfile() }
        showMenuRow(p.mAbout, "О Ауре", R.drawable.ic_vk) { AlertDialog.Builder(this).setTitle("Аура")
            .setMessage("Разработчики: Тимур, Вера, Нина и Лиза")
            .setPositiveButton("Ок", null).show() }
    }

    /**
     * Fills one menu row and wires its click. The icon is tinted for the current theme.
     */
    private fun showMenuRow(binding: ItemMenuRowBinding, title: String, icon: Int, click: () -> Unit) {
        binding.rowName.text = title
        binding.rowIcon.setImageResource(icon)
        AuraTheme.tint(binding.rowIcon)
        binding.root.setOnClickListener { click() }
    }

    // --- закладки ---
    private fun openSaved() {
        // Builds the notes dialog. Saving posts the note and shows a toast without reloading the
        // list, and blank notes are ignored.
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 8) }
        val list = TextView(this); list.setTextColor(AuraTheme.color(this, R.attr.auraText))
        val input = EditText(this).apply { hint = "Новая заметка" }
        box.addView(list); box.addView(input)
        loadSaved(list)
        AlertDialog.Builder(this).setTitle("Избранное").setView(box)
            .setPositiveButton("Сохранить") { _, _ ->
                val t = input.text.toString().trim(); if (t.isBlank()) return@setPositiveButton
                thread { try { Api.post("/api/saved", JSONObject().put("text", t)); runOnUiThread { toast("Сохранено") } }
                    catch (e: Exception) { toast(e.message) } }
            }.setNegativeButton("Закрыть", null).show()
    }

    /**
     * Shows one bullet line per saved note, or a placeholder when the array is empty.
     */
    private fun loadSaved(list: TextView) {
        thread { try { val arr = Api.arr(Api.get("/api/saved"))
            val sb = StringBuilder()
            for (i in 0 until arr.length()) sb.append("• ").append(arr.getJSONObject(i).optString("text")).append("\n")
            runOnUiThread { list.text = sb.toString().ifBlank { "Пока пусто — напиши заметку." } }
        } catch (e: Exception) { toast(e.message) } }
    }

    // --- уведомления ---
    private fun showNotices() {
        // A tap acts on the notice's kind. "group" opens the group chat with the id parsed from
        // "extra", or 0 if it is not a number. "like" switches to the feed tab. Anything else
        // opens a chat with the notice's user.
        header("Уведомления")
        val p = PageNoticesBinding.inflate(layoutInflater, b.container, false)
        putPage(p.root)
        val items = mutableListOf<JSONObject>()
        val adapter = PersonAdapter(items, true) { u, _ ->
            val kind = u.optString("kind"); val gid = u.optString("extra")
            val obj = u.optJSONObject("user") ?: u
            // Group chats opened from a notice get the notice's text as the chat name and no
            // avatar_id.
            if (kind == "group") startActivity(Intent(this, ChatActivity::class.java)
                .putExtra("group_id", gid.toIntOrNull() ?: 0).putExtra("name", u.optString("text")))
            else if (kind == "like") b.nav.selectedItemId = R.id.nav_feed
            else startActivity(Intent(this, ChatActivity::class.java).putExtra("user_id", obj.optInt("id"))
                .putExtra("name", obj.optString("name")).putExtra("avatar_id", Ui.avaId(obj)))
        }
        p.list.layoutManager = LinearLayoutManager(this)
        p.list.adapter = adapter
        p.refresh.setOnRefreshListener { loadNotices(p, items) }
        loadNotices(p, items)
    }

    /**
     * Fetches the notices and marks them read in the same worker run, then fills the list and
     * clears the notices badge.
     */
    private fun loadNotices(p: PageNoticesBinding, items: MutableList<JSONObject>) {
        p.refresh.isRefreshing = true
        thread { try {
            val arr = Api.arr(Api.get("/api/notices"))
            // Notices are marked read right after fetching. If the list request fails, nothing is
            // marked. The notices badge is then zeroed locally without waiting for the next poll;
            // the chats' badge keeps its count.
            Api.post("/api/notices/read")
            runOnUiThread {
                items.clear()
                for (i in 0 until arr.length()) {
                    val n = arr.getJSONObject(i)
                    // Call notices are left out of the list.
                    if (n.optString("kind") == "call") continue
                    // Adds "last" and "at" copies of text and created_at before the rows reach
                    // PersonAdapter.
                    n.put("last", n.optString("text")); n.put("at", n.optString("created_at"))
                    items.add(n)
                }
                p.list.adapter?.notifyDataSetChanged(); p.refresh.isRefreshing = false
                p.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                setBadges(b.nav.getBadge(R.id.nav_msg)?.number ?: 0, 0)
            }
        } catch (e: Exception) { toast(e.message); runOnUiThread { p.refresh.isRefreshing = false } } }
    }

    // --- обзор ---
    private fun showExplore() {
        header("Ещё", "Рисунок")
        val e = PageExploreBinding.inflate(layoutInflater, b.container, false)
        putPage(e.root)
        e.stats.text = "Загрузка…"
        e.cardSaved.setOnClickListener { openSaved() }
        e.cardDraw.setOnClickListener { drawPic.launch(Intent(this, DrawActivity::class.java)) }
        e.cardFriends.setOnClickListener { showPeople(false) }
        e.cardSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        e.cardFeed.setOnClickListener { b.nav.selectedItemId = R.id.nav_feed }
        e.cardChat.setOnClickListener { b.nav.selectedItemId = R.id.nav_msg }
        e.cardAbout.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Аура")
                .setMessage("Мессенджер и лента.\nРазработчики: Тимур, Вера, Нина и Лиза.\nТекст, фото, голос, видео, рисунки, группы.")
                .setPositiveButton("Ок", null).show()
        }
        thread { try {
            val r = Api.get("/api/explore")
            runOnUiThread { e.stats.text =
                "Друзья ${r.optInt("friends")} · группы ${r.optInt("groups")} · посты ${r.optInt("posts")} · заметки ${r.optInt("saved")}" }
        } catch (ex: Exception) { toast(ex.message) } }
    }

    /**
     * Set each time the settings page is built, so uploadAvatar can repaint the avatar on that
     * page.
     */
    private var profileBind: PageProfileBinding? = null

    // --- профиль ---
    private fun showProfile() {
        // Builds the settings page: profile fields, privacy, app lock, screen shield, server
        // address, themes, password, fingerprint login and logout. The local paint functions
        // re-read App flags, so each toggle only changes the flag and calls them again.
        header("Настройки")
        val p = PageProfileBinding.inflate(layoutInflater, b.container, false)
        profileBind = p
        putPage(p.root)
        Ui.paintAva(p.ava, App.myName, App.myAva, p.avaPhoto)
        // есть аватарка — открываем её, нет — выбираем новую
        p.ava.setOnClickListener { if (App.myAva > 0) PhotoActivity.open(this, App.myAva) else pickAvatar() }
        p.avaPhoto.setOnClickListener { if (App.myAva > 0) PhotoActivity.open(this, App.myAva) else pickAvatar() }
        p.name.setText(App.myName)
        p.login.text = if (App.myNick.isBlank()) "" else "@${App.myNick}"
        p.nickEdit.setText(App.myNick)
        // открытость профиля
        fun paintPrivacy() { p.btnPrivacy.text = if (App.profileOpen) "Профиль: открытый" else "Профиль: скрытый" }
        paintPrivacy()
        // The flag and label change before the request; a failed request only shows a toast.
        p.btnPrivacy.setOnClickListener {
            App.profileOpen = !App.profileOpen; paintPrivacy()
            thread { try { Api.post("/api/me", JSONObject().put("profile_open", App.profileOpen)) }
                catch (e: Exception) { toast(e.message) } }
        }
        p.server.text = "Аура Pro 6.1 · полная версия · Тимур, Вера, Нина и Лиза"
        p.btnServices.setOnClickListener { showMenu() }

        // код на вход в приложение: включён — выключаем, нет — заводим
        fun paintLock() {
            p.btnLock.text = if (App.lockOn) "Код доступа: включён" else "Код доступа: выключен"
            p.btnShield.text = if (App.shieldOn) "Скрыть экран: да" else "Скрыть экран: нет"
        }
        paintLock()
        p.btnLock.setOnClickListener {
            // Turning the code off clears pinHash. Turning it on hands over to LockActivity, and
            // the label is repainted when that screen closes.
            if (App.lockOn) { App.lockOn = false; App.pinHash = ""; paintLock(); toast("Код выключен") }
            else { lockPaint = ::paintLock // после настройки кода перерисовываем состояние
                // The "setup" extra asks LockActivity for setup; lockPaint points at this page's
                // paintLock for the result callback.
                lockSetup.launch(Intent(this, LockActivity::class.java).putExtra("setup", true)) }
        }
        p.btnShield.setOnClickListener {
            // Guard.shield is applied to this activity immediately after the flag flips.
            App.shieldOn = !App.shieldOn; Guard.shield(this); paintLock()
            toast(if (App.shieldOn) "Скриншоты скрыты" else "Скриншоты снова можно")
        }

        // адрес сервера: найти автоматически или ввести руками
        p.hostField.setText(App.server)
        p.hostStatus.text = "Сейчас: ${App.server}"
        // The auto path asks Api.ensureServer, the manual path passes the typed text to
        // Api.useManual. On success the field shows the returned host; on failure the status line
        // shows the error or "Нет связи". The same automatic check also runs once each time the
        // page opens.
        fun checkHost(auto: Boolean) {
            p.hostStatus.text = if (auto) "Ищу сервер…" else "Проверяю…"
            thread { try {
                val host = when {
                    auto -> Api.ensureServer()
                    else -> Api.useManual(p.hostField.text.toString())
                }
                runOnUiThread { p.hostField.setText(host); p.hostStatus.text = "Сервер: $host" }
            } catch (e: Exception) { runOnUiThread { p.hostStatus.text = e.message ?: "Нет связи" } } }
        }
        p.btnHostAuto.setOnClickListener { checkHost(true) }
        p.btnHostSave.setOnClickListener { checkHost(false) }

        // при открытии экрана проверяем сервер
        thread { try { val h = Api.ensureServer(); runOnUiThread { p.hostField.setText(h); p.hostStatus.text = "Сервер: $h" } }
            catch (e: Exception) { runOnUiThread { p.hostStatus.text = e.message ?: "Нет связи — впиши адрес" } } }

        // переключатели темы
        listOf(
            p.themeAura to (AuraTheme.AURA to (p.nameAura to p.markAura)),
            p.themeWhite to (AuraTheme.WHITE to (p.nameWhite to p.markWhite)),
            p.themeDark to (AuraTheme.DARK to (p.nameDark to p.markDark)),
            p.themeAuto to (AuraTheme.AUTO to (p.nameAuto to p.markAuto)),
            p.themeNight to (AuraTheme.NIGHT to (p.nameNight to p.markNight)),
            p.themeStyle to (AuraTheme.STYLE to (p.nameStyle to p.markStyle))
        ).forEach { (layout, w) ->
            AuraTheme.paintTheme(w.second.first, w.second.second, w.first)
            // Each list entry is layout to (theme to (name view to mark view)). For example,
            // themeDark gives w.first = AuraTheme.DARK, w.second.first = nameDark and
            // w.second.second = markDark, which paintTheme uses to show the current choice.
            layout.setOnClickListener { AuraTheme.set(this, w.first) }
        }

        p.btnAva.setOnClickListener { pickAvatar() }
        p.btnSave.setOnClickListener {
            // The nick is trimmed and loses one leading "@", so "  @anna " is sent as "anna". The
            // name sent is App.myName, not the text in the name field.
            val status = p.statusEdit.text.toString(); val nick = p.nickEdit.text.toString().trim().removePrefix("@")
            thread { try {
                val res = Api.post("/api/me", JSONObject().put("name", App.myName).put("status", status).put("nick", nick).put("profile_open", App.profileOpen))
                App.applyUser(res.optJSONObject("user")); toast("Сохранено")
                runOnUiThread { p.login.text = if (App.myNick.isBlank()) "" else "@${App.myNick}" }
            } catch (e: Exception) { toast(e.message) } }
        }
        p.btnPass.setOnClickListener {
            val old = p.oldPass.text.toString(); val np = p.newPass.text.toString()
            // Only the new password's length is checked here, at 8 characters or more; the old one
            // goes to the server as typed.
            if (np.length < 8) { toast("Пароль от 8 символов"); return@setOnClickListener }
            thread { try { Api.post("/api/password", JSONObject().put("old_password", old).put("password", np))
                runOnUiThread { p.oldPass.setText(""); p.newPass.setText(""); toast("Пароль обновлён") } }
            catch (e: Exception) { toast(e.message) } }
        }
        // вход по отпечатку на этом телефоне
        fun paintBio() {
            // The button is hidden when Bio.can says the device cannot use it. The label for whose
            // account it opens falls back from name to login to a fixed phrase.
            p.btnBio.text = if (App.bioOn) "Отпечаток: включён" else "Отпечаток: выключен"
            p.btnBio.visibility = if (Bio.can(this)) View.VISIBLE else View.GONE
            val who = App.myName.ifBlank { App.myLogin }.ifBlank { "этот аккаунт" }
            p.bioWho.text = "Отпечаток на этом телефоне открывает: $who\n" +
                (if (App.myAva > 0) "фото лица в учётке есть" else "фото лица ещё не снято — войди по лицу")
        }
        paintBio()
        p.btnBio.setOnClickListener {
            // Switching off clears bioToken. Switching on happens only in Bio.ask's success
            // callback, which copies the current App.token into bioToken and re-registers the
            // device. The failure callback shows its message.
            if (App.bioOn) { App.bioOn = false; App.bioToken = ""; paintBio(); toast("Вход по пальцу выключен") }
            else Bio.ask(this, "Включить отпечаток",
                { App.bioOn = true; App.bioToken = App.token
                  thread { try { Api.post("/api/device", JSONObject()
                          .put("device_id", App.deviceId()).put("via", "finger")) } catch (e: Exception) { } }
                  paintBio(); toast("Теперь можно входить пальцем") },
                { toast(it) })
        }

        // Logout asks for confirmation, then stops LinkWatch, clears the stored auth, opens the
        // login screen and finishes this activity.
        p.btnOut.setOnClickListener {
            // перед выходом спрашиваем подтверждение
            AlertDialog.Builder(this).setTitle("Выйти?")
                .setMessage("Сессия на этом телефоне закроется.")
                .setPositiveButton("Выйти") { _, _ ->
                    LinkWatch.stop(this); App.clearAuth()
                    startActivity(Intent(this, LoginActivity::class.java)); finish()
                }
                .setNegativeButton("Остаться", null).show()
        }

        // Refreshes the page from /api/me each time it opens. Nothing is repainted when the user
        // object is missing.
        thread { try {
            val user = Api.get("/api/me").optJSONObject("user")
            App.applyUser(user)
            runOnUiThread {
                if (user != null) {
                    // The login label prefers the nick, falls back to the login, and is left empty
                    // when both are blank.
                    p.name.setText(user.optString("name")); p.login.text = user.optString("nick").ifBlank { user.optString("login") }.let { if (it.isBlank()) "" else "@$it" }; p.nickEdit.setText(user.optString("nick"))
                    // The privacy flag is overwritten only when the server includes the key;
                    // otherwise the local value stays.
                    if (user.has("profile_open")) App.profileOpen = user.optBoolean("profile_open")
                    paintPrivacy()
                    p.status.text = user.optString("status"); p.statusEdit.setText(user.optString("status"))
                    Ui.paintAva(p.ava, user.optString("name"), user.optInt("avatar_id"), p.avaPhoto)
                    refreshHead()
                }
            }
        } catch (e: Exception) { toast(e.message) } }
    }

    /**
     * Wraps the toast in runOnUiThread, so the worker threads' catch blocks can call it directly.
     * A null message shows "Ошибка".
     */
    private fun toast(m: String?) = runOnUiThread {
        Toast.makeText(
            this,
            m ?: "Ошибка",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
