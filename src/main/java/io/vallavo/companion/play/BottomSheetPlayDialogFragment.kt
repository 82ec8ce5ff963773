/*
 * Shows the playback controls as a bottom sheet and hands view creation and dismissal to the
 * PlayControlDialog it exposes through PlayControlOwner. Each time the dialog is shown, the sheet
 * is forced to the expanded state. In landscape it is also given a fixed width from resources.
 */
package io.vallavo.companion.play

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.vallavo.companion.R

class BottomSheetPlayDialogFragment : BottomSheetDialogFragment(), PlayControlOwner {

    override val playControl = PlayControlDialog(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = playControl.onCreateView(inflater, container, savedInstanceState)

    override fun onDismiss(dialog: DialogInterface) {
        // Lets the control react to the dismissal before the base fragment completes it.
        playControl.dismiss()
        super.onDismiss(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            if (dialog !is BottomSheetDialog) return@also
            // Configuration is deferred to the show event, so it runs on each show and never if
            // the dialog is not shown.
            dialog.setOnShowListener { di -> configureBottomSheet(dialog, this, di) }
        }
    }

    companion object {
        private fun configureBottomSheet(
            dialog: Dialog,
            fragment: BottomSheetPlayDialogFragment,
            di: DialogInterface
        ) {
            // Returns without changes if the sheet container cannot be found.
            val bottomSheetView = (dialog as BottomSheetDialog).findViewById<View>(
                R.id.design_bottom_sheet
            ) ?: return
            val isLandscape = fragment.resources.configuration.orientation ==
                    Configuration.ORIENTATION_LANDSCAPE
            if (isLandscape) {
                // The width changes only when layout params already exist; assigning them back
                // makes the view apply the new width.
                bottomSheetView.layoutParams = bottomSheetView.layoutParams?.also {
                    it.width = fragment.resources.getDimensionPixelSize(
                        R.dimen.play_control_bottom_sheet_landscape_width
                    )
                }
            }
            BottomSheetBehavior.from(bottomSheetView).apply {
                // Set on every show, so the sheet opens fully rather than at its collapsed peek
                // height.
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
