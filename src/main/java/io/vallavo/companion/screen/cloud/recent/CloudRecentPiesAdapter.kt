/*
 * Shows recently opened cloud pies in a RecyclerView, one row per SelectableRecentCloudPie. Each
 * row looks up the library pie by the recent entry's id and fills in the name, creator and space,
 * relative open date and thumbnail. Thumbnails load on a background dispatcher in the given
 * lifecycle scope and are set back on the main thread. Each holder keeps its load job so a rebind
 * cancels the earlier one. Taps, long presses and checkbox clicks are only reported to
 * PieItemListener; the selection state shown is read from the items, so the listener's owner must
 * update the items and notify the adapter.
 */
package io.vallavo.companion.screen.cloud.recent

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.cloud.CloudThumbnailManager
import app.library.PieLibrary
import app.cloud.pie.CloudPie
import app.data.recent.RevisionDao
import app.ui.AnalyticsTracker
import app.ui.DateFormatter
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.view.PieThumbnailView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CloudRecentPiesAdapter(
    private val coroutineScope: LifecycleCoroutineScope,
    private val listener: PieItemListener
) : RecyclerView.Adapter<CloudRecentPiesAdapter.ItemViewHolder>() {
    companion object {
        private const val TAG = "d"
    }

    interface PieItemListener {
        fun onItemCheckedChanged(position: Int, selected: Boolean)
        fun onItemLongClick(position: Int)
        fun onItemOpened()
    }

    private val pieRepository: PieLibrary = AppContainer.getInstance().cloudPieRepo
    private val thumbnailRepository: CloudThumbnailManager = AppContainer.getInstance().cloudThumbnailManager
    private val ownerRepository: RevisionDao = AppContainer.getInstance().cloudPieRevisionDao

    /**
     * Replaced only through setPies. Positions handed to the listener index into this list.
     */
    private var pies: List<SelectableRecentCloudPie> = emptyList()

    override fun getItemCount(): Int {
        return pies.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cloud_pie_list, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(pies[position], position)
    }

    /**
     * Only swaps the list and triggers no redraw, so the caller must follow with a notify call
     * such as notifyDataSetChanged.
     */
    fun setPies(pies: List<SelectableRecentCloudPie>) {
        this.pies = pies
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val selectCheckBox =
            itemView.findViewById<AppCompatCheckBox>(R.id.cb_recent_pie_select)!!
        private val nameLabel = itemView.findViewById<AppCompatTextView>(R.id.label_name)!!
        private val creatorLabel = itemView.findViewById<AppCompatTextView>(R.id.label_creator)!!
        private val dateLabel = itemView.findViewById<AppCompatTextView>(R.id.label_date)!!
        private val thumbnailView = itemView.findViewById<PieThumbnailView>(R.id.image_thumbnail)!!
        /**
         * Built at most once per holder, and only when a password-protected pie is bound. It is
         * null if the drawable cannot be loaded.
         */
        private val lockIcon by lazy {
            AppCompatResources.getDrawable(itemView.context, R.drawable.ic_lock)?.toBitmap()
        }
        /**
         * The thumbnail load started by the last bind. It is kept so that a recycled holder can
         * cancel a load meant for its previous row.
         */
        private var thumbnailJob: Job? = null

        init {
            selectCheckBox.setButtonDrawable(R.drawable.selector_checkbox)
        }

        private fun formatCreator(context: Context, pie: CloudPie): CharSequence {
            return if (pie.personalSpace) {
                "@${pie.creatorUsername} / ${context.getString(R.string.cloud_personal_space)}"
            } else if (pie.projectId == null || pie.projectName == null) {
                "@${pie.creatorUsername}"
            } else {
                "@${pie.creatorUsername} / ${pie.projectName}"
            }
        }

        private fun getLockBitmap(): Bitmap? {
            return lockIcon
        }

        /**
         * Requests the opposite of the item's current flag and leaves the item unchanged; the
         * checkbox follows only after the listener's owner updates the data and rebinds.
         */
        private fun toggleSelection(data: SelectableRecentCloudPie, position: Int) {
            listener.onItemCheckedChanged(position, !data.selected)
        }

        /**
         * In select mode a tap only toggles selection. Otherwise it logs the run event, tells the
         * listener and opens PlayActivity.
         */
        private fun onItemClick(data: SelectableRecentCloudPie, position: Int, context: Context, pie: CloudPie) {
            if (data.selectModeEnabled) {
                toggleSelection(data, position)
            } else {
                AnalyticsTracker.logEvent(
                    "CloudPieRun",
                    mapOf("screen" to "RecentFiles")
                )
                listener.onItemOpened()
                // Null when updateLastRevision is set. Otherwise it is the revisionNo of the last
                // entry from getRevisionsForPie, or null if that list is empty.
                val revisionNo = if (pie.updateLastRevision) {
                    null
                } else {
                    ownerRepository.getRevisionsForPie(data.recentCloudPie.id).lastOrNull()?.revisionNo
                }
                context.startActivity(
                    PlayActivity
                        .newIntent(context, pie.serverAddress, pie.orgPieId, revisionNo)
                )
            }
        }

        private fun loadThumbnail(pie: CloudPie) {
            // Cancel and clear first so a late result from the previous row cannot land in this
            // row, and the old image is not shown while the new one loads.
            thumbnailJob?.cancel()
            thumbnailJob = null
            thumbnailView.setBitmap(null)
            // Password-protected pies never fetch a thumbnail and show the lock bitmap instead.
            if (!pie.passwordRequired) {
                thumbnailJob = coroutineScope.launch(Dispatchers.Default) {
                    try {
                        val bitmap = thumbnailRepository.getPieThumbnail(pie.orgPieId, pie.lastRevisionNo)
                        withContext(Dispatchers.Main) {
                            thumbnailView.setBitmap(bitmap)
                        }
                    } catch (e: Exception) {
                        // Failures are only logged, and the view keeps the null bitmap set above.
                        Log.e(TAG, "Failed to get thumbnail for pie ${pie.orgPieId} ${pie.lastRevisionNo}", e)
                    }
                }

            } else {
                thumbnailView.setBitmap(getLockBitmap(), true)
            }
        }

        /**
         * The click handlers capture data and position at bind time, so they stay correct only
         * while the owner rebinds rows through notify calls after the list changes.
         */
        fun bind(data: SelectableRecentCloudPie, position: Int) {
            selectCheckBox.visibility = if (data.selectModeEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
            selectCheckBox.isChecked = data.selected

            val recentPie = data.recentCloudPie
            // The checkbox state above is already applied even when the pie is not in the library;
            // in that case the row is cleared and binding stops here.
            val pie = pieRepository.getPieById(recentPie.id)
            if (pie == null) {
                nameLabel.text = ""
                creatorLabel.text = ""
                dateLabel.text = ""
                thumbnailJob?.cancel()
                thumbnailJob = null
                thumbnailView.setBitmap(null)
                itemView.setOnClickListener(null)
                itemView.setOnLongClickListener(null)
                selectCheckBox.setOnClickListener(null)
                return
            }
            val context = itemView.context ?: return
            nameLabel.text = pie.name
            creatorLabel.text = formatCreator(context, pie)
            dateLabel.text = DateFormatter.formatRelativeDateTime(context, recentPie.openDate)
            loadThumbnail(pie)

            // A tap opens the pie or toggles selection, depending on select mode at bind time.
            itemView.setOnClickListener {
                onItemClick(data, position, context, pie)
            }
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener {
                listener.onItemLongClick(position)
                true
            }
            selectCheckBox.setOnClickListener {
                toggleSelection(data, position)
            }
        }
    }
}
