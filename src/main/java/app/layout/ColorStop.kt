package app.layout

/**
 * ColorStop
 *
 * @property color ColorStop의 색
 * @property offset ColorStop의 offset
 */
class ColorStop(var color: Color2? = null, var offset: Float? = null)
