/*
 * Hosts the font list screen as the view half of a presenter pair. User actions go to the
 * presenter, which calls back through FontManagerView to update the list, empty guide, selection
 * action mode and error toasts. The presenter lives in a ViewModel so it survives configuration
 * changes: onCreate binds it with the lifecycle coroutine scope, onDestroy releases it, and only
 * the ViewModel disposes it. Adding a font runs the picker result, the extension check, the
 * confirmation dialog and then the presenter install.
 */
package io.vallavo.companion.font_manager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cache.RankedMultiset
import app.ui.AnalyticsTracker
import app.ui.FilePickerHelper
import app.ui.UriHelper
import io.vallavo.companion.R
import io.vallavo.companion.view.DeleteActionModeCallback
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.play.font.PPFontAlreadyInstalledException
import io.vallavo.engine.play.font.PPInvalidFontException
import java.io.FileInputStream
import java.io.IOException
import java.util.HashMap

class FontManagerActivity : AppCompatActivity(), FontManagerView, Toolbar.OnMenuItemClickListener,
    DeleteActionModeCallback.ActionModeListener {

    private lateinit var adapter: FontListAdapter

    private lateinit var toolbar: Toolbar

    private lateinit var deleteActionModeHelper: DeleteActionModeCallback

    private lateinit var emptyGuideArea: View

    /**
     * Reads the lateinit ViewModel, so calling this before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private fun getPresenter(): FontManagerPresenter = fontManagerViewModel.presenter

    private lateinit var fontManagerViewModel: FontManagerViewModel

    /**
     * Keeps one presenter across activity recreation. onCleared disposes it only once the screen
     * is gone for good, unlike release in onDestroy, which runs on every recreation.
     */
    class FontManagerViewModel: ViewModel() {
        val presenter: FontManagerPresenter2 = FontManagerPresenter2(VallaVoEngine.fontManager)

        override fun onCleared() {
            presenter.dispose()
            super.onCleared()
        }
    }

    private fun handleNavigationClick(view: View) {
        finish()
    }

    private fun handleLearnMoreClick(view: View) {
        AnalyticsTracker.logEvent("LearnMore")
        UriHelper.openUrl(getString(R.string.url_font_instruction), this)
    }

    private fun openFontFileBrowser() {
        AnalyticsTracker.logEvent("OpenFontFileBrowser")
        startActivityForResult(FilePickerHelper.openDocumentIntent, REQUEST_OPEN_FONT_FILE)
    }



    /**
     * The opened stream waits for the user's answer and reaches the presenter only if they agree.
     * The fragment is added with no container, so it shows as a dialog.
     */
    private fun showInstallDialog(stream: FileInputStream) {
        val fragment = FontInstallDialog()
        fragment.setListener(object : FontInstallDialog.InstallConfirmListener {
            override fun onResult(agreed: Boolean) {
                if (agreed) {
                    getPresenter().installFont(stream)
                    AnalyticsTracker.logEvent("InstallFont")
                }
            }
        })
        val tr = supportFragmentManager.beginTransaction()
        tr.add(fragment, null)
        tr.commit()
    }

    /**
     * Any non-OK result returns before the request code is checked, so a cancelled picker does
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == REQUEST_OPEN_FONT_FILE) {
            val uri = intent?.data ?: return
            val cursor = contentResolver.query(uri, null, null, null, null, null)
            // Only TrueType and OpenType files can be installed
            val isFont = FilePickerHelper.matchesExtension(cursor, listOf("ttf", "otf"))
            if (isFont) {
                // Opens the picked document read-only; if no descriptor comes back, the pick is
                // dropped without a message.
                val pfd = contentResolver.openFileDescriptor(uri, "r")
                val fsd = pfd?.fileDescriptor ?: return
                showInstallDialog(FileInputStream(fsd))
            } else {
                Toast.makeText(this, R.string.error_non_font_file, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_font_manager)

        toolbar = findViewById(R.id.toolbar)!!
        toolbar.inflateMenu(R.menu.menu_font_manager)
        toolbar.setOnMenuItemClickListener(this)
        toolbar.setNavigationOnClickListener { handleNavigationClick (it) }

        deleteActionModeHelper = DeleteActionModeCallback()

        emptyGuideArea = findViewById(R.id.area_empty_guide)!!
        findViewById<View>(R.id.link_learn_more)!!.setOnClickListener { handleLearnMoreClick(it) }

        val fontList = findViewById<RecyclerView>(R.id.list_fonts)!!
        // itemListener is declared further down as a property, but it is initialized during
        // construction, before onCreate runs, so it is already set here.
        adapter = FontListAdapter(itemListener)
        fontList.adapter = adapter
        fontList.layoutManager = LinearLayoutManager(this)

        // Must come before bind because getPresenter reads this field; after a recreation it
        // returns the same ViewModel and presenter.
        fontManagerViewModel = ViewModelProvider(this).get(FontManagerViewModel::class.java)
        getPresenter().bind(this, lifecycle.coroutineScope)
    }

    override fun onDestroy() {
        // Closes the action mode while this activity is still bound, then unbinds it from the
        // presenter, which stays alive in the ViewModel.
        deleteActionModeHelper.finishActionMode()
        getPresenter().release()
        super.onDestroy()
    }

    /**
     * Add opens the file picker. Select turns on select mode in the presenter and resets the
     * action mode icons. A null item is reported as not handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item == null) {
            return false
        }

        return when (item.itemId) {
            R.id.action_add_font -> {
                openFontFileBrowser()
                true
            }
            R.id.action_select_font -> {
                AnalyticsTracker.logEvent("SelectFonts")
                getPresenter().setSelectMode(true)
                deleteActionModeHelper.resetIcons(resources)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * During a configuration change select mode is left on in the presenter, so the selection
     * carries over to the new activity; otherwise closing the action mode ends select mode.
     */
    override fun onActionModeDestroyed() {
        if (!isChangingConfigurations) {
            getPresenter().setSelectMode(false)
        }
    }

    override fun onDeleteRequested() {
        getPresenter().deleteSelectedFonts()
    }

    override fun showEmptyGuide() {
        emptyGuideArea.visibility = View.VISIBLE
    }

    override fun hideEmptyGuide() {
        emptyGuideArea.visibility = View.GONE
    }

    /**
     * Turns install failures into a long toast. An IOException shows its own message as detail,
     * invalid and already-installed fonts show fixed text, and any other exception type shows
     * nothing.
     */
    override fun showError(e: Exception) {
        if (e is IOException) {
            showErrorToast(getString(R.string.error_font_installation_failure), e.message)
        } else if (e is PPInvalidFontException) {
            showErrorToast(getString(R.string.error_font_installation_failure),
                getString(R.string.error_invalid_font))
        } else if (e is PPFontAlreadyInstalledException) {
            showErrorToast(getString(R.string.error_font_installation_failure),
                getString(R.string.error_font_already_installed))
        }
    }

    private fun showErrorToast(text: String, additional: String?) {
        // Adds the detail on a new line only when it is present, e.g. "A" and "B" give "A\nB",
        // while "A" and null give just "A".
        Toast.makeText(this, text + if (additional != null) "\n" + additional else "", Toast.LENGTH_LONG).show()
    }

    override fun onSelectionCountChanged(count: Int) {
        deleteActionModeHelper.setTitleCount(count)
        deleteActionModeHelper.updateDeleteIcon(resources, count)
    }

    override fun setSelectionMode(enabled: Boolean) {
        if (enabled) {
            deleteActionModeHelper.startActionMode(toolbar, this)
        } else {
            deleteActionModeHelper.finishActionMode()
        }
    }

    /**
     * Reaches the first item of the submenu under the first toolbar menu item. It returns without
     * change if the menu or submenu is empty or the submenu is missing, so it depends on the item
     * order in menu_font_manager.
     */
    override fun setSelectAllEnabled(enabled: Boolean) {
        val item = toolbar.menu?.let {
            if (it.size() == 0) return@let null
            it.getItem(0).subMenu
        }?.let {
            if (it.size() == 0) return@let null
            it.getItem(0)
        } ?: return
        item.isEnabled = enabled
    }

    private val itemListener = object: FontListAdapter.FontItemListener {
        override fun onItemClick(position: Int) {
            getPresenter().onFontClick(position)
        }

        // A long press toggles select mode; entering it also marks the font at that position.
        override fun onItemLongClick(position: Int) {
            getPresenter().onFontLongPress(position)
        }

        override fun onSelectionChanged(position: Int, selected: Boolean) {
            getPresenter().setItemSelected(position, selected)
        }
    }

    /**
     * Gives the group map and sorted list to the adapter; the later position callbacks refer to
     * indexes in this data.
     */
    override fun showFontGroups(
        fontGroups: HashMap<String, FontItem>,
        sortedList: RankedMultiset<String, FontItem>
    ) {
        adapter.updateData(fontGroups, sortedList)
    }

    override fun onItemChanged(position: Int) {
        adapter.notifyItemChanged(position)
    }

    override fun onItemRemoved(position: Int) {
        adapter.notifyItemRemoved(position)
    }

    /**
     * Range removal and insertion go through adapter helpers, unlike the single-item callbacks,
     * which notify the adapter directly.
     */
    override fun onItemRangeRemoved(start: Int, count: Int) {
        adapter.removeItemRange(start, count)
    }

    override fun onItemInserted(position: Int) {
        adapter.notifyItemInserted(position)
    }

    override fun onItemRangeInserted(start: Int, count: Int) {
        adapter.insertItemRange(start, count)
    }

    override fun onItemRangeChanged(start: Int, count: Int) {
        adapter.notifyItemRangeChanged(start, count)
    }

    override fun onDataSetChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun onItemMoved(from: Int, to: Int) {
        adapter.notifyItemMoved(from, to)
    }

    companion object {

        /**
         * Matched in onActivityResult to recognize the font picker result.
         */
        private const val REQUEST_OPEN_FONT_FILE = 0
    }
}
