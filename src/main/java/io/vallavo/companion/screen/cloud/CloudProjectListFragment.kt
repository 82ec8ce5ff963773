/*
 * Shows a team's cloud projects in a two-column grid that loads more as the user scrolls, filtered
 * by a search keyword and sorted by a chosen order. The fragment reads the team id from its
 * arguments, builds its views, and creates an InfiniteScrollLoader whose fetchPage asks the cloud
 * API client for pages of 30 projects using the current order and keyword. Keyword changes, order
 * choices, pull-to-refresh and the two buttons all update that state and call loader.reload(). The
 * loader's callbacks switch to the UI thread to either render the loaded pages or show the error
 * group. Tapping a card hands the project to the listener and logs an analytics event when a
 * search is active.
 */
package io.vallavo.companion.screen.cloud

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cloud.CloudProject
import app.cloud.CloudSearchOrder
import app.ui.AnalyticsTracker
import app.widget.common.InfiniteScrollLoader
import app.widget.common.PagedList
import app.widget.common.adapter.BaseListAdapter
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.PieSearchView
import io.vallavo.companion.view.SortOrderDialog
import java.text.DateFormat

/**
 * Registers itself as both the search box listener and the sort dialog listener, so keyword and
 * order changes arrive here and each one triggers a reload.
 */
class CloudProjectListFragment : Fragment(), PieSearchView.SearchListener, SortOrderDialog.OnOrderChangedListener {

