/*
 * Shows the playback controls as a regular dialog and delegates the view and dismissal to the
 * PlayControlDialog it owns. On each resume it sets the window width from resources.
 */
package io.vallavo.companion.play

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import io.vallavo.companion.R

class PlayControlDialogFragment : DialogFragment(), PlayControlOwner {

    override val playControl = PlayControlDialog(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = playControl.onCreateView(inflater, container, savedInstanceState)

    override fun onResume() {
        super.onResume()
        // Applied on every resume, when the dialog window exists; the width is fixed from
        // resources and the height follows the content.
        val dialogWidth = resources.getDimensionPixelSize(R.dimen.play_control_dialog_width)
        dialog?.window?.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        playControl.dismiss()
        super.onDismiss(dialog)
    }
}
