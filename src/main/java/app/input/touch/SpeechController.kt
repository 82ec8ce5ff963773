/*
 * Turns speech actions into calls on an optional speech interface and fires the scene's gesture
 * nodes at utterance start and end. A speak action evaluates its text, records it and fires START
 * nodes. END nodes fire when the interface reports done, or at once when there is no interface or
 * the text is blank. A node fires only if its matcher accepts the last spoken text, and it
 * receives the clock's elapsed time.
 */
package app.input.touch

import app.model.enums.SpanEdge
import app.scene.player.Timeline
import io.vallavo.core.model.Scene
import io.vallavo.core.utils.Logger

internal class SpeechController(private val speechInterface: SpeechInterface?, private val clock: Timeline)
{
    private var scene: Scene? = null
    private var lastText: String? = null
    /**
     * Set while the interface is speaking; further speak actions are dropped until onDone clears
     * it.
     */
    private var speaking: Boolean = false

    init{
        speechInterface?.setCallback(object: SpeechCallback {
            override fun onDone() {
                speaking = false
                notifyScene(SpanEdge.END )
            }
        })
    }

    public fun setScene(scene: Scene?) {
        this.scene = scene
    }

    public fun stop()
    {
        speechInterface?.stop()
    }

    private fun notifyScene(spanEdge: SpanEdge)
    {
        scene?.gestureNodes?.forEach {
            if(it.event == spanEdge)
            {
                // Matches the utterance being spoken; before any speech, an empty string.
                if(it.matcher.matches(lastText ?: "") )
                {
                    it.dispatch(clock.elapsed)
                }
            }
        }
    }

    public fun onAction(action: SpeechAction) {
        when(action) {
            is SpeakAction -> {
                if(speaking) {
                    return
                }
                // A null evaluation skips everything, including the START notification and
                // lastText update.
                action.text.evaluateString()?.let {
                    lastText = it
                    notifyScene(SpanEdge.START)
                    val interfc = speechInterface
                    if(interfc == null) {
                        Logger.warn( "SpeechInterface is not set")
                        notifyScene(SpanEdge.END)
                    } else if (it.isBlank()) {
                        Logger.debug( "Ignoring blank text to speak")
                        notifyScene(SpanEdge.END)
                    } else {
                        speaking = true
                        interfc.speak(it, action.language, action.gender, action.pitch, action.speed)
                    }

                }
            }
            is StopSpeechAction -> {
                speechInterface?.stop()
            }
        }
    }
}
