/*
 * Feeds a RecyclerView whose row 0 is a header view supplied by the caller and whose later rows
 * are posts built from JSON objects, so adapter positions are one ahead of indexes into items.
 * Each post row is bound from the object's user, text, likes, comments and media_id fields. Like
 * and comment taps go back to the caller through onLike and onComment, while the profile, chat and
 * full-screen photo are opened straight from the row.
 */
package ru.mirario.vk

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Лента постов.
 * Шапка — это отдельный первый вью-тайп, биндим её не здесь.
 */
class PostAdapter(
    private val items: List<JSONObject>,
    private val head: View,
    private val onLike: (JSONObject) -> Unit,
    private val onComment: (JSONObject) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One extra row for the header: 3 posts give 4 rows, and an empty list still shows the header.
     */
    override fun getItemCount() = items.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            (head.parent as? ViewGroup)?.removeView(head)
            return HeadVH(head)
        }
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows need no binding here; only VH rows go on.
        if (holder !is VH) return
        // position - 1 undoes the header offset, so row 1 shows items[0].
        val p = items[position - 1]
        val u = p.optJSONObject("user")
        val name = u?.optString("name") ?: ""

        Ui.paintAva(holder.ava, name, Ui.avaId(u), holder.avaPhoto)
        holder.name.text = name
        val nick = u?.optString("nick") ?: ""
        // nick takes priority and a blank nick falls back to login, so nick "" and login "ivan"
        // give "@ivan", while a handle containing "@" is shown as empty.
        val handle = nick.ifBlank { u?.optString("login") ?: "" }
        holder.handle?.text = if (handle.isBlank() || handle.contains("@")) "" else "@$handle"
        holder.time.text = Ui.shortTime(p.optString("created_at"))

        val text = p.optString("text")
        holder.text.text = text
        holder.text.visibility = if (text.isBlank()) View.GONE else View.VISIBLE

        val lk = p.optInt("likes")
        // Zero likes shows a bare heart and 5 shows "♡ 5".
        holder.like.text = if (lk > 0) "♡ $lk" else "♡"
        val isLiked = p.optBoolean("liked")
        // Colours and listeners are set on every bind because holders are reused for other posts.
        holder.like.setTextColor(AuraTheme.color(holder.itemView.context, if (isLiked) R.attr.auraLike else R.attr.auraMuted))
        holder.like.setOnClickListener { onLike(p) }
        val cm = p.optInt("comments")
        holder.comment.text = if (cm > 0) "↩ $cm" else "↩"
        holder.comment.setOnClickListener { onComment(p) }

        // фото поста со скруглёнными углами
        val mediaId = p.optInt("media_id")
        // 16 dp converted to pixels, so at density 2.0 the corner radius is 32 px.
        Ui.round(holder.photo, 16f * holder.photo.resources.displayMetrics.density)
        Media.show(holder.photo, mediaId)

        // кнопка подписки (ведёт в чат) — только у чужого поста
        val uid = u?.optInt("id") ?: 0
        // Shown only when the author id is positive and differs from App.myId.
        holder.follow?.visibility = if (uid > 0 && uid != App.myId) View.VISIBLE else View.GONE
        holder.follow?.setOnClickListener {
            if (uid > 0) holder.itemView.context.startActivity(Intent(holder.itemView.context, ChatActivity::class.java)
                .putExtra("user_id", uid).putExtra("name", name).putExtra("avatar_id", Ui.avaId(u)))
        }

        // тап по аве / имени → профиль автора
        val openProfile = View.OnClickListener {
            // The avatar and name views share this listener, and taps do nothing for an author
            // without a positive id.
            if (uid > 0) ProfileActivity.open(holder.itemView.context, uid, name, Ui.avaId(u))
        }
        holder.ava.setOnClickListener(openProfile)
        holder.avaPhoto.setOnClickListener(openProfile)
        holder.name.setOnClickListener(openProfile)
        // тап по фото → открыть на весь экран
        holder.photo.setOnClickListener {
            // Posts with media_id 0 get no full-screen view, and PhotoActivity would also close
            // itself for such an id.
            if (mediaId > 0) holder.itemView.context.startActivity(Intent(holder.itemView.context, PhotoActivity::class.java)
                .putExtra("media_id", mediaId))
        }
    }

    /**
     * Holds the header view with no fields, and onBindViewHolder leaves it untouched.
     */
    class HeadVH(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Looks up each child view once per inflated row so that later binds avoid repeated
     * findViewById calls.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ava: TextView = v.findViewById(R.id.ava)
        val name: TextView = v.findViewById(R.id.name)
        val time: TextView = v.findViewById(R.id.time)
        val text: TextView = v.findViewById(R.id.text)
        /**
         * handle and follow are nullable because findViewById returns null when the layout has no
         * such id.
         */
        val handle: TextView? = v.findViewById(R.id.handle)
        val like: TextView = v.findViewById(R.id.like)
        val comment: TextView = v.findViewById(R.id.comment)
        val photo: android.widget.ImageView = v.findViewById(R.id.photo)
        val avaPhoto: android.widget.ImageView = v.findViewById(R.id.avaPhoto)
        val follow: TextView? = v.findViewById(R.id.follow)
    }
}
