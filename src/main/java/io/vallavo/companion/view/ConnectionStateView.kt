/*
 * Shows the companion connection state from ConnectionManager as an icon or progress bar, a status
 * text, a peer address line and play and reconnect buttons, and turns taps into manager calls. A
 * caller pushes each new state through showState, which rebuilds the texts and either fades the
 * views in one AnimatorSet or sets their visibility at once. Only one AnimatorSet is kept, and
 * each showState cancels the running one before building the next. Clicks read the manager's
 * current state, not the last shown one, to decide whether to reconnect or which help URL to open.
 */
package io.vallavo.companion.view

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.companion.connection.studio.ConnectionManager
import app.companion.connection.studio.ConnectionManager.ConnectionState
import app.companion.connection.studio.ConnectionManager.ConnectionState.ACCEPTED
import app.companion.connection.studio.ConnectionManager.ConnectionState.CONNECTING
import app.companion.connection.studio.ConnectionManager.ConnectionState.CONNECTION_FAILURE
import app.companion.connection.studio.ConnectionManager.ConnectionState.DECLINED
import app.companion.connection.studio.ConnectionManager.ConnectionState.DISCONNECTED
import app.companion.connection.studio.ConnectionManager.ConnectionState.INIT
import app.companion.connection.studio.ConnectionManager.ConnectionState.WAITING
import app.companion.connection.studio.ConnectionManager.ConnectionState.WAITING_USB
import app.companion.connection.studio.Peer
import app.ui.AnalyticsTracker
import app.ui.Animations
import app.ui.UriHelper
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.play.PlayActivity

/**
 * 연결 상태 표시용 뷰
 */
class ConnectionStateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    View.OnClickListener {
    /**
     * Holds the set started by the last animated showState so the next call can cancel it.
     */
    private var animator: AnimatorSet? = null
    private val connection: ConnectionManager = AppContainer.getInstance().connectionManager

    /**
     * Pixels per dp, used to scale the shake on failure.
     */
    private val density: Float = resources.displayMetrics.density

    init {
        inflate(context, R.layout.view_connection_state, this)

        isClickable = true
    }

    /**
     * These lookups are declared after the first init block because initializers run in
     * declaration order, so the layout is already inflated here; a missing id throws from !!.
     */
    private val statusImage: ImageView = findViewById(R.id.image_status)!!
    private val statusLabel: TextView = findViewById(R.id.label_status)!!
    private val helpIcon: View = findViewById(R.id.icon_help)!!
    private val addressLabel: TextView = findViewById(R.id.label_address)!!

    private val playButton: View = findViewById(R.id.btn_play)!!
    private val reconnectButton: View = findViewById(R.id.btn_reconnect)!!
    private val cancelButton: View = findViewById(R.id.btn_cancel)!!
    private val progressBar: View = findViewById(R.id.progress_bar)!!

    init {
        playButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        reconnectButton.setOnClickListener(this)
        statusLabel.setOnClickListener(this) // link to URL, if needed
        helpIcon.setOnClickListener(this) // link to URL, if needed
    }

    private fun cancelAnimator() {
        if (animator?.isRunning == true) {
            animator?.cancel()
            animator = null
        }
    }

    private fun buildAddressText(peer: Peer?): String {
        // The USB wait message takes priority and ignores the peer; otherwise an ssid "S" with
        // address "A" gives "S (A)", a blank ssid gives just "A", and no peer gives an empty line.
        return if (connection.connectionState == WAITING_USB) {
            resources.getString(R.string.conn_msg_waiting_usb)
        } else if (peer == null) {
            ""
        } else if (peer.ssid.isNullOrEmpty()) {
            peer.address
        } else {
            "${peer.ssid} (${peer.address})"
        }
    }

    private fun iconFor(state: ConnectionState): Drawable? {
        return when (state) {
            // No icon while connecting, because showState shows the progress bar in place of the
            // image for that state.
            INIT, CONNECTING -> null
            WAITING -> resources.getDrawable(R.drawable.ic_connection_pending, null)
            WAITING_USB -> resources.getDrawable(R.drawable.ic_connection_pending, null)
            CONNECTION_FAILURE, DISCONNECTED, DECLINED -> resources.getDrawable(R.drawable.ic_connection_failure, null)
            ACCEPTED -> resources.getDrawable(R.drawable.ic_connection_success, null)
        }
    }

