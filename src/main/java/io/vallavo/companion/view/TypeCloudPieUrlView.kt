/*
 * Inflates a panel with a URL field, an open button and a cancel area. The button stays enabled
 * only while the typed text parses to a URI whose path UriHelper accepts as a profile path. Each
 * time the panel becomes visible, it prefills the field with a clipboard link if ClipboardHelper
 * returns one. adjustForWindow lifts the panel by a given keyboard height, or hides it when that
 * height is zero, and showKeyboard focuses the field. Open starts PlayActivity with the text as
 * intent data; cancel hides the keyboard and then the panel.
 */
package io.vallavo.companion.view

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.text.LineBreaker
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ui.AnalyticsTracker
import app.ui.ClipboardHelper
import app.ui.KeyboardHelper
import app.ui.SystemBars
import app.ui.UriHelper
import io.vallavo.companion.R
import io.vallavo.companion.play.PlayActivity

class TypeCloudPieUrlView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private lateinit var openButton: Button

    private lateinit var cancelArea: View

    private lateinit var urlInput: EditText

    private var clipboardManager: ClipboardManager? = null

    init {
        // With attachToRoot true the call returns this view, so the lookups below search the
        // freshly inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_type_cloud_pie_url, this, true).run {
            openButton = findViewById(R.id.btn_open_cloud_pie)!!
            cancelArea = findViewById(R.id.cancel_area_type_pie_url)!!
            urlInput = findViewById(R.id.input_cloud_url)!!

            // LineBreaker's strategy constant exists only from API 29, so the assignment is
            // limited to those versions.
            if (Build.VERSION.SDK_INT >= 29) {
                urlInput.breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
            }

            urlInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(edit: Editable?) {
                    val url = edit?.toString().orEmpty()
                    if (url.isEmpty()) {
                        openButton.isEnabled = false
                    } else {
                        val uri = Uri.parse(url)
                        // A URI without a path returns early, leaving the button in whatever state
                        // it already had.
                        val path = uri.path ?: return
                        openButton.isEnabled = UriHelper.isProfilePath(path)
                    }
                }

                override fun beforeTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {
                }
            })

            openButton.setOnClickListener(this@TypeCloudPieUrlView)
            cancelArea.setOnClickListener(this@TypeCloudPieUrlView)

            clipboardManager = ContextCompat.getSystemService(context, ClipboardManager::class.java)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // changedView is not checked, so this also runs when an ancestor becomes visible; becoming
        // hidden does nothing.
        if (visibility != View.VISIBLE) return

        val link = clipboardManager?.let {
            ClipboardHelper.getClipboardLink(it)
        }
        if (link != null) {
            urlInput.setText(link)
            // Puts the cursor after the pasted link.
            urlInput.setSelection(link.length)
        }
    }

    private fun hideKeyboard() {
        KeyboardHelper.hideKeyboard(context, urlInput)
    }

    private fun animateTranslationY(offset: Float) {
        animate().translationY(offset)
    }

    fun adjustForWindow(keyboardHeight: Int, window: Window) {
        if (keyboardHeight <= 0) {
            visibility = View.GONE
        } else {
            // Example: an 800 px keyboard and a 120 px navigation bar give -680. The panel moves
            // up by the keyboard height minus the bar already below it.
            val tabBarOffset = keyboardHeight * -1f + SystemBars.getNavigationBarHeight(window, resources)
            animateTranslationY(tabBarOffset)
        }
    }

    fun showKeyboard() {
        if (urlInput.requestFocus()) {
            val inputMethodManager = ContextCompat.getSystemService(context, InputMethodManager::class.java) ?: return
            inputMethodManager.showSoftInput(urlInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onClick(v: View?) {
        if (v == openButton) {
            val url: String? = urlInput.text?.toString()
            // A click on open with empty text does nothing.
            if (url.isNullOrEmpty()) {
                return
            }

            AnalyticsTracker.logEvent("ConnectUsingEnterPieURL")

            context?.also { context ->
                val intent = Intent(this@TypeCloudPieUrlView.context, PlayActivity::class.java)
                intent.data = Uri.parse(url)
                context.startActivity(intent)
            }
        } else if (v == cancelArea) {
            AnalyticsTracker.logEvent("CloseEnterPieURL")

            hideKeyboard()
            // The panel hides 300 ms after the keyboard is asked to hide, not at once.
            postDelayed(
                    {
                        visibility = View.GONE
                    }, 300)
        }
    }
}
