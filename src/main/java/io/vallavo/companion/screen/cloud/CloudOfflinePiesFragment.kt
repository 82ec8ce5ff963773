/*
 * Shows a searchable list of cloud pies from the shared pie repository, with empty-state views,
 * and opens the chosen pie in PlayActivity. A repository change listener is registered in onCreate
 * and removed in onDestroy, so it outlives view recreation. When it fires while the fragment is
 * not resumed, the reload is deferred through pendingRefresh and replayed in onResume. Search
 * keyword changes refilter the adapter directly, and every list change ends with updateEmptyState,
 * which picks which of the list, the empty group or the empty-search group is visible.
 */
package io.vallavo.companion.screen.cloud

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.library.PieLibrary
import app.cloud.pie.CloudPie
import app.ui.AnalyticsTracker
import app.ui.UriHelper
import app.widget.common.adapter.BaseListAdapter
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.view.PieSearchView
import io.vallavo.companion.view.PieThumbnailView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CloudOfflinePiesFragment : Fragment(), View.OnClickListener, PieSearchView.SearchListener {

    companion object {
        private val TAG = CloudOfflinePiesFragment::class.java.simpleName
    }

    private lateinit var listView: RecyclerView

    private lateinit var adapter: ListAdapter

    private lateinit var emptyStateGroup: Group
    private lateinit var btnLearnMore: AppCompatButton

    private lateinit var emptySearchResultGroup: Group
    private lateinit var tvEmptySearchResult: TextView
    private lateinit var searchView: PieSearchView
    private var searchKeyword = ""
    private var pendingRefresh = false

    private val cloudRepository = AppContainer.instance.cloudThumbnailManager
    private val pieStore = AppContainer.instance.cloudPieRepo
    private val offlineStore = AppContainer.instance.cloudPieRevisionDao

    /**
     * Reloads when the changed pie has offlineAccess set, or when a pie with the same id is
     * already in the adapter, so edits to listed pies and newly offline pies both show up.
     */
    private val listener = object : PieLibrary.PieChangeListener {

        override fun onPieChanged(cloudPie: CloudPie) {
            if (
                cloudPie.offlineAccess
                || adapter.findPosition {
                    it.id == cloudPie.id
                } != null
            ) {
                reloadPies()
            }
        }
    }

    private fun hasSearchKeyword() = searchKeyword.isNotEmpty()

    /**
     * Touches the adapter and views only while resumed; otherwise it just sets pendingRefresh, and
     * onResume repeats the same keyword-aware reload later.
     */
    private fun reloadPies() {
        if (isResumed) {
            adapter.reloadItems(if (hasSearchKeyword()) pieStore.findPiesByKeyword(searchKeyword) else pieStore.allPies, true)
            adapter.notifyDataSetChanged()

            updateEmptyState()
        } else {
            pendingRefresh = true
        }
    }

    /**
     * Picks one of three states. For example, with keyword "abc" and zero items, the search-empty
     * group shows text formatted with "abc". With no keyword and zero items, the general empty
     * group shows. With one or more items, the list shows and both groups are hidden.
     */
    private fun updateEmptyState() {
        if (adapter.itemCount == 0) {
            if (hasSearchKeyword()) {
                emptyStateGroup.visibility = View.GONE
                emptySearchResultGroup.visibility = View.VISIBLE
                tvEmptySearchResult.text = getString(R.string.cloud_empty_search_result, searchKeyword)

                listView.visibility = View.GONE
            } else {
                emptyStateGroup.visibility = View.VISIBLE
                emptySearchResultGroup.visibility = View.GONE

                listView.visibility = View.GONE
            }
        } else {
            emptyStateGroup.visibility = View.GONE
            emptySearchResultGroup.visibility = View.GONE

            listView.visibility = View.VISIBLE
        }
    }

    /**
     * Registering here rather than in onCreateView keeps a single registration per fragment
     * instance, balanced by the removal in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pieStore.getListeners().add(listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.screen_cloud_offline_pies, container, false)

        emptyStateGroup = fragmentView.findViewById(R.id.group_empty_offline_pies)!!
        btnLearnMore = fragmentView.findViewById(R.id.btn_offline_save_learn_more)!!
        btnLearnMore.setOnClickListener(this)

        emptySearchResultGroup = fragmentView.findViewById(R.id.group_empty_search_offline_pies)!!
        tvEmptySearchResult = fragmentView.findViewById(R.id.tv_empty_search_offline)!!

        searchView = fragmentView.findViewById(R.id.view_search_pie)!!
        searchView.listener = this

        listView = fragmentView.findViewById(R.id.list_pies)!!
        val layoutManager = LinearLayoutManager(context)
        listView.layoutManager = layoutManager

        adapter = ListAdapter()
        listView.adapter = adapter

        // The first fill always uses the full list, and updateEmptyState then sets visibility to
        // match it.
        adapter.reloadItems(pieStore.allPies)

        updateEmptyState()

        return fragmentView
    }

    override fun onDestroy() {
        pieStore.getListeners().remove(listener)

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Replays a reload that reloadPies skipped while paused. The flag is cleared afterwards so
        // the reload happens once per resume.
        if (pendingRefresh) {
            adapter.reloadItems(if (hasSearchKeyword()) pieStore.findPiesByKeyword(searchKeyword) else pieStore.allPies, true)
            adapter.notifyDataSetChanged()

            updateEmptyState()

            pendingRefresh = false
        }
    }

    override fun onClick(view: View?) {
        // A null view is ignored. In the when block only btnLearnMore has a branch, so clicks from
        // any other view do nothing.
        if (view == null) return

        when (view) {
            btnLearnMore -> {
                UriHelper.openUrl(getString(R.string.url_available_offline), context)
            }
        }
    }

    override fun onSearchFocused() {
        AnalyticsTracker.logEvent("EnterCloudSearchBox", mapOf("screen" to "OfflineAccess"))
    }

    /**
     * The keyword is stored first so that hasSearchKeyword, updateEmptyState and later
     * repository-driven reloads all see the new value.
     */
    override fun onKeywordChanged(keyword: String) {
        this.searchKeyword = keyword
        if (keyword.isEmpty()) {
            // reload all pies when search keyword is empty
            adapter.reloadItems(pieStore.allPies, true)
        } else {
            adapter.reloadItems(pieStore.findPiesByKeyword(keyword), true)
        }
        updateEmptyState()
    }

    inner class ListAdapter : BaseListAdapter<CloudPie>() {

        override fun createItemView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context).inflate(
                R.layout.item_cloud_pie_list,
                parent,
                false
            )
        }

        /**
         * Logs a run event, plus a search-result event when a keyword is active, before picking
         * which revision to open.
         */
        private fun onItemClick(item: CloudPie, view: View) {
            AnalyticsTracker.logEvent("CloudPieRun", mapOf("screen" to "OfflineAccess"))

            if (hasSearchKeyword()) {
                AnalyticsTracker.logEvent("SelectCloudSearchResult", mapOf("screen" to "OfflineAccess"))
            }

            // If the pie follows its latest revision, null is passed so no revision is fixed.
            // Otherwise it takes the first revision stored in offlineStore for this pie id, or
            // null when none is stored.
            val revisionNo = if (item.updateLastRevision) {
                null
            } else {
                offlineStore.getRevisionsForPie(item.id)
                    .firstOrNull()
                    ?.revisionNo
            }

            // When the fragment is detached, context is null and no activity is started.
            context?.let {
                val playIntent = PlayActivity.newIntent(
                    view.context,
                    item.serverAddress,
                    item.orgPieId,
                    revisionNo
                )
                it.startActivity(playIntent)
            }
        }

        @SuppressLint("SetTextI18n")
        override fun bindItem(item: CloudPie, view: View) {
            val labelName: AppCompatTextView = view.findViewById(R.id.label_name)!!
            val labelCreator: AppCompatTextView = view.findViewById(R.id.label_creator)!!
            val labelDate: AppCompatTextView = view.findViewById(R.id.label_date)!!
            val thumbnail: PieThumbnailView = view.findViewById(R.id.image_thumbnail)!!

            labelName.text = item.name

            // For a creator "u1": a personal-space pie shows "@u1 / " plus the personal-space
            // string. A pie with a null project id or name shows "@u1". Otherwise it shows "@u1 /
            // " plus the project name.
            labelCreator.text = if (item.personalSpace) {
                "@${item.creatorUsername} / ${getString(R.string.cloud_personal_space)}"
            } else if (item.projectId == null || item.projectName == null) {
                "@${item.creatorUsername}"
            } else {
                "@${item.creatorUsername} / ${item.projectName}"
            }

            labelDate.visibility = View.GONE

            // Clearing first stops a reused row from showing the previous pie's thumbnail while
            // the new one loads.
            thumbnail.setBitmap(null)
            // The thumbnail is fetched in a GlobalScope coroutine, outside the fragment's
            // lifecycle. The bitmap is posted back through the activity's UI thread, and is
            // dropped if the activity is gone. Any exception is logged with the pie id and
            // revision and leaves the thumbnail blank.
            GlobalScope.launch {
                try {
                    val cachedBitmap = cloudRepository
                        .getPieThumbnail(item.orgPieId, item.lastRevisionNo)
                    activity?.runOnUiThread {
                        thumbnail.setBitmap(cachedBitmap)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get thumbnail for pie ${item.id} ${item.lastRevisionNo}", e)
                }
            }

            // The click listener is reset on every bind so that it captures the item now shown in
            // this row.
            view.setOnClickListener {
                onItemClick(item, it)
            }
        }
    }
}
