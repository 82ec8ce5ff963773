package app.animation

import app.binding.Bindable
import app.binding.ChangeNotifier
import app.binding.ChangeObservable
import app.binding.VariableBinding

/** Supports binding and animating a property. */
abstract class BindableProperty<T : Any>(
  private val parentId: String,
  val name: String,
  val type: PropertyKey?,
  initialValue: T,
  private var listener: Listener?
) : Bindable<T> {

  val changeObservers: ChangeNotifier = ChangeNotifier()

  /**
   * Built on first access, with an id of the form "prop-<parentId>-<name>".
   */
  val changeObservable: ChangeObservable by lazy {
    ChangeObservable("prop-$parentId-$name", changeObservers)
  }

  val handle: VariableBinding<T> by lazy { PropertyHandle(this) }

  interface Listener {
    fun onValueChanged(property: BindableProperty<*>)
    fun onChanging(property: BindableProperty<*>)
    fun onSettled(property: BindableProperty<*>)
  }

  internal var enabled = true
    internal set

  var defaultValue: T = initialValue
    private set

  var currentValue = defaultValue
    set(value) {

      // Equal values are ignored, so observers hear only real changes.
      if(value == field) {
        return
      }

      field = value

      // Notify listeners every time we change our current value
      changeObservers.notifyChanged()
    }

  val liveValue: T
    get() = currentValue

  /** Replace the default value and apply it as the current value. */
  open fun setDefault(value: T) {
    // The default is stored first, so observers notified by the next line already see it.
    defaultValue = value
    currentValue = value
  }

  /**
   * Does nothing when no listener was given.
   */
  fun notifyValueChanged() {
    listener?.onValueChanged(this)
  }

  /**
   * Only the listener is told; the currentValue setter notifies changeObservers separately.
   */
  protected fun notifySettled() {
    listener?.onSettled(this)
  }

  protected fun notifyChanging() {
    listener?.onChanging(this)
  }

  /** Reset the current value of this property to the default. */
  open fun reset() {
    // Observers are notified only when the current value differs from the default.
    currentValue = defaultValue
  }

  /**
   * Advance this property to its next value.
   *
   * @return TRUE if this property was successfully advanced.
   */
  abstract fun advance(time: Long): Boolean

  abstract fun update()
}
