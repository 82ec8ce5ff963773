/*
 * Groups a delay and a duration, still unevaluated expressions, with the easing to apply.
 */
package ui.animation.timeline

import app.easing.Easing
import app.expression.ast.Expression

class TimingParams(val delay: Expression, val duration: Expression, val easing: Easing)
