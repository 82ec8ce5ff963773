/*
 * Keeps the playback state of a media layer and turns incoming commands into state changes plus a
 * first-in, first-out queue that consumers drain with pollCommand. Every command enters through
 * submitCommand, which drops redundant start or stop commands, updates playing and repeating
 * through setters that report to changeListener, queues the command and then calls notifyChanged.
 * applyTriggers stores the engine's task scheduler in context. applyBorderPosition rewinds to zero
 * and then queues either an autoplay command or a stop command.
 */
package app.layer

import app.animation.FloatProperty
import app.animation.PropertyKey
import app.animation.PropertyKey2
import app.model.enums.MeasureUnit
import app.scene.player.EngineHandle
import app.scene.player.MessageScheduler

abstract class MediaElement(
    namespace: String, nsId: String, type: LayerType, parent: ContainerLayer,
    val resourceId: String,
    private val autoPlay: Boolean,
    private val autoPlayRepeat: Boolean,
) : Layer(namespace, nsId, type, parent, false, false, false, false) {

    private var playing = false
    private var repeating = false
    var context: MessageScheduler? = null
        private set
    private var commandListeners: MutableList<(MediaElement, SealedLayerKind) -> Unit>? = null
    /**
     * Holds commands in submission order, and pollCommand removes from the front, so the oldest
     * command comes out first.
     */
    private val commandQueue = ArrayList<SealedLayerKind>()

    /**
     * Holds the playback position in seconds and starts disabled at 0; IntValue commands set it
     * from milliseconds, so 2500 becomes 2.5.
     */
    val currentTimeProperty: FloatProperty = FloatProperty(
        qualifiedName, "currentTime", PropertyKey.CURRENT_TIME,
        0f, MeasureUnit.TIME, listener = propertyListener,
    ).apply { enabled=false }

    init {
        registerProperty(currentTimeProperty)
    }

    fun isPlaying(): Boolean = playing

    fun isRepeating(): Boolean = repeating

    fun clearCommands() {
        commandQueue.clear()
    }

    fun submitCommand(command: SealedLayerKind) {
        // A FlagValue starts playback, with the repeat mode taken from isEnabled.
        if (command is FlagValue) {
            // Already playing with the same repeat mode: nothing to do
            if (playing && repeating == command.isEnabled()) return
            setPlaying(true)
            setRepeating(command.isEnabled())
        } else if (command is DefaultLayerKind) {
            if(playing) setPlaying(false)
            else return
        } else if (command is IntValue) {
            currentTimeProperty.setImmediate(command.value / 1000f)
        }
        // IntValue and any other command kinds are always queued.
        commandQueue.add(command)
        commandListeners?.forEach { it(this, command) }
        notifyChanged()
    }

    fun pollCommand(): SealedLayerKind? {
    // Returns null on an empty queue.
    return if (commandQueue.isEmpty()) null else commandQueue.removeAt(0)
}

    fun setPlaying(value: Boolean) {
        // Equal values return early, so changeListener only sees real transitions, passed as
        // PropertyKey2.toFlag values.
        if (value == playing) return
        val old = playing
        playing = value
        changeListener?.invoke(this, PropertyKey2.IS_PLAYING, PropertyKey2.toFlag(old), PropertyKey2.toFlag(value))
    }

    fun setRepeating(value: Boolean) {
        if (value == repeating) return
        val old = repeating
        repeating = value
        changeListener?.invoke(this, PropertyKey2.IS_REPEATING, PropertyKey2.toFlag(old), PropertyKey2.toFlag(value))
    }

    fun stopPlaying() {
        setPlaying(false)
    }

    override fun applyTriggers(context: EngineHandle) {
        super.applyTriggers(context)
        this.context = context.taskScheduler
    }

    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)
        // Rewinds first, then starts or stops; without autoPlay on a stopped element the stop
        // command is dropped, so only the rewind is queued.
        submitCommand(IntValue(0))
        if (autoPlay) submitCommand(FlagValue(autoPlayRepeat))
        else submitCommand(DefaultLayerKind())
    }

}
