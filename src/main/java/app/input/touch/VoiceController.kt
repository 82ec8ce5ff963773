/*
 * Drives a voice interface from start and end actions and fires the scene's data nodes as
 * transcripts arrive. Each transcript change is written to the timeline's voice transcript
 * variable and fires CHANGE nodes whose matcher accepts it. An end report fires matching END nodes
 * only while a start is outstanding. The listening flag blocks repeated starts and decides whether
 * an end action stops the interface.
 */
package app.input.touch

import app.model.enums.OutcomeType
import app.scene.player.Timeline
import io.vallavo.core.model.Scene
import io.vallavo.core.utils.Logger

public class VoiceController (
    private val voiceInterface: VoiceInterface,
    private val clock: Timeline
){
    private var scene: Scene? = null
    private var listening = false

    init {
        voiceInterface.setListener(object : VoiceListener {
            override fun onEnd(transcript: String) {
              if(!listening)
              {
                  Logger.debug("VoiceInterface.onEnd called while not listening")
                  return
              }
                listening = false
                scene?.dataNodes?.forEach {
                    if(it.event == OutcomeType.END)
                    {
                        if(it.matcher.matches(transcript))
                        {
                            it.dispatch(clock.elapsed)
                        }
                    }
                }
            }

            override fun onChange(transcript: String) {
                scene?.timeline?.voiceTranscript?.setValue(transcript)
                scene?.dataNodes?.forEach {
                    if (it.event == OutcomeType.CHANGE) {
                        if (it.matcher.matches(transcript)) {
                            it.dispatch(clock.elapsed)
                        }
                    }
                }
            }
        })
    }


    public fun setScene(scene: Scene?) {
        this.scene = scene
    }

    /**
     * Stops the interface without clearing listening, so a following onEnd still fires END nodes.
     */
    public fun cancel()
    {
        voiceInterface.stop()
    }

    public fun onAction(action: VoiceAction) {
        when(action) {
            is VoiceStart -> {
                if(listening) {
                    Logger.debug("Ignoring VoiceStart on listening state")
                    return
                }
                scene?.timeline?.voiceTranscript?.setValue("")
                voiceInterface.start(action.continuous, action.language)
                listening = true
            }
            is VoiceEnd -> {
                if(listening)
                {
                    voiceInterface.stop()
                }
                // After an end action, the interface's later onEnd finds listening false and fires
                // no END nodes for that session.
                listening = false
            }
        }
    }
}
