/*
 * Opens the URL from `url` after a delay, passing `flag` along; it is not tied to any layer.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.trigger.Message2
import app.trigger.UriMessage

class UrlEffect(
    url: Expression,
    flag: Boolean,
    fDelay: Expression,
    updater: ResponseTracker?
) : DelayedResponse(null, fDelay, updater) {
    private val animation = UriMessage(url, flag)

    override fun createAction(time: Long): Message2 = animation
}
