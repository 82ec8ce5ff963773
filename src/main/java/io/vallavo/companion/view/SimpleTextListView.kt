/*
 * Vertical list that shows each string passed to setData as a single-line, end-ellipsized row.
 * Text size, color and an optional left icon come from XML attributes read once in init. The inner
 * adapter reads those fields whenever it creates a row, and setData replaces the whole list and
 * rebinds every row.
 */
package io.vallavo.companion.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.companion.ResourceIds
import io.vallavo.companion.R

class SimpleTextListView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private val textAdapter: TextAdapter
    /**
     * Pixels, not sp: read with getDimensionPixelSize and applied with COMPLEX_UNIT_PX, so 14sp at
     * a scaled density of 2.0 is stored as 28 and drawn at 28 px, not scaled twice.
     */
    private var textSize = 10
    private var textColor = Color.BLACK
    private var iconResId = 0

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, ResourceIds.simpleTextListViewAttrs, 0, 0)
        // The finally block recycles the TypedArray even if a read throws.
        try {
            textSize = typedArray.getDimensionPixelSize(
                R.styleable.SimpleTextListView_listTextSize, textSize
            )
            textColor = typedArray.getColor(R.styleable.SimpleTextListView_listTextColor, textColor)
            iconResId = typedArray.getResourceId(R.styleable.SimpleTextListView_listIcon, 0)
        } finally {
            typedArray.recycle()
        }

        textAdapter = TextAdapter()
        adapter = textAdapter

        layoutManager = LinearLayoutManager(context)
    }

    fun setData(data: List<String>) {
        textAdapter.setItems(data)
        // notifyDataSetChanged rebinds all rows, since the adapter tracks no per-item changes.
        textAdapter.notifyDataSetChanged()
    }

    private inner class TextAdapter : RecyclerView.Adapter<TextViewHolder>() {

        private val items = mutableListOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            val view = TextView(parent.context)
            view.setTextColor(textColor)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            view.setMaxLines(1)
            view.typeface = ResourcesCompat.getFont(parent.context, R.font.inter_regular)
            view.setLines(1)
            view.ellipsize = TextUtils.TruncateAt.END

            if (iconResId != 0) {
                // The icon goes on the left at its intrinsic size; 0 means no listIcon attribute
                // was given.
                view.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
            }
            return TextViewHolder(view)
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(data: List<String>) {
            items.clear()
            // Items are copied into the adapter's own list, so later changes to the caller's list
            // are not shown until setData runs again.
            items.addAll(data)
        }
    }

    private inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(text: String) {
            (itemView as? TextView)?.text = text
        }
    }


}
