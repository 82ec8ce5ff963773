package app.layer

// Last token handed out by AxisCursor.attach.
object IdCounter {
    /**
     * Shared by every AxisCursor, so tokens never repeat; the first token is 1.
     */
    var counter: Int = 0
}
