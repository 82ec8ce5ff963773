/*
 * Holds one pie row: name, modified date, thumbnail and a selection checkbox. bind fills every
 * view for a pie, while updateSelection touches only the checkbox, so the adapter can change
 * selection state without rebinding. Taps on the row or on the checkbox both report onPieClick for
 * the bound pie, and long presses report onPieLongClick.
 */
package app.ui.pies

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import app.data.local.LocalPie
import app.data.local.ThumbnailLoader
import app.ui.DateFormatter
import io.vallavo.companion.R
import io.vallavo.companion.view.FullPieThumbnailView

internal class PieViewHolder(
    itemView: View,
    private val thumbnailManager: ThumbnailLoader,
    private val listener: PieListener,
) : RecyclerView.ViewHolder(itemView) {

    private val checkBox: AppCompatCheckBox
    private val nameView: TextView
    private val dateView: TextView
    private val thumbnailView: FullPieThumbnailView
    private var pd: LocalPie? = null
    private var isSelectable: Boolean = false
    private var isSelected: Boolean = false

    fun getPieDescriptor():  LocalPie? {
        return this.pd
    }

    init {
        // The !! assertions make construction throw if item_pie lacks any of these ids.
        this.checkBox = itemView.findViewById(R.id.cb_pie_select)!!
        this.checkBox.setButtonDrawable(R.drawable.selector_checkbox)
        this.nameView = itemView.findViewById(R.id.label_name)!!
        this.dateView = itemView.findViewById(R.id.label_modifiedTime)!!
        this.thumbnailView = itemView.findViewById(R.id.image_thumbnail)!!
        itemView.setOnClickListener { view -> handleClick(view) }
        this.checkBox.setOnClickListener { view -> handleClick(view) }
        // While no pie is bound yet, the handler returns false and leaves the press unconsumed.
        itemView.setOnLongClickListener { view ->
            val pd = this.pd ?: return@setOnLongClickListener false

            listener.onPieLongClick(pd)
            return@setOnLongClickListener true
        }
    }

    fun bind(
        pie: LocalPie,
        isSelectionMode: Boolean,
        isSelected: Boolean,
    ) {
        pd = pie
        isSelectable = isSelectionMode
        this.isSelected = isSelected
        nameView.text = this.pd?.name
        // Holders are reused, so a missing modified date has to blank the field rather than leave
        // the previous pie's date showing.
        pd?.modifiedDate?.let { modifiedDate ->
            dateView.text = DateFormatter.formatFullDateTime(itemView.context, modifiedDate)
        }?: run {
            dateView.text = ""
        }
        thumbnailView.setImageBitmap(thumbnailManager.getThumbnail(pie))
        updateCheckBox()
    }

    fun updateSelection(isSelectable: Boolean, isSelected: Boolean) {
        // Skips the checkbox update when nothing changed, since refreshHolder calls this for every
        // attached row.
        if (isSelectable != this.isSelectable || isSelected != this.isSelected) {
            this.isSelectable = isSelectable
            this.isSelected = isSelected
            updateCheckBox()
        }
    }

    private fun handleClick(view: View) {
        pd?.let { listener.onPieClick(it) }
    }

    private fun updateCheckBox() {
        // GONE rather than INVISIBLE, so outside selection mode the checkbox takes no space.
        checkBox.visibility = if (isSelectable) View.VISIBLE else View.GONE
        checkBox.isChecked = isSelected
    }

}
