/*
 * Presents the cloud space menu: an intro entry shown only when logged out, a personal space, one
 * row per team, and recent and offline entries. setLoginInfo rebuilds the personal and team
 * entries for a new login and loads avatars in background coroutines that post results back to the
 * view. setSelection marks the entry matching a CloudState, using a map from team id to each team
 * row's selected icon that the rebuild fills in. Clicks only reach the listener, so the highlight
 * changes only when setSelection is called.
 */
package io.vallavo.companion.screen.cloud

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.cloud.CloudLoginInfo
import app.cloud.CloudTeam
import app.ui.AnalyticsTracker
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.CloudSpaceMenuView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CloudSpaceSelectView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    companion object {
        private val TAG = CloudSpaceSelectView::class.java.simpleName
    }

    interface CloudSpaceSelectListener {
        fun onIntroSelected()
        fun onPersonalSelected()
        fun onTeamSelected(team: CloudTeam)
        fun onOfflineSelected()
        fun onRecentSelected()
    }

    private var loginInfo: CloudLoginInfo? = null
    /**
     * Receives every menu click; when it is null, clicks do nothing.
     */
    var listener: CloudSpaceSelectListener? = null
    private val rootView: View = inflate(context, R.layout.view_cloud_space_select, this)
    private val introView = rootView.findViewById<CloudSpaceMenuView>(R.id.area_intro)!!
    private val personalView = rootView.findViewById<CloudSpaceMenuView>(R.id.personal)!!
    private val teamsContainer = rootView.findViewById<LinearLayout>(R.id.teams_area)!!
    /**
     * Keyed by team id and refilled on every rebuild; setSelection reads it to show or hide each
     * team's selected marker.
     */
    private val teamSelectedIcons: MutableMap<String, View> = mutableMapOf()
    private val recentView = rootView.findViewById<CloudSpaceMenuView>(R.id.area_recent)!!
    private val offlineView = rootView.findViewById<CloudSpaceMenuView>(R.id.area_offline)!!

    init {
        with(introView) {
            setOnClickListener { onIntroClick(it) }
        }
        with(personalView) {
            setOnClickListener { onPersonalClick(it) }
        }
        with(offlineView) {
            setOnClickListener { onOfflineClick(it) }
        }
        with(recentView) {
            setOnClickListener { onRecentClick(it) }
        }
    }

    fun setLoginInfo(loginInfo: CloudLoginInfo?) {
        // An equal login leaves the menu untouched, so avatars are not refetched and team rows are
        // not rebuilt; the check uses equals.
        if (this.loginInfo == loginInfo) {
            return
        }
        introView.visibility = if (loginInfo == null) {
            VISIBLE
        } else {
            GONE
        }
        updatePersonalSpace(loginInfo)
        // The new team rows show their selected icons in the layout's default state, so
        // setSelection must be called again to mark the current team.
        rebuildTeamSpaceItems(loginInfo)
        this.loginInfo = loginInfo
    }

    fun setSelection(cloudState: CloudState) {
        val destination = cloudState.type
        introView.setSpaceSelected(destination == CloudState.Destination.INTRO)
        personalView.setSpaceSelected(destination == CloudState.Destination.PERSONAL_SPACE)
        offlineView.setSpaceSelected(destination == CloudState.Destination.OFFLINE)
        recentView.setSpaceSelected(destination == CloudState.Destination.RECENT)
        for (teamId in teamSelectedIcons.keys) {
            val selectedView = teamSelectedIcons[teamId] ?: continue
            // For example, with destination TEAM and team id t2, only t2's icon shows; for any
            // other destination every team icon is hidden. INVISIBLE keeps each icon's space, so
            // the rows do not shift.
            selectedView.visibility = if (destination == CloudState.Destination.TEAM) {
                if (teamId == cloudState.team?.id) VISIBLE else INVISIBLE
            } else INVISIBLE
        }
    }

    private fun onIntroClick(view: View) {
        listener?.onIntroSelected()
    }

    private fun onPersonalClick(view: View) {
        listener?.onPersonalSelected()
    }

    private fun onOfflineClick(view: View) {
        listener?.onOfflineSelected()
    }

    private fun onRecentClick(view: View) {
        listener?.onRecentSelected()
    }

    private fun updatePersonalSpace(loginInfo: CloudLoginInfo?) {
        if (loginInfo == null) {
            personalView.visibility = GONE
        } else {
            // The event is logged each time a non-null login replaces a different one.
            AnalyticsTracker.logEvent("PersonalSpace")
            personalView.visibility = VISIBLE
            personalView.setSpaceName("@" + loginInfo.username)
            // The icon is cleared first, so a previous user's avatar does not show while the new
            // one loads.
            personalView.setSpaceIcon(null)
            // The fetch runs in GlobalScope, outside this view's lifecycle; post hands the bitmap
            // to the UI thread, and a failure is only logged and leaves the icon empty.
            GlobalScope.launch {
                try {
                    val appContainer = AppContainer.instance
                    val avatarImage = appContainer.cloudThumbnailManager.getUserThumbnail(
                        loginInfo.userId,
                        false
                    )
                    personalView.post { setPersonalIcon(personalView, avatarImage) }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to fetch user profile image", e)
                }
            }
        }
    }

    private fun setPersonalIcon(personalView: CloudSpaceMenuView, avatarImage: Bitmap?) {
        personalView.setSpaceIcon(avatarImage)
    }

    private fun rebuildTeamSpaceItems(loginInfo: CloudLoginInfo?) {
        if (teamsContainer.childCount > 0) {
            // Children are removed from the last index down, so the remaining indices stay valid
            // while removing.
            for (idx in teamsContainer.childCount - 1 downTo 0) {
                teamsContainer.removeViewAt(idx)
            }
        }
        teamSelectedIcons.clear()
        if (loginInfo == null) return
        // Rows are added in the order of loginInfo.teams; if a team id repeats, only the last
        // row's icon stays in the map.
        for (team in loginInfo.teams) {
            val teamItemView = LayoutInflater.from(context)
                .inflate(R.layout.item_cloud_team, teamsContainer, false)
            val avatarView = teamItemView.findViewById<ImageView>(R.id.icon_team_avatar)!!
            val nameView = teamItemView.findViewById<TextView>(R.id.team_name)!!
            val descView = teamItemView.findViewById<TextView>(R.id.team_desc)!!
            nameView.text = team.name
            // The team's member count is formatted into the description string.
            descView.text = resources.getString(
                R.string.cloud_label_team_space, team.memberCount
            )
            GlobalScope.launch {
                try {
                    val appContainer = AppContainer.instance
                    val teamImage = appContainer.cloudThumbnailManager.getTeamThumbnail(team.id)
                    // The captured avatarView belongs to this row, so the image lands on the team
                    // it was fetched for.
                    post { setTeamImage(avatarView, teamImage) }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get team profile image", e)
                }
            }
            // The lambda captures this iteration's team, so each row reports its own team when
            // clicked.
            val onSelect = { view: View -> onTeamClick(team, view) }
            teamItemView.setOnClickListener(onSelect)
            teamsContainer.addView(teamItemView)
            teamSelectedIcons[team.id] = teamItemView.findViewById<View>(R.id.icon_selected)!!
        }
    }

    private fun onTeamClick(team: CloudTeam, v: View) {
        listener?.onTeamSelected(team)
    }

    private fun setTeamImage(avatarView: ImageView, teamImage: Bitmap?) {
        avatarView.setImageBitmap(teamImage)
    }

}
