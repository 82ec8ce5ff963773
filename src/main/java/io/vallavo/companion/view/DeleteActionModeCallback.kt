/*
 * Drives a contextual action bar that has a single delete action. startActionMode stores the
 * listener and starts the mode on a view. The framework then calls onCreateActionMode, which keeps
 * the ActionMode so that the title, finish and icon methods can reach it. Those methods do nothing
 * before creation or after onDestroyActionMode clears the reference. Tapping delete tells the
 * listener, then finishes the mode, which in turn reports onActionModeDestroyed.
 */
package io.vallavo.companion.view

import android.content.res.Resources
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.ui.ResourceHelper
import io.vallavo.companion.R

class DeleteActionModeCallback : ActionMode.Callback {

    interface ActionModeListener {

        fun onDeleteRequested()

        fun onActionModeDestroyed()
    }

    private var listener: ActionModeListener? = null

    private var actionMode: ActionMode? = null

    /**
     * Sets the title of the ActionMode to the given count
     */
    fun setTitleCount(count: Int) {
        actionMode?.title = "$count"
    }

    fun finishActionMode() {
        actionMode?.finish()
    }

    fun startActionMode(view: View, listener: ActionModeListener) {
        this.listener = listener
        view.startActionMode(this)
    }

    fun resetIcons(resources: Resources) {
        updateDeleteIcon(resources, 0)
    }

    fun updateDeleteIcon(resources: Resources, number: Int) {
        // The delete action is taken to be the first menu item; with no active mode the method
        // returns without changing anything.
        val deleteItem = actionMode?.menu?.getItem(0) ?: return
        // Any nonzero count enables the item, negative counts included.
        val isEnabled = number != 0

        if (isEnabled) {
            deleteItem.icon = ResourceHelper.getDrawable(resources, R.drawable.action_bar_delete)
        } else {
            deleteItem.icon = ResourceHelper.getDrawable(resources, R.drawable.action_bar_delete_disabled)
        }

        deleteItem.isEnabled = isEnabled
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_delete -> {
                listener?.onDeleteRequested()
                // Finishing after notifying ends the mode once delete is chosen, so the listener
                // also receives onActionModeDestroyed.
                mode?.finish()
                true
            }
            else -> false
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode ?: return false
        actionMode = mode
        mode.menuInflater.inflate(R.menu.menu_action_mode_delete, menu)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        listener?.onActionModeDestroyed()
        actionMode = null
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Returning false tells the framework the menu was not changed, so the items inflated at
        // creation stay as they are.
        return false
    }
}
