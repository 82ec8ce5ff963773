/*
 * Converts number expressions given in seconds to milliseconds, and builds such expressions,
 * reusing shared instances for 0, 0.1 and 0.2 seconds.
 */
package io.vallavo.core.utils

import app.expression.ast.Expression
import app.expression.ast.NumberExpr

object Interpolations {
  private val ZERO_FORMULA = NumberExpr(0f)

  private val POINT_ONE_FORMULA = NumberExpr(0.1f)

  private val POINT_TWO_FORMULA = NumberExpr(0.2f)

  fun toMillis(formula: Expression, defaultMillis: Long): Long {
    val seconds = formula.evaluateNumber() ?: return defaultMillis
    // Negative seconds clamp to 0 and other values round to the nearest millisecond, so 0.25 gives
    // 250. A null evaluation returns defaultMillis.
    return if (seconds < 0) 0
    else Math.rint((seconds * 1000).toDouble()).toFloat().toLong()
  }

  val zeroFormula: NumberExpr
    get() = ZERO_FORMULA

  fun formulaFor(seconds: Float): Expression {
    // The comparisons are exact, so only these literal floats reuse the shared instances.
    return if (seconds == 0f) ZERO_FORMULA
    else if (seconds == 0.1f) POINT_ONE_FORMULA
    else if (seconds == 0.2f) POINT_TWO_FORMULA
    else NumberExpr(seconds)
  }
}
