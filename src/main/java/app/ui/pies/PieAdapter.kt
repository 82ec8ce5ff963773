/*
 * Shows LocalPie items in a RecyclerView, each row with an optional selection checkbox. items and
 * selectedPies hold the displayed state. Whole-list changes go through DiffUtil, so only changed
 * rows are rebound, while selection-mode toggles update attached holders in place through
 * boundHolders. Thumbnail updates arrive through the observer registered at construction and are
 * posted to the main thread as item changes. unregisterThumbnailListener removes that
 * registration.
 */
package app.ui.pies

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.data.local.LocalPie
import app.data.local.ThumbnailLoader
import app.ui.MainThreadExecutor
import io.vallavo.companion.R

class PieAdapter(
    private val thumbnailManager: ThumbnailLoader,
    private val listener: PieListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var isSelectionMode = false

    private val items = ArrayList<LocalPie>()
    private val selectedPies = LinkedHashSet<LocalPie>()
    private val thumbnailCallback: ThumbnailCallback = ThumbnailCallback()
    /**
     * Holds the holders currently attached to the window, kept in step by the attach and detach
     * callbacks, so setSelectionMode reaches every visible row.
     */
    private val boundHolders = hashSetOf<PieViewHolder>()

    init {
        this.thumbnailManager.addObserver(this.thumbnailCallback)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_pie, parent, false)
        return PieViewHolder(view, this.thumbnailManager, this.listener)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        if (holder is PieViewHolder) {
            val pd = items[position]
            holder.bind(pd, this.isSelectionMode, this.selectedPies.contains(pd))
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is PieViewHolder) {
            boundHolders += holder
            // A recycled holder may have been bound under an older selection mode, so its checkbox
            // is brought up to date on attach.
            refreshHolder(holder)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PieViewHolder) {
            boundHolders -= holder
        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    fun setPieSelected(pie: LocalPie, isSelected: Boolean) {
        // Lookup uses LocalPie equality, unlike indexOfPie, which matches by id.
        val index = this.items.indexOf(pie)
        if (isSelected) {
            this.selectedPies.add(pie)
        } else {
            this.selectedPies.remove(pie)
        }
        notifyItemChanged(index)
    }

    fun setPies(pies: List<LocalPie>, selectedPies: Set<LocalPie>) {
        // The callback holds references to items and this.selectedPies, so the diff must be
        // computed before they are cleared and refilled. Computed afterwards, the old lists would
        // already equal the new ones and no change would be found.
        val callback = PieDiffCallback(items, pies, this.selectedPies, selectedPies)
        val result = DiffUtil.calculateDiff(callback)
        this.items.clear()
        this.items.addAll(pies)
        this.selectedPies.clear()
        this.selectedPies.addAll(selectedPies)
        result.dispatchUpdatesTo(this)
    }

    fun clearSelectedPies() {
        // Old and new rows are the same, so only content changes are reported, and a row differs
        // exactly when it is currently selected. For example, 5 rows with 2 selected yield 2
        // change notifications. selectedPies is cleared only after calculateDiff has read it.
        val callback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return items.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return true
            }

            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                val pie = items[oldPos]
                return !selectedPies.contains(pie)
            }
        }
        val result = DiffUtil.calculateDiff(callback)
        this.selectedPies.clear()
        result.dispatchUpdatesTo(this)
    }

    fun unregisterThumbnailListener() {
        this.thumbnailManager.removeObserver(this.thumbnailCallback)
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.isSelectionMode = selectionMode
        refreshBoundHolders()
    }

    fun isSelectionMode(): Boolean {
        return this.isSelectionMode
    }

    private fun indexOfPie(pie: LocalPie): Int {
        // Matches by id, so a pie whose other fields changed still finds its row.
        for (i in items.indices) {
            if (items[i].id == pie.id) {
                return i
            }
        }
        return -1
    }

    private fun refreshBoundHolders() {
        for (holder in boundHolders) {
            refreshHolder(holder)
        }
    }

    private fun refreshHolder(holder: PieViewHolder) {
        var pd = holder.getPieDescriptor()
        if (pd != null) {
            holder.updateSelection(isSelectionMode(), selectedPies.contains(pd))
        }
    }

    private fun scheduleRefresh(pie: LocalPie) {
        // The index is looked up when the posted block runs, so list changes made in between
        // count, and a pie no longer listed is ignored.
        MainThreadExecutor.runOnMainThread {
            val index = this.indexOfPie(pie)
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }
    }

    private inner class ThumbnailCallback : ThumbnailLoader.ThumbnailObserver {
        override fun onThumbnailChanged(pd: LocalPie, thumbnail: Bitmap) {
            this@PieAdapter.scheduleRefresh(pd)
        }
    }
}
