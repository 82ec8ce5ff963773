package app.layout

/**
 * ColorStop
 *
 * @property color ColorStop의 색
 * @property opacity ColorStop의 opacity
 */
class ColorStop(var color: Color2? = null, var opacity: Float? = null)
