/*
 * Moves navigation through CloudStateHolder, which this fragment initialises in onCreate. The
 * space selector, project list and back handling only set a new state. stateListener, registered
 * from onResume to onPause, then calls updateContent, which swaps the child fragment in main_area
 * and resets the toolbar. The recent list's multi-select runs through DeleteActionModeCallback on
 * the toolbar: the select menu item turns selection mode on, the action mode reports delete and
 * close, and RecentPiesFragment reports counts and menu state back through the listener methods.
 */
package io.vallavo.companion.screen.cloud

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.cloud.CloudApiClient
import app.cloud.CloudPie
import app.cloud.CloudProject
import app.cloud.CloudTeam
import app.ui.AnalyticsTracker
import app.widget.common.Predicate
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.screen.cloud.recent.RecentPiesFragment
import io.vallavo.companion.view.DeleteActionModeCallback

/**
 * Shows one child fragment in main_area, chosen from CloudStateHolder.getState(). The toolbar doubles
 * as navigation: tapping it steps back when the state has a back state, otherwise it toggles the
 * space selector.
 */
class CloudScreenFragment : Fragment(), Predicate, DeleteActionModeCallback.ActionModeListener, RecentPiesFragment.FragmentListener {

    /**
     * Set in onCreate from AppContainer. It supplies the login info used for the personal-space
     * title, the play intent's server address and the space selector.
     */
    private lateinit var apiClient: CloudApiClient
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarRightIcon: ImageView
    private lateinit var spaceSelectView: CloudSpaceSelectView
    private lateinit var dim: View
    private lateinit var deleteActionModeHelper: DeleteActionModeCallback
    /**
     * State for which updateContent last committed a new fragment. It starts null, so the first
     * updateContent after creation or recreation never skips on equality.
     */
    private var lastDestination: CloudState? = null

    /**
     * Switches to the UI thread before touching views. With no activity attached the change is
     * dropped here and picked up by the updateContent call in onResume.
     */
    private val stateListener: CloudStateHolder.StateObserver = object : CloudStateHolder.StateObserver {
        override fun onChanged() {
            activity?.runOnUiThread {
                updateContent()
            }
        }
    }

    /**
     * ProjectSelectListener is a nested class, not inner, so it holds no reference to this
     * fragment and acts only through CloudStateHolder.
     */
    private val teamProjectListener = ProjectSelectListener()

    /**
     * Opens PlayActivity with the pie id and the logged-in server address; the address extra is
     * null when there is no login info.
     */
    private val pieListener = object : CloudPieListFragment.OnPieSelectedListener {
        override fun onPieSelected(pie: CloudPie) {
            val intent = Intent(context, PlayActivity::class.java)
            intent.putExtra("cloudServerAddress", apiClient.getLoginInfo()?.server?.address)
            intent.putExtra("cloudPieId", pie.id)
            context?.startActivity(intent)
        }
    }

    /**
     * Each choice only sets the state and closes the selector; the new screen is built by
     * stateListener. Choosing intro logs no analytics event.
     */
    private val spaceSelectListener = object : CloudSpaceSelectView.CloudSpaceSelectListener {
        override fun onRecentSelected() {
            AnalyticsTracker.logEvent("RecentFiles", mapOf("action" to "Navigation"))
            CloudStateHolder.setState(CloudState.recent())
            hideSpaceSelect()
        }

        override fun onPersonalSelected() {
            AnalyticsTracker.logEvent("PersonalSpace", mapOf("action" to "Navigation"))
            CloudStateHolder.setState(CloudState.personalSpace())
            hideSpaceSelect()
        }

        override fun onIntroSelected() {
            CloudStateHolder.setState(CloudState.intro())
            hideSpaceSelect()
        }

        override fun onOfflineSelected() {
            AnalyticsTracker.logEvent("OfflineAccess", mapOf("action" to "Navigation"))
            CloudStateHolder.setState(CloudState.offline())
            hideSpaceSelect()
        }

        override fun onTeamSelected(team: CloudTeam) {
            AnalyticsTracker.logEvent("TeamSpace", mapOf("action" to "Navigation"))
            CloudStateHolder.setState(CloudState.teamState(team))
            hideSpaceSelect()
        }
    }

    /**
     * Must run before onResume, whose updateContent reads CloudStateHolder.getState().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiClient = AppContainer.getInstance().cloudApiClient
        CloudStateHolder.init(apiClient)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.screen_cloud, container, false)
        toolbar = view.findViewById(R.id.toolbar)!!
        toolbarRightIcon = view.findViewById(R.id.ic_titlebar_right)!!
        spaceSelectView = view.findViewById(R.id.spaceSelect)!!
        dim = view.findViewById(R.id.dim)!!

        deleteActionModeHelper = DeleteActionModeCallback()

        toolbar.setOnClickListener { onToolbarTapped() }
        toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }
        dim.setOnClickListener { hideSpaceSelect() }
        spaceSelectView.listener = spaceSelectListener

        // Runs after the toolbar is bound, because it may inflate the recent menu into it.
        restoreState(savedInstanceState)
        return view
    }

    /**
     * Ends any open selection action mode so it does not outlive this fragment.
     */
    override fun onDestroy() {
        deleteActionModeHelper.finishActionMode()
        super.onDestroy()
    }

