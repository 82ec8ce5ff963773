package app.expression.ast

/**
 * Implemented by trigger and condition observers; evaluation errors are routed here.
 */
interface ErrorObserver {

  val namespace: String

  /**
   * Reports an error that occurred while evaluating an expression.
   *
   * @param error The error.
   */
  fun reportError(error: ExpressionError)
}