    /**
     * An inner class, so binding and click handling can read the fragment's listener, keyword and
     * order directly.
     */
    inner class ProjectAdapter : BaseListAdapter<CloudProject>() {
        override fun bindItem(item: CloudProject, view: View) {
            // Each lookup uses !!, so binding throws if item_cloud_project lacks any of these ids.
            val name = view.findViewById<TextView>(R.id.label_name)!!
            val description = view.findViewById<TextView>(R.id.label_description)!!
            val createdTime = view.findViewById<TextView>(R.id.label_modifiedTime)!!
            val file = view.findViewById<TextView>(R.id.label_project_count)!!

            name.text = item.name
            // Only the end slot can get a drawable: ic_private for private projects, and 0 (no
            // drawable) otherwise.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (item.isPrivate()) R.drawable.ic_private else 0, 0)
            description.text = item.description
            // Formatted with the default date style of the device locale.
            createdTime.text = DateFormat.getDateInstance().format(item.createdAt)
            file.text = item.pieCount.toString()

            // The click listener is set again on every bind, so it captures the item currently
            // shown in this view.
            view.setOnClickListener { onItemClick(item, it) }
        }

        override fun createItemView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context).inflate(R.layout.item_cloud_project, parent, false)
        }

        private fun onItemClick(item: CloudProject, view: View) {
            // With no listener set, the selection goes nowhere, but the analytics event below can
            // still be logged.
            listener?.onProjectSelected(item)
            // Only selections made from a search result are tracked
            if (hasKeyword()) {
                // Records the active sort key, so the event shows which order the result list was
                // in.
                AnalyticsTracker.logEvent("SelectCloudSearchResult", mapOf(
                    "screen" to "TeamSpace",
                    "order" to order.getSortKey()
                ))
            }
        }
    }

    /**
     * Assigned by newInstance rather than passed through the arguments bundle.
     */
    var listener: OnProjectSelectedListener? = null

    /**
     * An empty keyword means no search filter; hasKeyword tests exactly this.
     */
    private var keyword = ""
    /**
     * onCreateView sets this again through setOrder, so each new view starts at LastUpdated with a
     * matching label.
     */
    private var order: CloudSearchOrder = CloudSearchOrder.LastUpdated
    /**
     * Filled in onCreate, which runs before onCreateView creates the loader that uses it in every
     * page request.
     */
    private lateinit var teamId: String
    private lateinit var projectListGroup: View
    private lateinit var emptyProjectGroup: Group
    private lateinit var emptySearchResultGroup: Group
    private lateinit var tvEmptySearchResult: TextView
    private lateinit var errorProjectGroup: View

    private lateinit var searchView: PieSearchView
    private lateinit var tvProjectCount: TextView
    private lateinit var tvProjectOrder: TextView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var listView: RecyclerView

    private lateinit var adapter: ProjectAdapter
    private lateinit var loader: InfiniteScrollLoader<CloudProject>
    /**
     * A single dialog instance, reused each time the order label is tapped.
     */
    private val sortPopup = SortOrderDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without a "teamId" argument, which newInstance always
        // supplies.
        teamId = requireArguments().getString("teamId")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_cloud_project_list, container, false).apply {
            emptyProjectGroup = findViewById(R.id.group_empty_project)!!
            emptySearchResultGroup = findViewById(R.id.group_empty_search_project)!!
            tvEmptySearchResult = findViewById(R.id.tv_empty_search_project)!!
            errorProjectGroup = findViewById(R.id.group_error_project)!!
            projectListGroup = findViewById(R.id.group_project_list)!!

            searchView = findViewById<PieSearchView>(R.id.view_search_project)!!.also { it.listener = this@CloudProjectListFragment }
            tvProjectCount = findViewById(R.id.tv_project_count)!!
            tvProjectOrder = findViewById(R.id.tv_project_order)!!
            // Must come after tvProjectOrder is assigned, because setOrder writes the order's
            // label into it.
            setOrder(CloudSearchOrder.LastUpdated)
            tvProjectOrder.setOnClickListener(this@CloudProjectListFragment::onOrderClick)

            refreshLayout = findViewById(R.id.swipeRefresh)!!
            listView = findViewById(R.id.list_projects)!!
            // The same layout manager is given to the loader below, together with listView.
            val layoutManager = GridLayoutManager(this@CloudProjectListFragment.context, 2)
            listView.layoutManager = layoutManager
            this@CloudProjectListFragment.adapter = ProjectAdapter()
            listView.adapter = this@CloudProjectListFragment.adapter

            findViewById<View>(R.id.btn_reload)!!.setOnClickListener(this@CloudProjectListFragment::onReloadClick)
            findViewById<View>(R.id.btn_try_again)!!.setOnClickListener(this@CloudProjectListFragment::onTryAgainClick)

            // The callbacks wrap their UI work in runOnUiThread, so they may be called off the
            // main thread. If the fragment has no activity, the update is dropped.
            loader = object : InfiniteScrollLoader<CloudProject>(layoutManager, listView) {
                override fun fetchPage(offset: Int): PagedList<CloudProject> {
                    return createPageRequest(offset)
                }

                override fun onDataLoaded() {
                    activity?.runOnUiThread {
                        updateUi()
                    }
                }

                override fun onLoadFailed() {
                    activity?.runOnUiThread {
                        showError()
                    }
                }
            }

            refreshLayout.setOnRefreshListener(this@CloudProjectListFragment::onRefresh)
            // Posted, so the first load starts after the view is attached, with the refresh
            // spinner already showing.
            refreshLayout.post(this@CloudProjectListFragment::onInitialRefresh)
        }
    }

    // Loads one page of the team's projects, 30 per page
    private fun createPageRequest(page: Int): PagedList<CloudProject> {
        return AppContainer.getInstance().cloudApiClient.listTeamProjects(teamId, order, keyword, page, 30)
    }

    private fun onOrderClick(v: View) {
        sortPopup.setOrderListener(this)
        sortPopup.show(childFragmentManager, sortPopup.tag)
    }

    private fun onReloadClick(v: View) {
        // Set by hand here because a programmatic reload does not show the swipe spinner.
        // onRefresh skips this because the swipe gesture has already shown it.
        refreshLayout.isRefreshing = true
        loader.reload()
    }

    private fun onTryAgainClick(v: View) {
        refreshLayout.isRefreshing = true
        loader.reload()
    }

    override fun onSearchFocused() {
        AnalyticsTracker.logEvent("EnterCloudSearchBox", mapOf(
            "screen" to "TeamSpace"
        ))
    }

    private fun onRefresh() {
        loader.reload()
    }

    private fun onInitialRefresh() {
        refreshLayout.isRefreshing = true
        loader.reload()
    }

    /**
     * Picks one of three states. With no results and a keyword, for example "abc", it shows the
     * empty-search message formatted with "abc". With no results and no keyword, it shows the
     * empty-team group. Otherwise it shows the list and the count.
     */
    private fun updateUi() {
        if (loader.pages.isEmpty()) {
            if (hasKeyword()) {
                emptyProjectGroup.visibility = View.GONE
                emptySearchResultGroup.visibility = View.VISIBLE
                tvEmptySearchResult.text = getString(R.string.cloud_empty_search_result, keyword)
                projectListGroup.isVisible = false
                errorProjectGroup.isVisible = false
            } else {
                emptyProjectGroup.visibility = View.VISIBLE
                emptySearchResultGroup.visibility = View.GONE
                projectListGroup.isVisible = false
                errorProjectGroup.isVisible = false
            }
        } else {
            emptyProjectGroup.visibility = View.GONE
            emptySearchResultGroup.visibility = View.GONE
            projectListGroup.isVisible = true
            errorProjectGroup.isVisible = false

            val count = loader.pages.total
            // The count is passed twice: once to choose the plural form (1 gives the singular, 5
            // gives the plural) and once as the number inserted into the text.
            tvProjectCount.text = resources.getQuantityString(R.plurals.cloud_project_count_unit, count, count)
            // Replaces the adapter's contents with every item loaded so far, not just the newest
            // page.
            adapter.reloadItems(loader.pages.items)
        }
        // Runs in every branch, so any spinner started by a reload is stopped once data arrives.
        refreshLayout.isRefreshing = false
    }

    private fun showError() {
        emptyProjectGroup.visibility = View.GONE
        projectListGroup.isVisible = false
        errorProjectGroup.isVisible = true
        // Stops the spinner on failure too, so a reload started from either button or a swipe
        // never leaves it spinning.
        refreshLayout.isRefreshing = false
    }

    /**
     * Changing the order restarts loading from the first page with the new sort, then closes the
     * dialog.
     */
    override fun onOrderSelected(order: CloudSearchOrder) {
        setOrder(order)
        loader.reload()
        sortPopup.dismiss()
    }

    private fun setOrder(order: CloudSearchOrder) {
        this.order = order
        this.tvProjectOrder.setText(order.labelResId)
    }

    private fun hasKeyword(): Boolean {
        return this.keyword.isNotEmpty()
    }

    /**
     * Every keyword change reloads at once. An empty keyword brings back the unfiltered list and
     * the empty-team message.
     */
    override fun onKeywordChanged(keyword: String) {
        this.keyword = keyword
        loader.reload()
    }

    interface OnProjectSelectedListener {
        fun onProjectSelected(project: CloudProject)
    }

    companion object {
        /**
         * The team id goes into the arguments bundle so onCreate can read it.
         */
        fun newInstance(teamId: String, listener: OnProjectSelectedListener?): CloudProjectListFragment {
            return CloudProjectListFragment().apply {
                val args = Bundle()
                args.putString("teamId", teamId)
                arguments = args
                this.listener = listener
            }
        }
    }
}
