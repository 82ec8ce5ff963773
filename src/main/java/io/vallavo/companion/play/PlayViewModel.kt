/*
 * Holds connection state, a pending scene and task, and the missing-fonts handler so they survive
 * configuration changes.
 */
package io.vallavo.companion.play

import androidx.lifecycle.ViewModel
import app.pie.PieLink
import app.pie.PieSource
import java.util.concurrent.Future

class PlayViewModel : ViewModel() {
    var connectionSession: PieSource? = null
    var connectionConfig: PieLink? = null
    var pendingSceneId: String? = null
    var pendingTask: Future<*>? = null
    var missingFontsHandler: MissingFontsHandler? = null
}
