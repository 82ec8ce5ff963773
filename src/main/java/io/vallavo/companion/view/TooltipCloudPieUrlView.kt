/*
 * Tooltip that shows a URL set through setPieUrl and reacts to two taps. Tapping the touch area,
 * when the URL is not empty, logs an analytics event and opens PlayActivity with the URL as the
 * intent's data. Tapping close logs a different event, stores the URL in AppContainer's
 * lastVersion and hides the tooltip.
 */
package io.vallavo.companion.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.AnalyticsTracker
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.play.PlayActivity

class TooltipCloudPieUrlView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), View.OnClickListener {

    private val urlTextView: TextView
    private val touchArea: View
    private val closeButton: ImageView

    private var pieUrl: String = ""

    init {
        val view = LayoutInflater.from(context).inflate(
                R.layout.view_tooltip_cloud_pie_url, this, true)
        urlTextView = view.findViewById(R.id.tv_cloud_pie_url)!!
        touchArea = view.findViewById(R.id.view_area_touch_open_pie)!!
        closeButton = view.findViewById(R.id.iv_open_pie_close)!!
        with (touchArea) {
            setOnClickListener(this@TooltipCloudPieUrlView)
        }

        with (closeButton) {
            setOnClickListener(this@TooltipCloudPieUrlView)
        }
    }

    override fun onClick(view: View?) {
        // Views are matched by reference against the two fields, which are the only views given
        // this listener.
        if (view == touchArea) {
            if (pieUrl.isNotEmpty()) {
                AnalyticsTracker.logEvent("ConnectUsingTooltipPieURL")

                val ctx = context ?: return
                val intent = Intent(context, PlayActivity::class.java)
                intent.setData(Uri.parse(pieUrl))
                ctx.startActivity(intent)
            }
        } else if (view == closeButton) {
            AnalyticsTracker.logEvent("CloseTooltipPieURL")
            // This is the same field setPieUrl fills, so the stored value is the URL last shown.
            AppContainer.getInstance().lastVersion = pieUrl
            visibility = View.GONE
        }
    }

    fun setPieUrl(url: String) {
        // Stored for onClick and displayed together, so the text shown is always the URL a tap
        // would open.
        pieUrl = url
        urlTextView.text = url

    }
}
