/*
 * Feeds a RecyclerView rail of channels. actualizar replaces the whole list and triggers a full
 * rebind. Each wrapper FrameLayout is sized once when its holder is created. On each bind, the
 * wrapper is filled with a fresh view from the crear callback. The wrapper's tag holds the bound
 * CanalInfo, and posicionDe maps a channel id back to its adapter position.
 */
package com.ixdetra.tvweb

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter del carril de canales.
 * Cada item ocupa 1/8 del ancho útil y alberga la vista creada por [crear].
 */
class CanalAdapter(
    private val crear: (CanalInfo, Int) -> View,
) : RecyclerView.Adapter<CanalAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Owned copy of the list, replaced wholesale by actualizar.
     */
    private val items = mutableListOf<CanalInfo>()

    fun actualizar(lista: List<CanalInfo>) {
        items.clear()
        items.addAll(lista)
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when no item has that id.
     */
    fun posicionDe(id: Int): Int = items.indexOfFirst { it.id == id }

    override fun getItemCount(): Int = items.size

    /**
     * Uses the channel id as the item id, so duplicate ids in the list give duplicate item ids.
     */
    override fun getItemId(position: Int): Long = items[position].id.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = FrameLayout(parent.context).apply {
            clipChildren = false
        }
        // Falls back to the screen width while the parent has not been laid out yet.
        val ancho = if (parent.width > 0) parent.width else parent.resources.displayMetrics.widthPixels
        val usable = ancho - 152
        // A width of 1920 gives usable 1768 and an item width of 221; narrow parents are floored
        // at 120.
        val itemW = (usable / 8).coerceAtLeast(120)
        // Height keeps a 168:195 ratio and is scaled by 1.2, so a width of 221 gives a height of
        // 228.
        val itemH = (itemW * 168f / 195f * 1.2f).toInt()
        wrapper.layoutParams = RecyclerView.LayoutParams(itemW, itemH).apply {
            rightMargin = 6
        }
        return Holder(wrapper)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val info = items[position]
        val wrapper = holder.itemView as FrameLayout
        // Removes the previous child so a recycled wrapper holds only the newly created view.
        wrapper.removeAllViews()
        wrapper.addView(
            crear(info, position),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        )
        wrapper.tag = info
    }
}
