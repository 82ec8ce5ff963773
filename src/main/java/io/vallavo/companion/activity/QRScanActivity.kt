/*
 * Shows a QR scanning screen built on the ZXing CaptureActivity and adds an overlay with a toolbar
 * and a help button on top of the scanner view that the base class sets up. The toolbar's
 * navigation icon finishes the activity, and the help button opens a connect-help URL. If no
 * scanner view group is found, the activity finishes. The library's default viewfinder is hidden.
 */
package io.vallavo.companion.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.ui.UriHelper
import com.journeyapps.barcodescanner.CaptureActivity
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer

class QRScanActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppContainer.getInstance().config

        // Must run after super.onCreate, which sets up the scanner layout searched here.
        val boundary: ViewGroup? = getBarcodeScannerView()

        if (boundary != null) {
            // Inflating with the scanner view as parent attaches the overlay as its child, drawn
            // above the camera preview.
            getLayoutInflater().inflate(R.layout.overlay_activity_qr, boundary)

            val toolbar: Toolbar = boundary.findViewById(R.id.toolbar)!!
            toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    run {
                        onBackClick(this@QRScanActivity, view)
                    }
                }
            })

            val learnMore: View = boundary.findViewById(R.id.btn_learn_more)!!
            learnMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    run {
                        onLearnMoreClick(this@QRScanActivity, view)
                    }
                }
            })
        } else {
            finish()
        }

        val viewfinder: View? = findViewById<View>(R.id.zxing_viewfinder_view)
        if (viewfinder != null) {
            viewfinder.setVisibility(View.INVISIBLE)
        }
    }

    private fun openConnectHelp() {
        val url: String = getString(R.string.url_help_connect_qr)
        UriHelper.openUrl(url, this)
    }

    private fun getBarcodeScannerView(): ViewGroup? {
        val view: View? = findViewById<View>(R.id.zxing_barcode_scanner)
        // Returns null when the id is missing or names a view that cannot hold children, which
        // makes onCreate finish.
        if (view is ViewGroup) {
            return view
        }
        return null
    }

    companion object {
        private fun onBackClick(activity: QRScanActivity, view: View) {
            run {
                activity.finish()
            }
        }

        private fun onLearnMoreClick(activity: QRScanActivity, view: View) {
            run {
                activity.openConnectHelp()
            }
        }
    }
}
