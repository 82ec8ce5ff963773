/*
 * Groups an auto-reverse flag with repeat count and interval expressions.
 */
package app.layout

import app.expression.ast.Expression

class RepeatSpec(val autoReverse: Boolean, val repeatCount: Expression, val interval: Expression)
