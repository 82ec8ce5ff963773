/*
 * Shows a dialog saying that a higher app version is needed, with an update button that opens the
 * app's store page.
 */
package io.vallavo.companion.play

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.ui.UriHelper
import io.vallavo.companion.R

internal class VersionMismatchDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return AlertDialog.Builder(context, R.style.VallaVo_Dialog).run {
            setTitle(R.string.label_version_mismatch)
            setMessage(R.string.msg_higher_version)
            setPositiveButton(R.string.action_update) { dialog, which ->
                onUpdateClicked(dialog, which)
            }
            // A null listener still closes the dialog, since AlertDialog buttons dismiss by
            // default.
            setNegativeButton(R.string.action_cancel, null)
            create()
        }
    }

    private fun onUpdateClicked(dialog: DialogInterface, which: Int) {
        val releaseUrl = "http://play.google.com/store/apps/details?id=io.vallavo.companion"
        // The store page is opened with the fragment's current context.
        UriHelper.openUrl(releaseUrl, context)
    }
}
