/*
 * A Runnable that loads one PieLink through PieRepository and reports to its Listener on whatever
 * thread runs it: onStarted first, then onLoaded or onFailed.
 */
package io.vallavo.companion.play

import app.engine.EngineException
import app.pie.CloudLoginRequest
import app.pie.PieLink
import app.pie.PieRepository
import app.pie.PieSource
import io.vallavo.engine.PPEngineException

/**
 * One load of a pie request, run on PlayActivity's executor. A loaded pie with missing fonts is
 * offered to the listener first (the missing-fonts prompt), then reported as loaded.
 */
class MissingFontsHandler(
    private val request: PieLink,
    private val repo: PieRepository,
    private val listener: Listener
) : Runnable {

    interface Listener {
        fun onStarted(task: MissingFontsHandler)
        fun onTargetAvailable(target: PieSource): Boolean
        fun onLoaded(task: MissingFontsHandler, target: PieSource)
        fun onFailed(task: MissingFontsHandler, error: EngineException)
    }

    /**
     * The same request with a password, for password-protected cloud pies. Other requests have
     * none.
     */
    fun withPassword(password: String): PieLink? {
        return (request as? CloudLoginRequest)?.withPassword(password)
    }

    override fun run() {
        listener.onStarted(this)
        try {
            val target = repo.loadPie(request)
            if (target.pie.missingFonts.isNotEmpty()) {
                // Called only when the pie lists missing fonts; onLoaded follows whatever it
                // returns.
                listener.onTargetAvailable(target)
            }
            listener.onLoaded(this, target)
        } catch (e: EngineException) {
            listener.onFailed(this, e)
        } catch (e: PPEngineException) {
            listener.onFailed(this, EngineException(e))
        } catch (e: Throwable) {
            listener.onFailed(this, EngineException(e))
        }
    }
}