    /**
     * Delete from the action mode applies only while the recent list fills main_area; any other
     * child ignores it.
     */
    override fun onDeleteRequested() {
        val fragment = childFragmentManager.findFragmentById(R.id.main_area)
        if (fragment !is RecentPiesFragment) {
            return
        }

        fragment.deleteSelectedPies()
    }

    /**
     * For example, three selected pies set the action mode title count to 3 and update the delete
     * icon for 3.
     */
    override fun onSelectionCountChanged(count: Int) {
        deleteActionModeHelper.setTitleCount(count)
        deleteActionModeHelper.updateDeleteIcon(resources, count)
    }

    /**
     * Only the first menu item is toggled, which is the recent menu's item when the recent header
     * is shown. For other destinations the menu was cleared, so the size check makes this a no-op.
     */
    override fun setSelectMenuEnabled(enabled: Boolean) {
        val menu: Menu = toolbar.menu ?: return
        if (menu.size() == 0) {
            return
        }
        menu.getItem(0).isEnabled = enabled
    }

    override fun onPause() {
        CloudStateHolder.removeObserver(stateListener)
        super.onPause()
    }

    /**
     * updateContent runs before the observer is added, so state changes made while paused are
     * shown once on return.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logScreenView("Cloud", TAG)
        updateContent()
        spaceSelectView.setLoginInfo(apiClient.getLoginInfo())
        CloudStateHolder.addObserver(stateListener)
    }

    /**
     * Returning true tells the caller the back press was consumed.
     */
    override fun test(): Boolean {
        return handleBack()
    }

    /**
     * Back is handled only when the current state yields a team state, e.g. a project going back
     * to its team. Otherwise false leaves back to the caller.
     */
    private fun handleBack(): Boolean {
        val backState = CloudStateHolder.getState().toTeamState() ?: return false
        CloudStateHolder.setState(backState)
        return true
    }

