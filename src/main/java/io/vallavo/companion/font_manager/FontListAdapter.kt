/*
 * Feeds a RecyclerView from a RankedMultiset of font nodes and a groups map, and adds one
 * placeholder row after the last node. Nodes flagged isKeyOnly are group rows whose FontItem is
 * looked up by key in groups. Other nodes carry their FontItem directly. Every row uses the same
 * layout, and FontViewHolder shows or hides views per row kind and reports taps to the
 * FontItemListener by adapter position.
 */
package io.vallavo.companion.font_manager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import app.cache.RankedMultiset
import io.vallavo.companion.R

internal class FontListAdapter(private val listener: FontItemListener) : RecyclerView.Adapter<FontListAdapter.FontViewHolder>() {

    /**
     * Replaced as a whole by updateData; positions 0 until items.size map one-to-one onto its
     * nodes.
     */
    private var items = RankedMultiset<String, FontItem>()
    private var groups = HashMap<String, FontItem>()

    // One extra row at the end of the list for the placeholder.
    private val placeholder = 1

    fun updateData(groups: HashMap<String, FontItem>, items: RankedMultiset<String, FontItem>) {
        this.groups = groups
        this.items = items
        notifyDataSetChanged()
    }

    fun insertItemRange(positionStart: Int, itemCount: Int) {
        notifyItemRangeInserted(positionStart + placeholder, itemCount)
    }

    fun removeItemRange(positionStart: Int, itemCount: Int) {
        notifyItemRangeRemoved(positionStart + placeholder, itemCount)
    }

    /**
     * The placeholder is the row at index items.size, which exists because getItemCount adds one:
     * with 3 nodes, positions 0 to 2 are nodes and 3 is the placeholder. That test comes first so
     * getNode is never asked for index 3.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == items.size -> ITEM_VIEW_TYPE_PLACEHOLDER
            items.getNode(position).isKeyOnly -> ITEM_VIEW_TYPE_GROUP
            else -> ITEM_VIEW_TYPE_FILE
        }
    }

    /**
     * viewType is not read: every row inflates item_font, and the bind methods toggle its views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_font, parent, false)

        return FontViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        if (position == items.size) {
            holder.bindPlaceholder()
        } else {
            val entry = items.getNode(position)
            if (entry.isKeyOnly) {
                val groupItem = groups[entry.key]
                if (groupItem != null) {
                    holder.bind(groupItem)
                }
            } else {
                holder.bind(entry.item)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size + placeholder
    }

    interface FontItemListener {
        fun onSelectionChanged(position: Int, checked: Boolean)
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
    }

    inner class FontViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {

        private val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.cb_font_select)!!
        private val nameText: TextView = itemView.findViewById(R.id.tv_font_name)!!
        private val groupIcon: ImageView = itemView.findViewById(R.id.iv_font_group)!!
        private val border: View = itemView.findViewById(R.id.view_font_border)!!

        /**
         * Only the row click is wired here. bind adds long click too, and both must be set again
         * after bindPlaceholder clears them on a recycled holder.
         */
        init {
            checkBox.setButtonDrawable(R.drawable.selector_checkbox)
            checkBox.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * The checked state is written even when the box is hidden, so a recycled holder never
         * shows another row's mark once select mode turns on.
         */
        private fun updateCheckState(inSelectMode: Boolean, markedForDeletion: Boolean) {
            checkBox.visibility = if (inSelectMode) View.VISIBLE else View.GONE
            checkBox.isChecked = markedForDeletion
        }

        /**
         * Shows only the border and drops both click listeners, so the placeholder row triggers no
         * listener callbacks.
         */
        fun bindPlaceholder() {
            checkBox.visibility = View.GONE
            nameText.visibility = View.GONE
            groupIcon.visibility = View.GONE
            border.visibility = View.VISIBLE
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener(null)
        }

        /**
         * A FontItem with no fontEntry is drawn as a group, with the folder icon chosen by
         * expanded and the border shown.
         */
        fun bind(entry: FontItem) {
            updateCheckState(entry.inSelectMode, entry.markedForDeletion)
            nameText.visibility = View.VISIBLE
            nameText.text = entry.getDisplayName()
            if (entry.fontEntry == null) {
                if (entry.expanded) {
                    groupIcon.setImageResource(R.drawable.ic_folder_selected)
                } else {
                    groupIcon.setImageResource(R.drawable.ic_folder)
                }
                groupIcon.visibility = View.VISIBLE
                border.visibility = View.VISIBLE
            } else {
                groupIcon.visibility = View.GONE
                border.visibility = View.GONE
            }
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        /**
         * A checkbox click arrives after the box has toggled, so isChecked is already the new
         * state.
         */
        override fun onClick(view: View?) {
            if (view == null) {
                return
            }
            when {
                view === itemView -> listener.onItemClick(adapterPosition)
                view === checkBox -> listener.onSelectionChanged(adapterPosition, checkBox.isChecked)
                else -> return
            }
        }

        /**
         * Returning true consumes the press, so no click follows it.
         */
        override fun onLongClick(view: View?): Boolean {
            if (view == null) {
                return false
            }
            listener.onItemLongClick(adapterPosition)
            return true
        }
    }

    companion object {
        private const val ITEM_VIEW_TYPE_GROUP = 1
        private const val ITEM_VIEW_TYPE_FILE = 2
        private const val ITEM_VIEW_TYPE_PLACEHOLDER = 3
    }
}
