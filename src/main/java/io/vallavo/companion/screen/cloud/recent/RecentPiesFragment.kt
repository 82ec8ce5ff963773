/*
 * Hosts the recent cloud pies list and acts as the RecentPiesView for a presenter held in a
 * ViewModel, so the presenter outlives view recreation and is disposed when the ViewModel is
 * cleared. The ViewModel is obtained in onCreate, views and adapter are built in onCreateView, and
 * the presenter is attached in onViewCreated and detached in onDestroyView. While attached, the
 * presenter pushes item lists, visibility states and change notifications, which are forwarded to
 * the adapter. Row events reach the presenter through FragmentItemListener. Selection mode,
 * selected count and menu enablement go to the optional FragmentListener that the host sets.
 */
package io.vallavo.companion.screen.cloud.recent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.AnalyticsTracker
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.PieSearchView

class RecentPiesFragment : Fragment(), RecentPiesView, PieSearchView.SearchListener {

    interface FragmentListener {
        fun onSelectionModeChanged(selectionMode: Boolean)
        fun onSelectionCountChanged(count: Int)
        fun setSelectMenuEnabled(enabled: Boolean)
    }

    /**
     * Owns the presenter, built with the shared recent cloud pie repository, and releases it
     * through dispose when cleared.
     */
    class CloudRecentPiesViewModel : ViewModel() {
        val presenter = CloudRecentPiesPresenter(AppContainer.getInstance().recentCloudPieRepo)

        override fun onCleared() {
            presenter.dispose()
            super.onCleared()
        }
    }

    /**
     * Turns adapter row events into presenter calls. A pie opened while a keyword is active is
     * also logged as a search-result selection.
     */
    private inner class FragmentItemListener : CloudRecentPiesAdapter.PieItemListener {
        override fun onItemCheckedChanged(position: Int, selected: Boolean) {
            presenter.setPieSelected(position, selected)
        }

        override fun onItemLongClick(position: Int) {
            presenter.onPieLongPress(position)
        }

        override fun onItemOpened() {
            if (hasSearchKeyword()) {
                AnalyticsTracker.logEvent("SelectCloudSearchResult", mapOf("screen" to "RecentFiles"))
            }
        }
    }

    private val itemListener = FragmentItemListener()
        get() = field

    /**
     * Reads through viewModel, so using it before onCreate sets viewModel throws for the
     * uninitialized lateinit.
     */
    private val presenter: RecentPiesPresenter
        get() = viewModel.presenter

    /**
     * Last keyword from the search view; empty means no search. It drives the empty-state message
     * and the item-open analytics.
     */
    private var searchKeyword: String = ""

    private lateinit var viewModel: CloudRecentPiesViewModel
    /**
     * Optional: when the host has not set one, selection callbacks are dropped.
     */
    private var listener: FragmentListener? = null

    private lateinit var listView: RecyclerView
    private lateinit var adapter: CloudRecentPiesAdapter
    private lateinit var emptyPieGroup: View
    private lateinit var searchView: PieSearchView
    private lateinit var emptySearchResultGroup: Group
    private lateinit var tvEmptySearchResult: TextView

    private fun hasSearchKeyword(): Boolean {
        return searchKeyword.isNotEmpty()
    }

    override fun onSelectedCountChanged(selectedCount: Int) {
        listener?.onSelectionCountChanged(selectedCount)
    }

    /**
     * Only hands the list to the adapter. The presenter's following onDataSetChanged or item calls
     * make the rows redraw.
     */
    override fun showPies(items: List<SelectableRecentCloudPie>) {
        adapter.setPies(items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProvider(this)[CloudRecentPiesViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.screen_cloud_recent_pies, container, false)
        emptyPieGroup = view.findViewById(R.id.group_empty_recent_pies)!!
        listView = view.findViewById(R.id.list_pies)!!
        emptySearchResultGroup = view.findViewById(R.id.group_empty_search_recent_pies)!!
        tvEmptySearchResult = view.findViewById(R.id.tv_empty_search_recent)!!
        searchView = view.findViewById(R.id.view_search_pie)!!
        searchView.listener = this

        listView.layoutManager = LinearLayoutManager(context)
        // Thumbnail jobs started by the adapter run in this fragment's lifecycleScope.
        adapter = CloudRecentPiesAdapter(
            lifecycleScope,
            itemListener
        )
        listView.adapter = adapter
        return view
    }

    /**
     * Detaches as the view is torn down. A new view is attached again in onViewCreated.
     */
    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    /**
     * With a keyword such as "map", the search-specific group shows cloud_empty_search_result
     * formatted with "map". Without one, the plain empty group shows. The list is hidden in both
     * cases.
     */
    override fun showEmptyState() {
        if (hasSearchKeyword()) {
            emptyPieGroup.visibility = View.GONE
            emptySearchResultGroup.visibility = View.VISIBLE
            tvEmptySearchResult.text = getString(R.string.cloud_empty_search_result, searchKeyword)
            listView.visibility = View.GONE
        } else {
            emptyPieGroup.visibility = View.VISIBLE
            emptySearchResultGroup.visibility = View.GONE
            listView.visibility = View.GONE
        }
    }

    override fun onSelectionModeChanged(selectMode: Boolean) {
        listener?.onSelectionModeChanged(selectMode)
    }

    override fun showPieList() {
        emptyPieGroup.visibility = View.GONE
        emptySearchResultGroup.visibility = View.GONE
        listView.visibility = View.VISIBLE
    }

    override fun onSelectEnabledChanged(enabled: Boolean) {
            listener?.setSelectMenuEnabled(enabled)
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        adapter.notifyItemRangeChanged(positionStart, itemCount)
    }

    override fun onDataSetChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun onItemChanged(position: Int) {
        adapter.notifyItemChanged(position)
    }

    override fun onItemRemoved(position: Int) {
        adapter.notifyItemRemoved(position)
    }

    /**
     * Entry point for the host menu; the presenter decides which pies are selected.
     */
    fun deleteSelectedPies() {
        presenter.deleteSelected()
    }

    fun setListener(listener: FragmentListener) {
        this.listener = listener
    }

    fun setSelectionMode(selectionMode: Boolean) {
        presenter.setSelectionMode(selectionMode)
    }

    override fun onSearchFocused() {
        AnalyticsTracker.logEvent("EnterCloudSearchBox", mapOf("screen" to "RecentFiles"))
    }

    /**
     * Attaching here, after onCreateView has set every lateinit view and the adapter, lets
     * presenter callbacks use them right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this, lifecycleScope)
    }

    override fun onKeywordChanged(keyword: String) {
        // Stored before searching so that an empty result reported by the presenter shows the new
        // keyword.
        searchKeyword = keyword
        presenter.search(keyword)
    }
}
