/*
 * Shows the studio screen: a connection-state panel that slides and fades to match the shared
 * ConnectionManager, and a tooltip offering a link found on the clipboard. The manager and
 * clipboard service are fetched in onCreate, and the views are bound in onCreateView. The state
 * listener is registered only between onResume and onPause, so live updates arrive only while the
 * screen is in front. The clipboard is checked on onStart and again each time the window regains
 * focus, which the host passes in through WindowFocusListener. Menu open and close events from the
 * child connection-start fragment fade the tooltip out and back in.
 */
package io.vallavo.companion.fragment

import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.companion.connection.studio.ConnectionManager
import app.ui.AnalyticsTracker
import app.ui.Animations
import app.ui.ClipboardHelper
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.ConnectionButtons
import io.vallavo.companion.view.ConnectionStateView
import io.vallavo.companion.view.TooltipCloudPieUrlView

class StudioFragment : Fragment(), WindowFocusListener, ConnectionButtons.MenuListener {

    private lateinit var connectionManager: ConnectionManager
    private lateinit var connectionStateView: ConnectionStateView
    private lateinit var tooltipPieUrlView: TooltipCloudPieUrlView

    private var clipboardManager: ClipboardManager? = null

    /**
     * Handed to the child ConnectionStartFragment in onCreateView, so it must be set before the
     * view is created to reach the child.
     */
    var pieUrlListener: ConnectionStartFragment.PieUrlListener? = null

    private val connectionListener: ConnectionManager.StateListener =
        object : ConnectionManager.StateListener {
            override fun onConnectionStateChanged(
                oldState: ConnectionManager.ConnectionState,
                newState: ConnectionManager.ConnectionState
            ) {
                // The callback is not assumed to run on the main thread, so the view update is
                // posted to it; once the fragment is detached, activity is null and the update is
                // dropped.
                activity?.runOnUiThread { animateConnectionState(true) }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connectionManager = AppContainer.getInstance().connectionManager
        clipboardManager = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.screen_studio, container, false)
        // The child is looked up by id and wired only if found; a missing or differently typed
        // fragment is silently left unwired.
        val connectionStartFragment = childFragmentManager
            .findFragmentById(R.id.fragment_connection_start) as? ConnectionStartFragment
        if (connectionStartFragment != null) {
            connectionStartFragment.pieUrlListener = pieUrlListener
            connectionStartFragment.buttonListener = this
        }
        connectionStateView = view.findViewById(R.id.connection_state)!!
        tooltipPieUrlView = view.findViewById(R.id.connection_tooltip)!!
        return view
    }

    override fun onPause() {
        connectionManager.removeStateListener(connectionListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logScreenView("Studio", logTag)
        // Snaps the panel to the current state without animation, because changes made while
        // paused were not observed; the listener is added only after this.
        animateConnectionState(false)
        connectionManager.addStateListener(connectionListener)
    }

    override fun onStart() {
        super.onStart()
        checkClipboardForPieUrl()
    }

    override fun onMenuOpened() {
        // A hidden tooltip is left untouched; a visible one fades to alpha 0 over 200 ms with no
        // delay, and onMenuClosed brings it back to 1.
        if (tooltipPieUrlView.visibility == View.GONE) return
        Animations.alphaAnimator(tooltipPieUrlView, 200L, 0L, 0f).start()
    }

    override fun onMenuClosed() {
        if (tooltipPieUrlView.visibility == View.GONE) return
        Animations.alphaAnimator(tooltipPieUrlView, 200L, 0L, 1f).start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) return
        checkClipboardForPieUrl()
    }

    /**
     * The state view is shown first, then given its target: for INIT, translationY is the view's
     * own height (for example 120 px moves it one full height down) and alpha is 0, and every
     * other state uses 0 and 1. The values are animated over 200 ms or set at once.
     */
    private fun animateConnectionState(animated: Boolean) {
        connectionStateView.showState(
            connectionManager.connectionState,
            connectionManager.activeConnection,
            animated
        )

        connectionStateView.visibility = View.VISIBLE
        val translationY: Float
        val alpha: Float

        // In the initial state the view slides out below and fades away
        if (connectionManager.connectionState == ConnectionManager.ConnectionState.INIT) {
            translationY = connectionStateView.height.toFloat()
            alpha = 0f
        } else {
            translationY = 0f
            alpha = 1f
        }

        if (animated) {
            Animations.translationYAnimator(
                connectionStateView,
                200L,
                0L,
                translationY
            ).start()

            Animations.alphaAnimator(connectionStateView, 200L, 0L, alpha).start()
        } else {
            connectionStateView.translationY = translationY
            connectionStateView.alpha = alpha
        }

        // Only the INIT branch sets alpha to 0, so only that state ends with the view GONE.
        if (alpha == 0f) {
            connectionStateView.visibility = View.GONE
        }
    }

    /**
     * Does nothing when the clipboard service was not obtained. No link hides the tooltip, and a
     * link equal to the stored lastVersion leaves the tooltip as it is. Any other link clears the
     * stored value and is shown in the tooltip.
     */
    private fun checkClipboardForPieUrl() {
        clipboardManager?.run {
            val pieUrl = ClipboardHelper.getClipboardLink(this)
            if (pieUrl == null) {
                tooltipPieUrlView.visibility = View.GONE
                return
            }
            // The same link as the stored one is not offered again
            if (pieUrl == AppContainer.getInstance().lastVersion) {
                return
            }

            AppContainer.getInstance().lastVersion = ""
            tooltipPieUrlView.setPieUrl(pieUrl)
            tooltipPieUrlView.visibility = View.VISIBLE
        }
    }

    companion object {
        private val logTag = StudioFragment::class.java.simpleName
    }
}
