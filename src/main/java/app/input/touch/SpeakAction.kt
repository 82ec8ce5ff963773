/*
 * A speech request carrying a text expression plus language, gender, pitch and speed.
 */
package app.input.touch

import app.expression.ast.Expression
import app.model.enums.Gender

public class SpeakAction(val text: Expression, val language: String, val gender: Gender, val pitch:Float, val speed: Float) : SpeechAction()
