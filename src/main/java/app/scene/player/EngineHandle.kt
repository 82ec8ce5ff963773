package app.scene.player

/**
 * Pairs a ScheduleSpec with a MessageScheduler; both are fixed at construction.
 */
class EngineHandle(val pieContext: ScheduleSpec, val taskScheduler: MessageScheduler)
