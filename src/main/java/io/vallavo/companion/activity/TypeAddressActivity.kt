/*
 * Lets the user type a studio address and hands it back to the calling activity. A single
 * AddressWatcher listens for text changes, editor actions and focus on the address field. The
 * connect button is enabled only while StudioAddress.isHostPortFormat accepts the text, and the
 * keyboard's Done action submits under the same check. Submitting puts the text into the result
 * intent under "address" with RESULT_OK and finishes. Leaving through the up button returns no
 * result.
 */
package io.vallavo.companion.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.companion.connection.studio.StudioAddress
import app.ui.AnalyticsTracker
import app.ui.UriHelper
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer

class TypeAddressActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var addressText: EditText
    private lateinit var connectButton: View

    /**
     * One instance serves as the address field's text watcher, editor action listener and focus
     * listener.
     */
    private val addressWatcher: AddressWatcher = AddressWatcher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_type_connect)

        AppContainer.getInstance().config
        val recentAddresses = AppContainer.getInstance().recentAddressManager

        // Set toolbar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Init EditText and Button.
        addressText = findViewById(R.id.text_address)!!
        connectButton = findViewById(R.id.btn_connect)!!
        connectButton.setOnClickListener(this)

        val learnMore = findViewById<View>(R.id.btn_learn_more)!!
        learnMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                run {
                    onLearnMoreClick(this@TypeAddressActivity, view)
                }
            }
        })

        addressText.addTextChangedListener(addressWatcher)
        addressText.setOnEditorActionListener(addressWatcher)
        addressText.onFocusChangeListener = addressWatcher

        // Prefill the latest address.
        addressText.setText(recentAddresses.latestAddress)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // No result is set on this path, so the caller receives the default RESULT_CANCELED.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_connect) {
            submitAddress()
        }
    }

    /**
     * Returns true so the editor action handler can report the Done action as consumed; the button
     * click ignores the result.
     */
    private fun submitAddress(): Boolean {
        // Delegate the address to the caller.
        val address = addressText.text.toString()

        AnalyticsTracker.logEvent("ConnectUsingText")

        val result = Intent()
        // The caller reads the typed text from this "address" extra, which holds the text exactly
        // as typed, without trimming.
        result.putExtra("address", address)

        setResult(Activity.RESULT_OK, result)
        finish()

        return true
    }

    private inner class AddressWatcher : TextWatcher, TextView.OnEditorActionListener,
        View.OnFocusChangeListener {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            // Compares by identity so that only edits to the address field change the button.
            if (editable === addressText.getEditableText()) {
                // Set button state for changed text.
                connectButton.setEnabled(StudioAddress.isHostPortFormat(addressText.getText().toString()))
            }
        }

        override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Pressing Done on an address that fails the check returns false, so the default IME
            // handling runs instead of a submit.
            if (actionId == EditorInfo.IME_ACTION_DONE && StudioAddress.isHostPortFormat(addressText.getText().toString())) {
                return submitAddress()
            } else {
                return false
            }
        }

        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (view === addressText && hasFocus) {
                // Asks the window to show the soft keyboard whenever the address field gains
                // focus.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
    }

    companion object {
        private fun onLearnMoreClick(activity: TypeAddressActivity, view: View) {
            // Opens the help page for typing an address; UriHelper decides how the URL is
            // launched.
            val url: String = activity.getString(R.string.url_help_connect_type)
            UriHelper.openUrl(url, activity)
        }
    }
}
