/*
 * Bases String properties on an abstract computeText, which every value read calls. The id and the
 * shared ChangeNotifier feed the handle's observable.
 */
package app.animation

import app.binding.Bindable
import app.binding.ChangeNotifier
import app.binding.ChangeObservable
import app.binding.VariableBinding

/**
 * A representation of the current state of a String property.
 */
abstract class StringProperty(private val id: String, private val changeObservers: ChangeNotifier) :
    Bindable<String> {

  /**
   * Built once on first access. Each observable() call creates a new ChangeObservable over the
   * same id and notifier.
   */
  val handle: VariableBinding<String> by lazy {
    object : VariableBinding<String> {
      override fun observable(): ChangeObservable = ChangeObservable(id, changeObservers)

      /**
       * Never cached, so each read recomputes the text.
       */
      override val value: String
        get() = computeText()
    }
  }

  override val value: String
    get() = computeText()

  abstract fun computeText(): String

  abstract fun getFallbackText(): String
}
