/*
 * Bundles a ScheduleSpec and a MessageScheduler into one immutable holder.
 */
package app.scene.player

class EngineHandle(val engineContext: ScheduleSpec, val taskScheduler: MessageScheduler)
