/*
 * Holds a duration together with the easing function applied over it.
 */
package app.layout

import app.easing.Easing

class Timing(delay: Long, val duration: Long, val easingFunc: Easing)
