/*
 * Shows the locally saved pies in a grid, opens one in PlayActivity on tap, imports a `.pie` file
 * through the system document picker, and lets the user select and delete several pies. The
 * fragment is the PieListView for a SavedPresenter, which is kept in a ViewModel and owns the list
 * and the selection state. The presenter pushes list, empty-state and selection changes into the
 * fragment. The fragment forwards item clicks, toolbar menu actions and action-mode events back to
 * the presenter. Views are built in onCreateView, the presenter is attached in onViewCreated, and
 * it is detached in onDestroy.
 */
package app.ui.pies

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.local.LocalPie
import app.ui.AnalyticsTracker
import app.ui.FilePickerHelper
import app.ui.UriHelper
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.view.DeleteActionModeCallback
import io.vallavo.companion.view.ViewState
import kotlin.math.max

class SavedFragment: Fragment(), PieListView,
        DeleteActionModeCallback.ActionModeListener {

    private lateinit var savedViewModel: SavedViewModel
    private lateinit var recyclerViewAdapter: PieAdapter
    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var emptyListArea: View
    private lateinit var piesRecyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var deleteActionModeHelper: DeleteActionModeCallback

    /**
     * Read through the ViewModel on every access, so nothing may touch it before onCreate has
     * assigned savedViewModel.
     */
    private val presenter: PieSelectionMode
        get() {
            return savedViewModel.presenter
        }

    /**
     * Returns true for the two handled menu entries; any other item gets the Fragment default
     * result.
     */
    private fun handleMenuClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_pies -> {
                openBrowser()
                true
            }
            R.id.action_select_saved_pies -> {
                presenter.startSelection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openBrowser() {
        AnalyticsTracker.logEvent("OpenBrowser")
        val intent = FilePickerHelper.openDocumentIntent
        startActivityForResult(intent, OPEN_BROWSER_REQUEST_CODE)
    }

    private fun openLearnMoreUrl() {
        val url = getString(R.string.url_saved_learn_more)
        UriHelper.openUrl(url, context)
    }

    private fun openPie(pie: LocalPie) {
        val intent = Intent(activity, PlayActivity::class.java)
        intent.putExtra("localPieId", pie.id)
        startActivity(intent)
    }

    /**
     * Results that are not RESULT_OK, or that come with no data URI, are dropped silently.
     * Otherwise the picked document's extension is checked through a content-resolver cursor. A
     * "pie" file is passed as the Intent data to PlayActivity; anything else only shows a toast.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == OPEN_BROWSER_REQUEST_CODE) {
            AnalyticsTracker.logEvent("OpenFromBrowser")
            val uri = resultData?.data ?: return
            val contentResolver = context?.contentResolver
            val cursor = contentResolver?.query(uri, null, null,
                    null, null, null)
            val success = FilePickerHelper.matchesExtension(cursor, listOf("pie"))
            if (success) {
                val intent = Intent(activity, PlayActivity::class.java)
                intent.data = uri
                startActivity(intent)
            } else {
                context?.let {
                    Toast.makeText(it, R.string.error_non_pie_file, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the ViewModel to this fragment keeps the same presenter, with its list and
        // selection, across configuration changes.
        savedViewModel = ViewModelProvider(this).get(SavedViewModel::class.java)
        deleteActionModeHelper = DeleteActionModeCallback()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_saved, container, false)
        // The non-null assertions make onCreateView throw if the layout lacks any of these ids.
        emptyListArea = view.findViewById(R.id.area_empty_list)!!

        piesRecyclerView = view.findViewById(R.id.list_pies)!!
        recyclerViewAdapter = PieAdapter(
                AppContainer.instance.thumbnailManager, PieClickListener())
        // A GridLayoutManager is stored in the LinearLayoutManager field, which works because it
        // is a subclass.
        layoutManager = GridLayoutManager(context, gridSpanCount())
        piesRecyclerView.adapter = recyclerViewAdapter
        piesRecyclerView.layoutManager = layoutManager

        toolbar = view.findViewById(R.id.toolbar)!!
        toolbar.inflateMenu(R.menu.menu_saved)
        toolbar.setOnMenuItemClickListener { handleMenuClick(it) }

        view.findViewById<View>(R.id.btn_learn_more)!!.setOnClickListener { openLearnMoreUrl() }
        return view
    }

    override fun onDestroy() {
        // The action mode is finished before the presenter is detached, so the presenter can still
        // reach this view if that step leads to a call into it.
        deleteActionModeHelper.finishActionMode()
        presenter.detach()
        recyclerViewAdapter.unregisterThumbnailListener()
        super.onDestroy()
    }

    override fun showEmptyList() {
        emptyListArea.visibility = View.VISIBLE
        piesRecyclerView.visibility = View.GONE
    }

    override fun showPieList() {
        emptyListArea.visibility = View.GONE
        piesRecyclerView.visibility = View.VISIBLE
    }

    /**
     * The position argument is not needed here, because the adapter is given the pie itself.
     */
    override fun onPieChanged(pie: LocalPie, position: Int, selected: Boolean) {
        recyclerViewAdapter.setPieSelected(pie, selected)
    }

    override fun onSelectionCleared() {
        recyclerViewAdapter.clearSelectedPies()
    }

    /**
     * Entering selection mode starts the delete action mode over the toolbar, with this fragment
     * as its listener. Leaving selection mode finishes that action mode.
     */
    override fun onSelectionModeChanged(selectionMode: Boolean) {
        recyclerViewAdapter.setSelectionMode(selectionMode)
        if (selectionMode) {
            deleteActionModeHelper.startActionMode(toolbar, this)
            deleteActionModeHelper.resetIcons(resources)
        } else {
            deleteActionModeHelper.finishActionMode()
        }
    }

    override fun onDeleteRequested() {
        presenter.deleteSelected()
    }

    override fun onActionModeDestroyed() {
        // On a configuration change the action mode goes away together with the old fragment, but
        // the selection must survive in the ViewModel's presenter. The new fragment gets the
        // selection mode back through setListView.
        if (activity?.isChangingConfigurations == true) return
        presenter.clearSelection()
    }

    override fun onSelectedCountChanged(count: Int) {
        deleteActionModeHelper.setTitleCount(count)
        deleteActionModeHelper.updateDeleteIcon(resources, count)
    }

    /**
     * Enables or disables the first entry of the first menu item's submenu. Each guard returns
     * quietly if the inflated menu does not have that shape.
     */
    override fun onSelectEnabledChanged(enabled: Boolean) {
        val menu = toolbar.menu ?: return
        if (menu.size() == 0) return
        val subMenu = menu.getItem(0).subMenu ?: return
        if (subMenu.size() == 0) return
        subMenu.getItem(0).isEnabled = enabled
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.setListView(this)
    }

    fun scrollToTop() {
        piesRecyclerView.scrollToPosition(0)
    }

    /**
     * Fits one column per 180 dp of screen width, with at least two columns. For example, 600 dp
     * gives 600/180 = 3 columns, while 320 dp gives 1, which is raised to 2.
     */
    private fun gridSpanCount(): Int {
        val minWidthDp = 180
        val widthDp = resources.configuration.screenWidthDp
        return max(widthDp/minWidthDp, 2)
    }

    /**
     * Values are in pixels and describe the thumbnail of the first row only. Its x position comes
     * from the left margin alone; only the list's vertical screen position is added. The thumbnail
     * is centred vertically in the item: an item height of 80 and a thumbnail of 64 give a top
     * offset of 8. The box is then inset by one_dp on each side, so it is 2 × one_dp smaller in
     * both directions.
     */
    fun getThumbnailBounds(): ViewState {
        val coordinates = IntArray(2)
        piesRecyclerView.getLocationOnScreen(coordinates)
        val thumbnailSize = resources.getDimension(R.dimen.browse_screen_thumbnail_size)
        val itemHeight = resources.getDimension(R.dimen.browse_screen_item_height)
        val thumbnailTop = (itemHeight - thumbnailSize)/2
        val topMargin = resources.getDimension(R.dimen.one_dp)
        val leftMargin = resources.getDimension(R.dimen.browse_screen_item_left_margin)
        return ViewState(
                x = leftMargin + topMargin,
                y = coordinates[1] + thumbnailTop + topMargin,
                width = thumbnailSize - 2 * topMargin,
                height = thumbnailSize - 2 * topMargin)
    }

    /**
     * While selecting, a tap toggles the pie instead of opening it. A long press always toggles,
     * and that starts selection mode when a pie gets added.
     */
    private inner class PieClickListener: PieListener {
        override fun onPieClick(pie: LocalPie) {
            if (presenter.isSelecting()) {
                presenter.toggleSelection(pie)
            } else {
                AnalyticsTracker.logEvent("OpenListItem")
                openPie(pie)
            }
        }

        override fun onPieLongClick(pie: LocalPie) {
            presenter.toggleSelection(pie)
        }
    }

    override fun showPies(pies: List<LocalPie>, selectedPies: Set<LocalPie>) {
        recyclerViewAdapter.setPies(pies, selectedPies)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logScreenView("Saved", TAG)
    }

    /**
     * Builds the presenter once per ViewModel, so it outlives the fragment instances that attach
     * to it.
     */
    class SavedViewModel: ViewModel() {
        val presenter = SavedPresenter(AppContainer.instance.localPieManager)
    }

    companion object {
        private val TAG = SavedFragment::class.java.simpleName
        /**
         * Identifies the document-picker result in onActivityResult.
         */
        private const val OPEN_BROWSER_REQUEST_CODE = 0
    }
}
