/*
 * Shows a confirmation dialog before a font install and reports the user's choice to a listener
 * once the dialog closes. Tapping cancel or install records the answer and dismisses. onDismiss
 * then passes that answer on, so any other way of closing, such as back or an outside tap, reports
 * false. The terms text opens a web page without closing the dialog. setListener has to be called
 * before dismissal, or the result goes nowhere.
 */
package io.vallavo.companion.font_manager

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.ui.UriHelper
import io.vallavo.companion.R

class FontInstallDialog : DialogFragment(), View.OnClickListener {

    private var cancelButton: View? = null
    private var installButton: View? = null
    private var termsText: TextView? = null
    private var agreed: Boolean = false
    private var listener: InstallConfirmListener? = null

    fun setListener(listener: InstallConfirmListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewRoot = inflater.inflate(R.layout.dlg_font_install_confirm, container, false)
        cancelButton = viewRoot.findViewById(R.id.btn_cancel)
        installButton = viewRoot.findViewById(R.id.btn_install)
        termsText = viewRoot.findViewById(R.id.text_term)
        cancelButton?.setOnClickListener(this)
        installButton?.setOnClickListener(this)
        termsText?.setOnClickListener(this)
        return viewRoot
    }

    override fun onClick(v: View) {
        if (v == cancelButton) {
            agreed = false
            dismiss()
        } else if (v == installButton) {
            agreed = true
            dismiss()
        } else if (v == termsText) {
            UriHelper.openUrl(getString(R.string.url_font_install_terms), requireContext())
        }
    }

    /**
     * Every dismissal path ends here, so the listener always hears an answer, and agreed stays
     * false unless install was tapped.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.onResult(agreed)
        super.onDismiss(dialog)
    }

    interface InstallConfirmListener {
        fun onResult(agreed: Boolean)
    }
}