    private fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.action_select_recent_pies -> {
                setSelectionMode(true)
                return true
            }
            R.id.action_clear_recent -> {
                showClearRecentDialog()
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Uses the same toTeamState test as handleBack, so in a project the toolbar acts as back and
     * the space selector cannot be opened.
     */
    private fun onToolbarTapped() {
        val backState = CloudStateHolder.getState().toTeamState()
        if (backState != null) {
            CloudStateHolder.setState(backState)
        } else {
            if (spaceSelectView.visibility == View.VISIBLE) {
                hideSpaceSelect()
            } else {
                showSpaceSelect()
            }
        }
    }

    /**
     * On recreation the child fragment is restored, but its listener and the toolbar menu are not,
     * so the recent list gets them rebuilt here. On first creation nothing is done.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState ?: return

        // If not null, current fragment is restored by Android
        (childFragmentManager.findFragmentById(R.id.main_area) as? RecentPiesFragment)?.let {
            it.setListener(this)
            // Cleared first because inflateMenu appends, which would duplicate the recent items.
            clearToolbarMenu()
            showRecentHeader()
        }
    }

    private fun showClearRecentDialog() {
        val context = context ?: return
        val builder = AlertDialog.Builder(context, R.style.VallaVo_Dialog)
        builder.setTitle(R.string.cloud_label_clear_recent)
        builder.setMessage(R.string.cloud_msg_clear_recent_confirm)
        builder.setNegativeButton(R.string.action_cancel, null)
        builder.setPositiveButton(R.string.action_ok) { _, _ ->
            AppContainer.getInstance().recentCloudPieRepo.clear()
        }
        builder.show()
    }

    private fun replaceMainFragment(fragment: Fragment) {
        // commit is asynchronous, so the new child is in main_area only after the transaction
        // runs.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.main_area, fragment)
            .commit()
    }

    private fun showSpaceSelect() {
        // The arrow points up while the selector is open, and setSelection marks the current
        // state.
        toolbarRightIcon.setImageResource(R.drawable.baseline_arrow_drop_up_black_24)
        spaceSelectView.setSelection(CloudStateHolder.getState())
        spaceSelectView.visibility = View.VISIBLE
        dim.visibility = View.VISIBLE
    }

    private fun updateContent() {
        val destination = CloudStateHolder.getState()

        // Skips when the state equals the one last built, so repeated notifications do not
        // recreate the child.
        if (destination == lastDestination) {
            return
        }

        val fragment = childFragmentManager.findFragmentById(R.id.main_area)

        // A kept recent list keeps the header and menu that restoreState rebuilt, with the select
        // item's enabled state that the list set.
        if (destination.type == CloudState.Destination.RECENT && fragment is RecentPiesFragment) {
            return
        }

        // Clear menu
        clearToolbarMenu()

        val newFragment = when (destination.type) {
            // For intro, recent and offline, an existing fragment of the same type is kept. These
            // early returns, like the recent one above, leave lastDestination unchanged.
            CloudState.Destination.INTRO -> {
                if (fragment is CloudIntroFragment) {
                    return
                }
                setToolbar(getString(R.string.nav_cloud), null, true)
                CloudIntroFragment()
            }
            CloudState.Destination.RECENT -> {
                showRecentHeader()
                RecentPiesFragment().apply {
                    setListener(this@CloudScreenFragment)
                }
            }
            CloudState.Destination.OFFLINE -> {
                // Unlike intro, the toolbar is set before the kept-fragment check, so a kept
                // offline list still gets its title.
                setToolbar(getString(R.string.cloud_title_offline), null, true)
                if (fragment is CloudOfflinePiesFragment) {
                    return
                }

                CloudOfflinePiesFragment()
            }
            CloudState.Destination.PERSONAL_SPACE -> {
                val loginInfo = apiClient.getLoginInfo()
                setToolbar("@${loginInfo?.username}", null, true)
                // Always recreate
                CloudPieListFragment.newInstance(null, pieListener)
            }
            CloudState.Destination.TEAM -> {
                val team = destination.team!!
                setToolbar(team.name, null, true)
                // Always recreate
                CloudProjectListFragment.newInstance(team.id, teamProjectListener)
            }
            CloudState.Destination.PROJECT -> {
                val project = destination.project!!
                // A project shows a back icon and no dropdown arrow, and tapping the toolbar goes
                // back through toTeamState.
                setToolbar(project.name, R.drawable.baseline_arrow_back_black_24, false)
                // Always recreate
                CloudPieListFragment.newInstance(project.id, pieListener)
            }
        }
        // Every branch that reaches here builds a new child, so lastDestination changes only when
        // a fragment was replaced.
        replaceMainFragment(newFragment)
        lastDestination = destination
    }

    /**
     * Does nothing unless the recent list is showing. Otherwise it switches the list and starts or
     * ends the action mode to match.
     */
    private fun setSelectionMode(selected: Boolean) {
        val fragment = childFragmentManager.findFragmentById(R.id.main_area) as? RecentPiesFragment ?: return
        fragment.setSelectionMode(selected)
        onSelectionModeChanged(selected)
    }

    /**
     * For example, a project passes a back icon and showArrow false, hiding the dropdown. Every
     * other destination passes null and true, clearing the navigation icon and showing the down
     * arrow.
     */
    private fun setToolbar(title: String, @DrawableRes icon: Int?, showArrow: Boolean) {
        toolbar.title = title
        toolbar.navigationIcon = null
        if (icon != null) {
            toolbar.setNavigationIcon(icon)
        } else {
            toolbar.navigationIcon = null
        }
        if (showArrow) {
            toolbarRightIcon.visibility = View.VISIBLE
            toolbarRightIcon.setImageResource(R.drawable.baseline_arrow_drop_down_black_24)
        } else {
            toolbarRightIcon.visibility = View.GONE
        }
    }

    private fun showRecentHeader() {
        val title = getString(R.string.cloud_title_recent)
        setToolbar(title, null, true)
        // inflateMenu adds to the current menu, so both callers clear the menu first.
        toolbar.inflateMenu(R.menu.menu_cloud_recent)
    }

    private fun clearToolbarMenu() {
        toolbar.menu.clear()
    }

    /**
     * Resets the arrow to point down to match the closed selector.
     */
    private fun hideSpaceSelect() {
        toolbarRightIcon.setImageResource(R.drawable.baseline_arrow_drop_down_black_24)
        spaceSelectView.visibility = View.GONE
        dim.visibility = View.GONE
    }

    class ProjectSelectListener : CloudProjectListFragment.OnProjectSelectedListener {
        override fun onProjectSelected(project: CloudProject) {
            // withProject returning null means the current state cannot take a project, and the
            // tap is ignored without logging.
            val newState = CloudStateHolder.getState().withProject(project) ?: return
            AnalyticsTracker.logEvent("TeamSpaceProject", mapOf("action" to "Navigation"))
            CloudStateHolder.setState(newState)
        }
    }

    /**
     * Skipped during a configuration change so selection mode survives it. Otherwise closing the
     * action mode also ends selection mode in the list.
     */
    override fun onActionModeDestroyed() {
        if (activity?.isChangingConfigurations == true) {
            return
        }
        setSelectionMode(false)
    }

    /**
     * Starts the action mode on the toolbar with this fragment as listener and resets its icons.
     * It ends the mode when selection stops.
     */
    override fun onSelectionModeChanged(isActive: Boolean) {
        if (isActive) {
            deleteActionModeHelper.startActionMode(toolbar, this)
            deleteActionModeHelper.resetIcons(resources)
        } else {
            deleteActionModeHelper.finishActionMode()
        }
    }

    companion object {
        /**
         * Passed as the screen class name to AnalyticsTracker.logScreenView in onResume.
         */
        private val TAG = CloudScreenFragment::class.java.simpleName
    }
}
