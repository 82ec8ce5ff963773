/*
 * A non-cancelable dialog that asks for a password. Submit is enabled only while the trimmed input
 * is non-empty. A press hands the text to submitListener, which can call showError to mark the
 * field, and the next edit clears that error. Cancel dismisses the dialog and finishes the host
 * activity.
 */
package io.vallavo.companion.play

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import io.vallavo.companion.R

class PasswordDialogFragment : DialogFragment(), View.OnClickListener {

    private lateinit var etPassword: AppCompatEditText
    private lateinit var tvPasswordError: AppCompatTextView
    private lateinit var btnSubmit: AppCompatButton
    private lateinit var btnCancel: AppCompatButton

    /**
     * Lets the text watcher reset the field only when an error is actually shown.
     */
    private var showingError = false

    var submitListener: PasswordSubmitListener? = null

    private fun clearError() {
        tvPasswordError.text = ""
        showingError = false
        setErrorBackground(false)
    }

    private fun setErrorBackground(error: Boolean) {
        if (error) {
            etPassword.setBackgroundResource(R.drawable.bg_edittext_error)
        } else {
            etPassword.setBackgroundResource(R.drawable.bg_edittext)
        }
    }

    /**
     * Requires the dialog views to exist already; the message and red background remain until the
     * next text change.
     */
    fun showError(message: String) {
        tvPasswordError.text = message
        showingError = true
        setErrorBackground(true)
    }

    override fun onClick(view: View?) {
        if (view == btnSubmit) {
            val passwordEditable = etPassword.text
            if (passwordEditable != null) {
                // The untrimmed text is passed, so surrounding spaces reach the listener; the
                // dialog is not dismissed here.
                submitListener?.onPasswordSubmitted(passwordEditable.toString())
            }
        } else if (view == btnCancel) {
            dismiss()
            // Cancelling also ends the host activity, not just the dialog.
            activity?.finish()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        val dialog: Dialog?
        if (activity != null) {
            val inflater = activity.layoutInflater
            val view =
                inflater.inflate(R.layout.dlg_input_pie_password, null)
            etPassword = view.findViewById(R.id.et_pie_password)!!
            etPassword.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Whitespace-only input, such as three spaces, trims to empty and keeps submit
                    // disabled.
                    val text = s?.trim()
                    btnSubmit.isEnabled = !(text == null || text.isEmpty())
                    if (showingError) clearError()
                }
            })
            tvPasswordError = view.findViewById(R.id.tv_pie_password_error)!!
            btnSubmit = view.findViewById(R.id.btn_pie_password_submit)!!
            btnCancel = view.findViewById(R.id.btn_pie_password_cancel)!!
            // Disabled at the start because the field is empty and no text change has fired yet.
            btnSubmit.isEnabled = false
            btnSubmit.setOnClickListener(this)
            btnCancel.setOnClickListener(this)
            dialog = AlertDialog.Builder(activity).setView(view).create()
            // Back presses and outside taps do not close the dialog, so Cancel is the only way out
            // that this class provides.
            isCancelable = false
        } else {
            dialog = null
        }
        // Without an activity, this throws IllegalStateException with the class name in the
        // message.
        checkNotNull(dialog) { logTag + " Activity cannot be null" }
        return dialog
    }

    interface PasswordSubmitListener {
        fun onPasswordSubmitted(password: String)
    }

    companion object {
        private val logTag = PasswordDialogFragment::class.java.simpleName
    }
}
