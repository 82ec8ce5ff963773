package app.animation

import app.binding.ChangeObservable
import app.binding.VariableBinding

/** A read-only handle to a BindableProperty that can change over time. */
class PropertyHandle<T : Any>(private val property: BindableProperty<T>) :
    VariableBinding<T> {

  override fun observable(): ChangeObservable = property.changeObservable

  /**
   * Read on every access, so it reflects the property's latest current value.
   */
  override val value: T
    get() = property.currentValue
}
