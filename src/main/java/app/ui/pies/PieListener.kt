/*
 * Receives taps and long presses on a pie row.
 */
package app.ui.pies

import app.data.local.LocalPie

interface PieListener {
    fun onPieLongClick(pd: LocalPie)
    fun onPieClick(pd: LocalPie)
}
