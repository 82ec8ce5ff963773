/*
 * Offers the ways to start a Studio connection: USB passive mode, a QR scan, a typed address, a
 * recent address, or handing off to the pie URL listener. Dependencies come from AppContainer in
 * onCreate, before onCreateView reads recentAddressManager. The connection-state and
 * recent-address listeners are registered only between onResume and onPause. When the state
 * becomes ACCEPTED, remote pie availability is checked on the IO executor and PlayActivity is
 * started back on the UI thread. Activity results send typed addresses to connect and scanner
 * output to handleScanResult.
 */
package io.vallavo.companion.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.pie.PieLink
import app.companion.connection.studio.ConnectionManager
import app.companion.connection.studio.RecentAddresses
import app.companion.connection.studio.StudioAddress
import app.ui.AnalyticsTracker
import app.ui.UriHelper
import com.google.zxing.integration.android.IntentIntegrator
import io.vallavo.companion.R
import io.vallavo.companion.activity.QRScanActivity
import io.vallavo.companion.activity.TypeAddressActivity
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.DebugCommandHandler
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.view.ConnectionButtons
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionStartFragment : Fragment() {

    /**
     * Set in onCreate; Fragment runs onCreate before onCreateView, which relies on
     * recentAddressManager being ready.
     */
    private lateinit var connectionManager: ConnectionManager
    private lateinit var debugCommandHandler: DebugCommandHandler
    private lateinit var recentAddressManager: RecentAddresses

    /**
     * Assigned in onCreateView; onResume, onPause and recentAddressListener all assume it is
     * already set.
     */
    private lateinit var connectionButtons: ConnectionButtons

    /**
     * When null, the pie URL button only logs its event.
     */
    var pieUrlListener: PieUrlListener? = null
    /**
     * Kept in the field so onCreateView can pass it on when it is set before the view exists.
     */
    var buttonListener: ConnectionButtons.MenuListener? = null
        set(value) {
            field = value
            // The parent sets this after inflating this fragment's view, so it is handed on here.
            if (::connectionButtons.isInitialized) connectionButtons.listener = value
        }

    interface PieUrlListener {
        fun onPieUrlClick()
    }

    /**
     * Only the move into ACCEPTED matters; every other transition is ignored.
     */
    private val connectionStateListener = object : ConnectionManager.StateListener {
        override fun onConnectionStateChanged(
            oldState: ConnectionManager.ConnectionState,
            newState: ConnectionManager.ConnectionState
        ) {
            if (newState == ConnectionManager.ConnectionState.ACCEPTED) {
                checkAndOpenPlay()
            }
        }
    }

    /**
     * Rebinding is posted to the UI thread whatever thread calls onChanged, and it is dropped when
     * the fragment has no activity.
     */
    private val recentAddressListener = object : RecentAddresses.Listener {
        override fun onChanged() {
            activity?.runOnUiThread {
                connectionButtons.bindRecentAddresses(recentAddressManager.recent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_connection_start, container, false)

        view.findViewById<View>(R.id.btn_connect_usb)!!.setOnClickListener {
            connectUsb()
        }

        connectionButtons = view.findViewById(R.id.view_connection_buttons)!!
        connectionButtons.listener = buttonListener
        // Shows the current list at once; later changes arrive through recentAddressListener while
        // resumed.
        connectionButtons.bindRecentAddresses(recentAddressManager.recent)
        connectionButtons.setOnScanBtnClick {
            AnalyticsTracker.logEvent("OpenQRScanner")

            // Built for this fragment so the scan result returns to its onActivityResult and
            // reaches the else branch. It scans only QR codes in QRScanActivity, with no beep, no
            // saved image and an empty prompt.
            val scanner = IntentIntegrator.forSupportFragment(this).apply {
                setDesiredBarcodeFormats("QR_CODE")
                setCaptureActivity(QRScanActivity::class.java)
                setOrientationLocked(true)
                setBeepEnabled(false)
                setBarcodeImageEnabled(false)
                setPrompt("")
            }

            scanner.initiateScan()
        }

        // The result comes back under REQUEST_ADDRESS and is read from the "address" string extra.
        connectionButtons.setOnTypeBtnClick {
            startActivityForResult(
                Intent(activity, TypeAddressActivity::class.java), REQUEST_ADDRESS
            )
        }

        connectionButtons.setOnPieUrlBtnClick {
            AnalyticsTracker.logEvent("OpenEnterPieURL")
            pieUrlListener?.onPieUrlClick()
        }

        connectionButtons.setOnRecentAddressClick {
            AnalyticsTracker.logEvent("ConnectUsingRecent")
            // The recent entry's address goes through parseHostPort, the same parser used for
            // typed addresses.
            connect(StudioAddress.parseHostPort(it.address))
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = AppContainer.instance
        app.config
        connectionManager = app.connectionManager
        debugCommandHandler = app.debugCommandHandler
        recentAddressManager = app.recentAddressManager
    }

    override fun onResume() {
        super.onResume()
        // Removed again in onPause, in reverse order, so no callbacks reach a fragment that is not
        // resumed.
        connectionManager.addStateListener(connectionStateListener)
        recentAddressManager.addListener(recentAddressListener)
        connectionButtons.onAttachLifecycle(lifecycle)
    }

    override fun onPause() {
        recentAddressManager.removeListener(recentAddressListener)
        connectionManager.removeStateListener(connectionStateListener)
        connectionButtons.onDetachLifecycle(lifecycle)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ADDRESS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra ends handling silently.
                    val address = data?.getStringExtra("address") ?: return
                    try {
                        connect(StudioAddress.parseHostPort(address))
                    } catch (e: StudioAddress.AddressException) {
                        Log.w(CONNECTION_START_TAG, "Ignoring invalid address.")
                    }
                }
            }
            // Requests matching neither code go to IntentIntegrator.parseActivityResult. A non-null result goes to
            // handleScanResult, and anything else falls back to the default handling.
            REQUEST_CODE_CHECK_LOADED -> {
                if (resultCode == Activity.RESULT_OK) {
                    checkAndOpenPlay()
                }
            }
            else -> {
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    handleScanResult(result.contents)
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    private fun openUsbDebuggingHelp() =
        UriHelper.openUrl(getString(R.string.url_help_usb_debugging), context)

    private fun checkAndOpenPlay() {
        // isRemotePieAvailable is checked off the UI thread. startActivity is then posted back, and it is
        // dropped if the fragment has lost its activity by then.
        AppContainer.instance.ioTaskExecutor.submit { openPlayIfReady(this@ConnectionStartFragment) }
    }

    /**
     * Runs on the IO executor. When no remote pie is available nothing happens, and the check runs
     * again only on the next ACCEPTED state or a RESULT_OK for REQUEST_CODE_CHECK_LOADED.
     */
    private fun openPlayIfReady(fragment: ConnectionStartFragment) {
        if (AppContainer.instance.pieLoader.isRemotePieAvailable()) {
            fragment.activity?.runOnUiThread {
                fragment.startPlayActivity()
            }
        }
    }

    private fun startPlayActivity() {
        startActivity(Intent(activity, PlayActivity::class.java))
    }

    private fun showUsbDebuggingDialog() {
        // Without a context the fragment is detached, so no dialog is shown.
        val ctx = this.context ?: return
        val builder = AlertDialog.Builder(ctx, R.style.VallaVo_Dialog)
        builder.setTitle(R.string.conn_title_usb_debugging_alert)
        builder.setMessage(R.string.conn_msg_usb_debugging_alert)
        builder.setPositiveButton(R.string.action_learn_more) { _, _ ->
            openUsbDebuggingHelp()
        }
        builder.setNegativeButton(R.string.action_dismiss, null)
        val dialog = builder.create()
        dialog.show()

        // Remove the default auto-capitalization.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps  = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.isAllCaps  = false
    }

    private fun isAdbEnabled(): Boolean {
        // With no context this reports true, so connectUsb starts passive mode rather than showing
        // the dialog. A missing setting reads as 0 and counts as disabled.
        val ctx = this.context ?: return true
        return Settings.Secure.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
    }

    private fun connect(address: StudioAddress) {
        // Runs in lifecycleScope, so if the lifecycle is destroyed during the 200 ms delay the
        // coroutine is cancelled and connectTo is never called.
        lifecycleScope.launch {

            // Wait briefly before starting the connection.
            delay(200)

            connectionManager.connectTo(address)
        }
    }

    private fun connectUsb() {
        // Already passive, so a repeat tap neither restarts passive mode nor logs again.
        if (connectionManager.channelType == ConnectionManager.ChannelType.PASSIVE) {
            return
        }

        if (isAdbEnabled()) {
            AnalyticsTracker.logEvent("ConnectUsingUSB")
            connectionManager.startPassiveMode()
        } else {
            showUsbDebuggingDialog()
        }
    }

    /**
     * Null contents means the scanner closed without a code. Otherwise pie share or deep links
     * come first, then debug commands, and only then a Studio address through StudioAddress.parse.
     */
    private fun handleScanResult(qrScanString: String?) {
        if (qrScanString == null) {
            AnalyticsTracker.logEvent("CloseQRScanner")
            return
        }

        if (PieLink.parser.isShareUrl(qrScanString) || PieLink.parser.isDeepLink(qrScanString)) {
            AnalyticsTracker.logEvent("ScanAppLinkQR")
            val intent = Intent(activity, PlayActivity::class.java)
            intent.data = Uri.parse(qrScanString)
            startActivity(intent)
        } else if (debugCommandHandler.isDebugCommand(qrScanString)) {
            debugCommandHandler.execute(qrScanString)
        } else {
            AnalyticsTracker.logEvent("ConnectUsingQR")
            try {
                val address = StudioAddress.parse(qrScanString)
                connect(address)
            } catch (e: StudioAddress.AddressException) {
                // The raw scanned text is shown so the user can see what was rejected.
                Toast.makeText(activity, "Unsupported QR code: $qrScanString", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    companion object {

        /**
         * These must differ from each other and from any code handled by IntentIntegrator.parseActivityResult in the else
         * branch.
         */
        private const val REQUEST_ADDRESS = 1001
        private const val REQUEST_CODE_CHECK_LOADED = 1002
    }

}
