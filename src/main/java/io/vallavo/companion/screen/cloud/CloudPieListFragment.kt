/*
 * Shows cloud pies in a two-column list that loads more as it scrolls. The list holds either every
 * pie or one project's pies, picked by the "projectId" argument, filtered by a search keyword and
 * sorted by a chosen order. InfiniteScrollLoader pulls pages through fetchPage, which reads the
 * current keyword and order, and each change to either triggers loader.reload. The loader's
 * callbacks then switch the visible group among empty, empty-search, list and error on the UI
 * thread. Pie-change notifications from the library collect ids in pendingIds, which are rebound
 * at once while the fragment is added, or otherwise in onResume.
 */
package io.vallavo.companion.screen.cloud

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cloud.CloudPie as CloudPieItem
import app.cloud.CloudSearchOrder
import app.cloud.CloudThumbnailManager
import app.library.PieLibrary
import app.cloud.pie.CloudPie
import app.ui.AnalyticsTracker
import app.ui.DateFormatter
import app.widget.common.InfiniteScrollLoader
import app.widget.common.PagedList
import app.widget.common.adapter.BaseListAdapter
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.FullPieThumbnailView
import io.vallavo.companion.view.PieSearchView
import io.vallavo.companion.view.SortOrderDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CloudPieListFragment : Fragment(), PieSearchView.SearchListener, SortOrderDialog.OnOrderChangedListener {

    interface OnPieSelectedListener {
        fun onPieSelected(cloudPie: CloudPieItem)
    }

    /**
     * An empty keyword means no search is active. This chooses between the initial-empty and
     * search-empty states and adds an extra analytics event on item click.
     */
    private val hasSearchKeyword: Boolean get() = keyword.isNotEmpty()

    /**
     * Requests 30 pies from offset, using order and keyword as they stand at call time, so a
     * reload after changing either fetches with the new values. A null projectId lists personal
     * pies rather than a project's pies.
     */
    private fun fetchPage(offset: Int): PagedList<CloudPieItem> {
        val projectId = arguments?.getString("projectId")
        val apiClient = AppContainer.instance.cloudApiClient
        return if (projectId == null) {
            apiClient.listPies(order, keyword, offset, 30)
        } else {
            apiClient.listProjectPies(projectId, order, keyword, offset, 30)
        }
    }

    companion object {
        private val TAG = CloudPieListFragment::class.java.simpleName

        /**
         * The projectId goes into the arguments Bundle, which Android restores on recreation. The
         * listener is only assigned to the field and is not part of the Bundle.
         */
        fun newInstance(projectId: String?, listener: OnPieSelectedListener?): CloudPieListFragment {
            return CloudPieListFragment().also {
                it.arguments = Bundle().apply {
                    putString("projectId", projectId)
                }
                it.pieSelectedListener = listener
            }
        }
    }

    /**
     * Called from onItemClick; while null, item clicks only log analytics.
     */
    var pieSelectedListener: OnPieSelectedListener? = null

    private lateinit var cloudThumbnailManager: CloudThumbnailManager
    private lateinit var cloudPieRepo: PieLibrary

    private lateinit var emptyPieGroup: Group
    private lateinit var emptySearchResultGroup: Group
    private lateinit var tvEmptySearchResult: TextView
    private lateinit var errorPieGroup: Group
    private lateinit var pieListGroup: Group

    private lateinit var searchView: PieSearchView
    private lateinit var tvPieCount: TextView
    private lateinit var tvPieOrder: TextView

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var listView: RecyclerView
    private lateinit var adapter: ListAdapter

    private lateinit var loader: InfiniteScrollLoader<CloudPieItem>

    private var keyword: String = ""
    /**
     * The same default is applied again by onCreateView, so each newly created view starts sorted
     * by LastUpdated.
     */
    private var order: CloudSearchOrder = CloudSearchOrder.LastUpdated
    /**
     * One dialog instance is reused for every show in onOrderClick.
     */
    private val orderSheet = SortOrderDialog()
    /**
     * A set, so several notifications for the same pie lead to a single rebind.
     */
    private val pendingIds = mutableSetOf<String>()

    /**
     * Ids are always recorded, but rebinding runs at once only while the fragment is added;
     * otherwise onResume drains the set.
     */
    private val cloudPieListener = object : PieLibrary.PieChangeListener {
        override fun onPieChanged(cloudPie: CloudPie) {
            pendingIds.add(cloudPie.orgPieId)
            if (isAdded) {
                removePendingItems()
            }
        }
    }

    /**
     * Registering here rather than in onCreateView keeps changes recorded while no view exists;
     * onDestroy removes the same listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer.instance
        cloudThumbnailManager = container.cloudThumbnailManager
        cloudPieRepo = container.cloudPieRepo
        cloudPieRepo.getListeners().add(cloudPieListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.screen_cloud_pie_list, container, false)

        // Empty State Views
        emptyPieGroup = view.findViewById(R.id.group_empty_pie)!!
        emptySearchResultGroup = view.findViewById(R.id.group_empty_search_result)!!
        tvEmptySearchResult = view.findViewById(R.id.tv_empty_search_result)!!
        errorPieGroup = view.findViewById(R.id.group_error_pie)!!
        pieListGroup = view.findViewById(R.id.group_pie_list)!!

        // Search & Order
        searchView = view.findViewById(R.id.view_search_pie)!!
        searchView.listener = this

        tvPieCount = view.findViewById(R.id.tv_pie_count)!!
        tvPieOrder = view.findViewById(R.id.tv_pie_order)!!

        // Sets both the order field and its label, which resets any order chosen before the view
        // was recreated.
        applyOrder(CloudSearchOrder.LastUpdated)

        tvPieOrder.setOnClickListener(::onOrderClick)

        // Pie List
        refreshLayout = view.findViewById(R.id.swipeRefresh)!!
        listView = view.findViewById(R.id.list_pies)!!

        // Two columns; the same manager is handed to the loader together with listView.
        val gridLayoutManager = GridLayoutManager(context, 2).apply {
            listView.layoutManager = this
        }

        adapter = ListAdapter()
        listView.adapter = adapter

        view.findViewById<View>(R.id.btn_reload)!!.setOnClickListener(::onReloadClick)
        view.findViewById<View>(R.id.btn_try_again)!!.setOnClickListener(::onTryAgainClick)

        // The callbacks touch views, so they hop to the UI thread; when activity is null the
        // update is dropped.
        loader = object : InfiniteScrollLoader<CloudPieItem>(gridLayoutManager, listView) {
            override fun fetchPage(offset: Int) = this@CloudPieListFragment.fetchPage(offset)

            override fun onDataLoaded() {
                activity?.runOnUiThread {
                    updateViewState()
                }
            }

            override fun onLoadFailed() {
                activity?.runOnUiThread {
                    showErrorState()
                }
            }
        }

        refreshLayout.setOnRefreshListener(::onRefreshRequested)
        // Posting defers the first load until the refresh layout runs the queued action, after
        // this view has been returned.
        refreshLayout.post(::startInitialLoad)

        return view
    }

    override fun onDestroy() {
        cloudPieRepo.getListeners().remove(cloudPieListener)
        super.onDestroy()
    }

    /**
     * Rebinds items for pies that changed while the fragment was not added.
     */
    override fun onResume() {
        super.onResume()
        if (pendingIds.isNotEmpty()) {
            removePendingItems()
        }
    }

    override fun onSearchFocused() {
        trackEvent("EnterCloudSearchBox")
    }

    /**
     * Stores the new order and relabels, reloads from the first page, then closes the sheet.
     */
    override fun onOrderSelected(order: CloudSearchOrder) {
        applyOrder(order)
        loader.reload()
        orderSheet.dismiss()
    }

    /**
     * Every keyword change reloads at once; nothing here delays or merges rapid changes.
     */
    override fun onKeywordChanged(keyword: String) {
        this.keyword = keyword
        loader.reload()
    }

    // Rebinds the list items whose pies changed in the repository
    private fun removePendingItems() {
        // Rebinding reruns bindItem, which reads the offline flag from the repository again.
        // Ids with no matching item are skipped.
        pendingIds.forEach { id ->
            val pos = adapter.findPosition { it.id == id } ?: return@forEach
            adapter.notifyItemChanged(pos)
        }
        // Ids whose pie is not in the loaded list are dropped here, not kept for a later rebind.
        pendingIds.clear()
    }

    private fun onOrderClick(v: View) {
        // The listener is set before each show so selections reach onOrderSelected.
        orderSheet.setOrderListener(this)
        orderSheet.show(childFragmentManager, tag)
    }

    private fun onReloadClick(v: View) {
        // The spinner is set by hand because this reload does not come from a swipe.
        refreshLayout.isRefreshing = true
        loader.reload()
    }

    /**
     * Behaves the same as onReloadClick, but for the button in the error state.
     */
    private fun onTryAgainClick(v: View) {
        refreshLayout.isRefreshing = true
        loader.reload()
    }

    /**
     * No isRefreshing here, since the swipe gesture already shows the spinner.
     */
    private fun onRefreshRequested() {
        loader.reload()
    }

    private fun startInitialLoad() {
        refreshLayout.isRefreshing = true
        loader.reload()
    }

    /**
     * Example: with no pages and keyword "abc", the search-empty group shows a message built from
     * "abc". With pages loaded, the list shows, the count comes from pages.total and the adapter
     * gets every item loaded so far. The spinner stops in every branch.
     */
    private fun updateViewState() {
        if (loader.pages.isEmpty()) {
            if (hasSearchKeyword) {
                // Search Empty
                emptyPieGroup.visibility = View.GONE
                emptySearchResultGroup.visibility = View.VISIBLE
                tvEmptySearchResult.text = getString(R.string.cloud_empty_search_result, keyword)
                pieListGroup.visibility = View.GONE
                errorPieGroup.visibility = View.GONE
            } else {
                // Initial Empty
                emptyPieGroup.visibility = View.VISIBLE
                emptySearchResultGroup.visibility = View.GONE
                pieListGroup.visibility = View.GONE
                errorPieGroup.visibility = View.GONE
            }
        } else {
            // List
            emptyPieGroup.visibility = View.GONE
            emptySearchResultGroup.visibility = View.GONE
            pieListGroup.visibility = View.VISIBLE
            errorPieGroup.visibility = View.GONE

            val total = loader.pages.total
            // total serves as both the plural selector and the format argument: 1 picks the
            // singular form and 45 picks the plural form showing 45.
            tvPieCount.text = resources.getQuantityString(R.plurals.cloud_pie_count_unit, total, total)
            adapter.reloadItems(loader.pages.items)
        }
        refreshLayout.isRefreshing = false
    }

    /**
     * Hides the list and the initial-empty group and shows the error group, keeping the already
     * loaded items in the adapter.
     */
    private fun showErrorState() {
        emptyPieGroup.visibility = View.GONE
        pieListGroup.visibility = View.GONE
        errorPieGroup.visibility = View.VISIBLE
        refreshLayout.isRefreshing = false
    }

    /**
     * The screen value depends only on whether a projectId argument exists.
     */
    private fun trackEvent(name: String, data: Map<String, String>? = null) {
        val screenValue = if (arguments?.getString("projectId") != null) {
            "TeamSpaceProject"
        } else {
            "PersonalSpace"
        }
        // Map plus lets the right side win, so a "screen" key in data would replace the computed
        // screen value.
        val payload = data?.let { mapOf("screen" to screenValue) + it } ?: mapOf("screen" to screenValue)
        AnalyticsTracker.logEvent(name, payload)
    }

    /**
     * Keeps the field and the visible label in step.
     */
    private fun applyOrder(order: CloudSearchOrder) {
        this.order = order
        tvPieOrder.setText(order.labelResId)
    }

    inner class ListAdapter : BaseListAdapter<CloudPieItem>() {
        override fun createItemView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context)
                .inflate(R.layout.item_cloud_pie_card, parent, false)
        }

        /**
         * Runs for every bind, including rebinds from removePendingItems, so the offline icon
         * reflects the repository at that moment.
         */
        override fun bindItem(item: CloudPieItem, view: View) {
            val labelName = view.findViewById<TextView>(R.id.label_name)!!
            val labelCreator = view.findViewById<TextView>(R.id.label_creator)!!
            val labelLastUpdated = view.findViewById<TextView>(R.id.label_modifiedTime)!!
            val imageThumbnail = view.findViewById<FullPieThumbnailView>(R.id.image_thumbnail)!!

            // Without login info, no repository lookup happens and the pie shows no offline icon.
            val loginInfo = AppContainer.instance.cloudApiClient.getLoginInfo()
            val offlinePie =
                loginInfo?.let { cloudPieRepo.getPieByOrgId(it.server.address, item.id) }
            val hasOfflineAccess = offlinePie?.offlineAccess == true

            labelName.text = item.name
            labelCreator.text = "@" + item.creator
            labelLastUpdated.text = DateFormatter.formatFullDateTime(view.context, item.createdAt)

            // Clearing first keeps a recycled card from showing the previous pie's thumbnail while
            // the new one loads.
            imageThumbnail.setImageBitmap(null)
            // A fresh object on each bind; the identity check below applies a thumbnail only if no
            // later bind has replaced the token on this view.
            val bindToken = Any()
            imageThumbnail.setTag(R.id.image_thumbnail, bindToken)

            if (hasOfflineAccess) {
                labelName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pie_item_offline, 0)
            } else {
                labelName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            // The coroutine is not tied to the fragment's lifecycle. Failures are only logged,
            // leaving the image empty.
            GlobalScope.launch {
                try {
                    val thumbnail =
                        cloudThumbnailManager.getPieThumbnail(item.id, item.lastRevisionNo)
                    activity?.runOnUiThread {
                        if (imageThumbnail.getTag(R.id.image_thumbnail) === bindToken) {
                            imageThumbnail.setImageBitmap(thumbnail)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get thumbnail for pie ${item.id} ${item.lastRevisionNo}")
                }
            }

            view.setOnClickListener { onItemClick(item, it) }
        }

        /**
         * Notifies the listener first, then logs CloudPieRun. While searching, it also logs
         * SelectCloudSearchResult with the current order's sort key.
         */
        private fun onItemClick(item: CloudPieItem, view: View) {
            pieSelectedListener?.onPieSelected(item)
            trackEvent("CloudPieRun")
            if (hasSearchKeyword) {
                trackEvent(
                    "SelectCloudSearchResult",
                    mapOf("order" to order.getSortKey())
                )
            }
        }
    }
}