    /**
     * Only these two states have a help link; showState hides the help icon and onClick does
     * nothing for the others.
     */
    private fun helpUrlFor(state: ConnectionState): String? {
        return when (state) {
            WAITING_USB -> resources.getString(R.string.url_help_connect_usb)
            CONNECTION_FAILURE -> resources.getString(R.string.url_connection_failure)

            else -> null
        }
    }

    /**
     * With a set, the fade is queued and runs only when the caller starts the set; without one,
     * the change is applied at once and alpha is reset to 1 in case an earlier fade left it lower.
     */
    private fun animateVisibility(view: View, visible: Boolean, animatorSet: AnimatorSet?) {
        if (animatorSet != null) {
            if (visible) {
                animatorSet.play(Animations.fadeIn(view, 320, 0))
            } else {
                animatorSet.play(Animations.fadeOut(view, 320, 0))
            }
        } else {
            if (visible) {
                view.visibility = View.VISIBLE
                view.alpha = 1f
            } else {
                view.visibility = View.GONE
            }
        }


    }

    private fun statusTextFor(state: ConnectionState, peer: Peer?) : String {
        return when (state) {
            INIT -> ""
            CONNECTING -> resources.getString(R.string.msg_connection_state_connecting)
            WAITING -> resources.getString(R.string.msg_connection_state_waiting)
            WAITING_USB -> resources.getString(R.string.conn_label_state_waiting_usb)
            CONNECTION_FAILURE -> resources.getString(R.string.msg_connection_state_failure)
            DISCONNECTED -> resources.getString(R.string.msg_connection_state_disconnected)
            // When accepted, the peer's computer name is preferred, with a generic label if the
            // peer or its name is null.
            ACCEPTED -> peer?.computerName ?: resources.getString(R.string.msg_connection_state_connected)
            DECLINED -> resources.getString(R.string.msg_connection_state_declined)
        }
    }

    private fun trackEvent(event: String) {
        // Events are logged only when the view sits directly in an Activity context.
        if (context is Activity) {
            AnalyticsTracker.logEvent(event)
        }
    }

    fun showState(state: ConnectionState, peer: Peer?, animate: Boolean) {
        // Cancelling first stops fades from the previous state running against the ones queued
        // below.
        cancelAnimator()
        val animatorSet = if (animate) AnimatorSet().also { animator = it } else null

        statusLabel.text = statusTextFor(state, peer)
        statusImage.setImageDrawable(iconFor(state))
        addressLabel.text = buildAddressText(peer)

        helpIcon.visibility = if (helpUrlFor(state) == null) View.GONE else View.VISIBLE

        // The image and the progress bar swap: exactly one of them is shown, the bar only for
        // CONNECTING.
        animateVisibility(statusImage, state != CONNECTING, animatorSet)
        animateVisibility(progressBar, state == CONNECTING, animatorSet)

        animateVisibility(playButton, state == ACCEPTED, animatorSet)
        animateVisibility(reconnectButton, state.isFailed, animatorSet)

        if (state.isFailed && animate) {
            // The shake is queued in the same set as the fades, with one argument scaled by
            // density (5 gives 10 px at density 2.0).
            animatorSet?.play(Animations.shake(this, 50, 0, 5 * density,6))
        }

        animatorSet?.start()
    }

    override fun onClick(v: View) {
        if (v == cancelButton) {
            connection.disconnect()
            trackEvent("DisconnectORCancel")
        } else if (v == playButton) {
            context.startActivity(Intent(context, PlayActivity::class.java))
            trackEvent("RunPie")
        } else if (v == reconnectButton) {
            // The state is checked again because it may have changed since the button was shown;
            // an ACTIVE channel reconnects, a PASSIVE one restarts passive mode, and any other
            // channel type does nothing, though the event is still tracked.
            val state = connection.connectionState
            if (state.isFailed) {
                if (connection.channelType == ConnectionManager.ChannelType.ACTIVE) {
                    connection.reconnect()
                } else if (connection.channelType == ConnectionManager.ChannelType.PASSIVE) {
                    connection.startPassiveMode()
                }
            }
            trackEvent("Reconnect")
        } else if (v == statusLabel || v == helpIcon) {
            // Uses the manager's current state, so a tap opens a link only while that state has a
            // help URL.
            helpUrlFor(connection.connectionState)?.let {
                UriHelper.openUrl(it, context)
            }
        }
    }
}
