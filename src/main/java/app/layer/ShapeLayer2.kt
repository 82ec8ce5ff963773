package app.layer

import app.animation.BindableProperty

abstract class ShapeLayer2(
    namespace: String,
    nsId: String,
    type: LayerType,
    parent: ContainerLayer,
    clipped: Boolean,
) : Layer(
    namespace = namespace,
    nsId = nsId,
    type = type,
    parent = parent,
    clipped = clipped,
    fillable = true,
    borderableState = true,
    rounded = true,
) {

    private var needsRelayout: Boolean = false

    fun getNeedsRelayout(): Boolean = needsRelayout

    fun setNeedsRelayout(value: Boolean) {
        needsRelayout = value
    }

    /**
     * The base handling always runs first. The parent is notified only while needsRelayout is set,
     * and only for width or height changes.
     */
    override fun onPropertyChanged(property: BindableProperty<*>) {
        super.onPropertyChanged(property)
        if (!needsRelayout) return
        if (property != getWidthProperty() && property != getHeightProperty()) return
        getParentLayer()?.notifyChanged()
    }
}
