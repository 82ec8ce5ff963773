/*
 * A dialog that lists missing fonts, with an instruction link, a toggle that turns the popup off,
 * and an OK button. Font names arrive through the arguments that setFontNames stores before the
 * dialog is shown. The popup setting and the callback listener come from a MissingFontsViewModel
 * shared with the host activity. All clicks go to one onClick, which dispatches by view.
 */
package io.vallavo.companion.play

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import io.vallavo.companion.R
import io.vallavo.companion.view.SimpleTextListView

class MissingFontsDialogFragment : DialogFragment(), View.OnClickListener {

    private lateinit var textInstruction: TextView
    private lateinit var showOptionButton: AppCompatImageButton
    private lateinit var btnOk: View

    private lateinit var missingFontsViewModel: PlayActivity.MissingFontsViewModel

    /**
     * Replaces any earlier arguments; the names are copied into an ArrayList under the key that
     * onCreateView reads back.
     */
    fun setFontNames(missingFontNames: List<String>) {
        val bundle = Bundle()
        bundle.putStringArrayList("fontNames", ArrayList(missingFontNames))
        arguments = bundle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Scoped to the activity, so the config and listener are the same instance the host
        // activity and other fragments in that scope see.
        missingFontsViewModel =
            ViewModelProvider(requireActivity()).get(PlayActivity.MissingFontsViewModel::class.java)

        val result = inflater.inflate(R.layout.dlg_missing_fonts, container)
        textInstruction = result.findViewById(R.id.text_instruction)!!
        showOptionButton = result.findViewById(R.id.iv_dlg_font_enabled)!!
        btnOk = result.findViewById(R.id.btn_ok)!!

        textInstruction.setOnClickListener(this)
        showOptionButton.setOnClickListener(this)
        // Selected means the popup is turned off; the flag is stored inverted.
        showOptionButton.isSelected = !missingFontsViewModel.config.isMissingFontPopupEnabled
        btnOk.setOnClickListener(this)

        val args = arguments
        // Without arguments or the fontNames key, the font list is left unfilled.
        if (args != null) {
            val fontNames = args.getStringArrayList("fontNames")
            if (fontNames != null) {
                val listView: SimpleTextListView = result.findViewById(R.id.list_fonts)!!
                listView.setData(fontNames)
            }
        }
        return result
    }

    override fun onClick(view: View) {
        if (view == btnOk) {
            dismiss()
        } else if (view == textInstruction) {
            missingFontsViewModel.listener.onInstructionClicked()
        } else if (view == showOptionButton) {
            // The toggle flips first and its inverse is saved: selected true stores popup enabled
            // false, and vice versa.
            view.isSelected = !view.isSelected
            missingFontsViewModel.config.setMissingFontPopup(!view.isSelected)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener hears every dismissal, including the OK path through dismiss().
        missingFontsViewModel.listener.onDismiss()
        super.onDismiss(dialog)
    }

    interface MissingFontsListener {
        fun onDismiss()
        fun onInstructionClicked()
    }
}
