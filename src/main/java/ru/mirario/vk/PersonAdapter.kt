package ru.mirario.vk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/** Список для чатов, групп и друзей; строки section/archive — с отдельной разметкой. */
class PersonAdapter(
    private val items: List<JSONObject>,
    private val dialogs: Boolean,
    // второй аргумент — действие: chat | profile | menu | join | friend | cancel | accept | decline | archiveBox
    private val click: (p: JSONObject, action: String) -> Unit
) : RecyclerView.Adapter<PersonAdapter.VH>() {

    /**
     * Section and archive rows share item_section (type 2). Every other row uses item_person (type
     * 1).
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].optString("kind") == "section" || items[position].optString("kind") == "archive") 2 else 1

    /**
     * All views are nullable because the two layouts hold different subsets of these ids.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ava: TextView? = v.findViewById(R.id.ava)
        val avaPhoto: ImageView? = v.findViewById(R.id.avaPhoto)
        val name: TextView? = v.findViewById(R.id.name)
        val sub: TextView? = v.findViewById(R.id.sub)
        val action: TextView? = v.findViewById(R.id.action)
        val time: TextView? = v.findViewById(R.id.time)
        val unread: TextView? = v.findViewById(R.id.unread)
    }

    override fun onCreateViewHolder(p: ViewGroup, type: Int): VH {
        val layout = if (type == 2) R.layout.item_section else R.layout.item_person
        return VH(LayoutInflater.from(p.context).inflate(layout, p, false))
    }
    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val x = items[i]
        // Header rows stop here. Only the archive row reacts to a tap, with "archiveBox".
        if (x.optString("kind") == "section" || x.optString("kind") == "archive") {
            // «Архив» — строка навигации, не диалог
            val n = x.optInt("count")
            h.name?.text = if (x.optString("kind") == "archive") "Архив · $n" else x.optString("title")
            h.itemView.setOnClickListener { if (x.optString("kind") == "archive") click(x, "archiveBox") }
            return
        }
        // карточка человека может лежать в поле user; у группы название берём из title строки
        val isGroup = x.optString("kind") == "group"
        // The row's own fields are used when it has no nested "user" object.
        val u = x.optJSONObject("user") ?: x
        val name = if (isGroup) x.optString("title").ifBlank { u.optString("name") }
                   else u.optString("name")
        h.ava?.let { Ui.paintAva(it, name, Ui.avaId(u), h.avaPhoto) }
        h.name?.text = name
        // короткое время; если at пустое — берём created_at
        h.time?.text = Ui.shortTime(x.optString("at").ifBlank { x.optString("created_at") })
        val unread = x.optInt("unread")
        // Counts above 9 show as "9+", e.g. 12 becomes "9+".
        if (unread > 0) { h.unread?.visibility = View.VISIBLE; h.unread?.text = if (unread > 9) "9+" else "$unread" }
        else h.unread?.visibility = View.GONE
        // строка под именем: из диалога — последнее сообщение, из ленты — кто человек
        h.sub?.text = when {
            isGroup -> x.optString("last").ifBlank {
                "${x.optInt("members")} участников · ${x.optString("about")}"
            }
            dialogs -> x.optString("last")
            else -> {
                // пометки muted/blocked, иначе статус или ник
                val nick = u.optString("nick").ifBlank { u.optString("login") }
                    .let { if (it.isNotBlank() && !it.contains("@")) "@$it" else "" }
                val flags = listOfNotNull(
                    if (x.optBoolean("muted")) "без звука" else null,
                    if (x.optBoolean("blocked")) "в ЧС" else null)
                // Priority is mute/block flags, then status, then nick.
                flags.joinToString(" · ").ifBlank { u.optString("status").ifBlank { nick } }
            }
        }
        // кнопка действия: вступить, принять или отменить заявку, добавить в друзья
        val rel = u.optString("relation")
        // Order matters: a group the user doesn't own shows "Вступить" before any relation check,
        // and an incoming request beats every other relation.
        h.action?.text = when {
            isGroup && !x.optBoolean("mine") -> "Вступить"
            rel == "in" || x.optBoolean("req") -> "принять"
            rel == "out" -> "отмена"
            rel == "friends" -> ""
            isGroup -> ""          // своя группа — просто чат, без «в друзья»
            dialogs -> ""          // в диалогах кнопки «в друзья» нет
            else -> "в друзья"
        }
        // A blank label hides the button.
        h.action?.visibility = if (h.action?.text.isNullOrBlank()) View.GONE else View.VISIBLE
        // нажали само действие — для него своя команда
        val actionKind = when {
            isGroup && x.optBoolean("mine") -> "chat"
            isGroup -> "join"
            rel == "in" || x.optBoolean("req") -> "accept"
            rel == "out" -> "cancel"
            dialogs -> "chat"
            else -> "friend"
        }
        h.action?.setOnClickListener { click(x, actionKind) }
        // в группе действие и есть отправка заявки — тап по строке её тоже шлёт
        h.itemView.setOnClickListener { click(x, if (isGroup && !x.optBoolean("mine")) "join" else "chat") }
        if (!isGroup) {
            // у человека тап по аватарке открывает профиль
            val toProfile = View.OnClickListener { click(x, "profile") }
            h.ava?.setOnClickListener(toProfile)
            h.avaPhoto?.setOnClickListener(toProfile)
            // Returning true consumes the long press, so no ordinary click follows. An incoming
            // request is declined here instead of opening anything.
            h.itemView.setOnLongClickListener {
                when {
                    rel == "in" || x.optBoolean("req") -> click(x, "decline")
                    dialogs -> click(x, "menu")
                    else -> click(x, "profile")
                }
                true
            }
        } else {
            // this holder may have shown a person: their avatar and long-press actions go
            listOfNotNull(h.ava, h.avaPhoto).forEach { it.setOnClickListener(null); it.isClickable = false }
            h.itemView.setOnLongClickListener(null)
        }
    }
}
