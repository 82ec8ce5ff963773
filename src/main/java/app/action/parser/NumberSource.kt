/*
 * Bundles a bindable float provider with its unit and change observable.
 */
package app.action.parser

import app.binding.Bindable
import app.binding.ChangeObservable
import app.model.enums.MeasureUnit

data class NumberSource(
  val numberProvider: Bindable<Float>,
  val unit: MeasureUnit,
  val changeObservable: ChangeObservable)
