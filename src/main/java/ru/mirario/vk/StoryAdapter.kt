/*
 * Binds a list of story JSON objects to circular avatar cells. The item whose id is 0 is drawn as
 * an add button, and every other item as a user's story. Each tap hands the bound object back to
 * the click callback, which can tell the add item apart by its id.
 */
package ru.mirario.vk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONObject

/** Кружки историй: элемент с id 0 — "+" для новой истории, остальные — истории пользователей. */
class StoryAdapter(
    private val items: List<JSONObject>,
    private val click: (JSONObject) -> Unit
) : RecyclerView.Adapter<StoryAdapter.VH>() {
    /**
     * Looks up the cell's subviews once per inflated view, so binding does no further lookups.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ava: TextView = v.findViewById(R.id.ava)
        val avaPhoto: ImageView = v.findViewById(R.id.avaPhoto)
        val name: TextView = v.findViewById(R.id.name)
        val ring: View = v.findViewById(R.id.ring)
        val plus: TextView = v.findViewById(R.id.plusMark)
    }
    override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_story, parent, false))
    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: VH, pos: Int) {
        val story = items[pos]
        val userId = story.optInt("id")
        if (userId == 0) {                       // "+" — добавить историю
            h.ava.text = "＋"; h.ava.setTextColor(0xFFFFFFFF.toInt())
            h.ava.background = h.itemView.context.getDrawable(R.drawable.bg_plus_story)
            // The photo is hidden and cleared because a recycled cell may still hold a previous
            // story's image.
            h.avaPhoto.visibility = View.GONE; h.avaPhoto.setImageDrawable(null)
            h.ring.setBackgroundResource(R.drawable.bg_plus_ring); h.plus.visibility = View.VISIBLE
            h.name.text = "История"
        } else {
            val u = story.optJSONObject("user")
            // The default name is used only when there is no nested user object. A user object
            // that lacks a name yields an empty string instead.
            val name = u?.optString("name") ?: "Аура"
            // фото истории приоритетнее аватарки, если задано; иначе — аватарка
            val photo = story.optInt("media_id").let { if (it > 0) it else Ui.avaId(story) }
            Ui.paintAva(h.ava, name, photo, h.avaPhoto)
            h.ring.setBackgroundResource(R.drawable.bg_story_ring); h.plus.visibility = View.GONE
            h.name.text = name
        }
        h.itemView.setOnClickListener { click(story) }
    }
}
