/*
 * Speech recognition abstraction: start with continuity and language, stop, register a listener.
 */
package app.input.touch

public interface VoiceInterface {
    public fun stop()
    public fun setListener(listener: VoiceListener)
    public fun start(keepListening:Boolean, language:String)

}
