/*
 * Defines the base of the layer tree: it holds animatable geometry, opacity, radius, fill, border
 * and shadow properties, registers the ones its flags enable by name, and answers geometry,
 * hit-test and pixel-edge queries from their live values. Every property reports through a shared
 * listener. Value changes go to onPropertyChanged, which keeps the aggregate radius in step and
 * notifies observers. Changes in progress are queued, and drainDeferredQueue advances them each
 * time it is called with a timestamp. Point mapping recurses up the parent chain, adding each
 * parent's scroll offsets. resetState resets registered properties and triggers, then restores the
 * border position saved by commitBorderPosition.
 */
package app.layer

import app.animation.PropertyKey2
import app.animation.BindableProperty
import app.animation.ColorProperty
import app.animation.FloatProperty
import app.animation.PingPongAnimation
import app.animation.PropertyKey
import app.animation.StringProperty
import app.expression.ast.Scope
import app.input.touch.Marker
import app.layer.constraint.ConstraintSide
import app.layout.Color2
import app.layout.Frame
import app.layout.Point2
import app.layout.Quad
import app.layout.Size2
import app.model.enums.Axis
import app.model.enums.Axis3D
import app.model.enums.ContentScaleMode
import app.model.enums.Dimension
import app.model.enums.MeasureUnit
import app.model.enums.StrokeAlignment
import app.scene.player.EngineHandle
import app.trigger2.LayerTrigger
import app.trigger.mouse.LayeredMouseTrigger
import app.gesture.TouchTriggerOptimizer
import io.vallavo.core.utils.DeferredSet
import io.vallavo.core.utils.GeometryUtils
import io.vallavo.core.utils.LayerTransformer
import io.vallavo.core.utils.PathUtils
import io.vallavo.core.utils.ValueHolder
import kotlin.math.round

/**
 * Base class for all layer types in the composition.
 *
 * Every layer exposes a set of animatable properties (position, size, rotation, opacity)
 * and, depending on its type, radius, fill, border and shadow properties. Properties are
 * registered by name for lookup. Observers are notified when properties change.
 */
abstract class Layer(
	val namespace: String,
	val namespaceId: String,
	private val type: LayerType,
	parent: ContainerLayer?,
	hasRadius: Boolean,
	hasFill: Boolean,
	hasBorder: Boolean,
	hasShadow: Boolean,
) : Scope {
	/**
	 * Scope lookups move up to the parent container layer, or stop at the root when there is none.
	 */
	override val parent: Scope? get() = parentLayer

	// Whether the shadow properties are registered for this layer.
	private val shadowEnabled: Boolean = hasShadow

	// Parent container; its scroll offsets are applied when mapping points into this layer.
	var parentLayer: ContainerLayer? = parent
		/**
		 * Only this class can assign parentLayer, and nothing here does after construction, so the
		 * lazily cached ancestors list stays valid.
		 */
		private set

	/**
	 * Passed as the owner name to every property below.
	 */
	val qualifiedName = PathUtils.joinPath(namespace, namespaceId)

	/**
	 * Pivot values are fractions of the layer, so 0.5 is the centre. Unlike originX, the setter
	 * reports every assignment, including ones that leave the value unchanged, with the old and
	 * new values as strings.
	 */
	var pivotX: Float = 0.5f
		set(value) {
			val old = field
			field = value
			changeListener?.invoke(this, PropertyKey2.R3_PIVOT_X, old.toString(), value.toString())
		}
	var pivotY: Float = 0.5f
		set(value) {
			val old = field
			field = value
			changeListener?.invoke(this, PropertyKey2.R3_PIVOT_Y, old.toString(), value.toString())
		}
	/**
	 * Like the pivots, every assignment is reported, even an unchanged value.
	 */
	var depth: Float = 200f
		set(value) {
			val old = field
			field = value
			changeListener?.invoke(this, PropertyKey2.R3_DEPTH, old.toString(), value.toString())
		}

	// Border position restored by applyBorderPosition and captured by commitBorderPosition.
	private var activeBorderPosition: StrokeAlignment = StrokeAlignment.INSIDE

	// Alignment of the border relative to the layer edge.
	var borderPosition = StrokeAlignment.INSIDE
		set(value) {
			// Reports only real changes, so restoring the same alignment in applyBorderPosition is
			// silent.
			if (value != field) {
				val prev = field
				field = value
				changeListener?.invoke(this, PropertyKey2.BORDER_POSITION, prev.name, value.name)
			}
		}
	var sizing = ContentScaleMode.STRETCH

	var clipContent: Boolean = false

	var selectable: Boolean = false

	var scalable: Boolean = true
	var movable: Boolean = true

	var resizable: Boolean = false
	var visible: Boolean = true

	var rotatable: Boolean = true

	var highlighted: Boolean = false

	/**
	 * Used by containsLocalPoint to test a point against the current width and height.
	 */
	val hitInsets = HitInsets()

	/**
	 * onChanging queues the property and reports onPropertyChanging. onSettled dequeues it and
	 * reports onPropertyChanged only once nothing is left queued. Observers therefore get one
	 * change report, after the last pending property settles.
	 */
	protected val propertyListener: BindableProperty.Listener = object : BindableProperty.Listener {
		// Forwarded to the overridable onPropertyChanged, which runs for each value change, queued
		// or not.
		override fun onValueChanged(property: BindableProperty<*>) {
			this@Layer.onPropertyChanged(property)
		}

		override fun onChanging(property: BindableProperty<*>) {
			// The queued property is advanced by drainDeferredQueue until onSettled removes it.
			deferredQueue.add(property)
			observers.forEach { it.value?.onPropertyChanging(this@Layer) }
		}

		override fun onSettled(property: BindableProperty<*>) {
			// Example: with x and width both queued, x settling leaves one entry and reports
			// nothing, and width settling empties the queue and triggers the single report.
			deferredQueue.remove(property)
			if (deferredQueue.isEmpty()) {
				observers.forEach { it.value?.onPropertyChanged(this@Layer) }
			}
		}
	}

	/**
	 * All properties share propertyListener and use qualifiedName as their owner, so every change
	 * comes back into this layer.
	 */
	val xProperty = FloatProperty(qualifiedName, "x", PropertyKey.X, 0f, MeasureUnit.PIXEL, null, null, propertyListener)
	val yProperty = FloatProperty(qualifiedName, "y", PropertyKey.Y, 0f, MeasureUnit.PIXEL, null, null, propertyListener)
	val widthProperty = FloatProperty(qualifiedName, "width", PropertyKey.W, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val heightProperty = FloatProperty(qualifiedName, "height", PropertyKey.H, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	/**
	 * The unit is percent, so the default of 100 means unscaled.
	 */
	val scaleXProperty = FloatProperty(qualifiedName, "scaleX", PropertyKey.SCALE_X, 100f, MeasureUnit.PERCENT, 0f, null, propertyListener)
	val scaleYProperty = FloatProperty(qualifiedName, "scaleY", PropertyKey.SCALE_Y, 100f, MeasureUnit.PERCENT, 0f, null, propertyListener)
	val rotationProperty = FloatProperty(qualifiedName, "rotation", PropertyKey.R, 0f, MeasureUnit.DEGREE, null, null, propertyListener)
	val rotation3dProperty = FloatProperty(qualifiedName, "rotation3d", PropertyKey.R3, 0f, MeasureUnit.DEGREE, null, null, propertyListener)
	/**
	 * Stored in percent; effectiveOpacity divides by 100 before combining it with ancestors.
	 */
	val opacityProperty = FloatProperty(qualifiedName, "opacity", PropertyKey.O, 100f, MeasureUnit.PERCENT, 0f, 100f, propertyListener)
	/**
	 * Not meant to be edited on its own: onPropertyChanged sets it to cornerRadius whenever any
	 * corner property changes.
	 */
	val radiusProperty = FloatProperty(qualifiedName, "radius", PropertyKey.RADIUS, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val radiusTopLeftProperty = FloatProperty(qualifiedName, "radiusTopLeft", PropertyKey.RADIUS_TOP_LEFT, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val radiusTopRightProperty = FloatProperty(qualifiedName, "radiusTopRight", PropertyKey.RADIUS_TOP_RIGHT, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val radiusBottomRightProperty = FloatProperty(qualifiedName, "radiusBottomRight", PropertyKey.RADIUS_BOTTOM_RIGHT, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val radiusBottomLeftProperty = FloatProperty(qualifiedName, "radiusBottomLeft", PropertyKey.RADIUS_BOTTOM_LEFT, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)

	val fillColorProperty = ColorProperty(qualifiedName, "fillColor", PropertyKey.FILL_COLOR, Color2.white, propertyListener)
	val fillOpacityProperty = FloatProperty(qualifiedName, "fillOpacity", PropertyKey.FILL_OPACITY, 0f, MeasureUnit.PERCENT, 0f, 100f, propertyListener)
	/**
	 * Both rates use no unit and default to all-solid (1) and no image (0).
	 */
	val fillSolidRateProperty = FloatProperty(qualifiedName, "fillSolidRate", PropertyKey.FILL_SOLID_RATE, 1f, MeasureUnit.NONE, 0f, 1f, propertyListener)
	val fillImageRateProperty = FloatProperty(qualifiedName, "fillImageRate", PropertyKey.FILL_IMAGE_RATE, 0f, MeasureUnit.NONE, 0f, 1f, propertyListener)
	val borderColorProperty = ColorProperty(qualifiedName, "borderColor", PropertyKey.BORDER_COLOR, Color2.white, propertyListener)
	val borderOpacityProperty = FloatProperty(qualifiedName, "borderOpacity", PropertyKey.BORDER_OPACITY, 100f, MeasureUnit.PERCENT, 0f, 100f, propertyListener)
	val borderWidthProperty = FloatProperty(qualifiedName, "borderWidth", PropertyKey.BORDER_WIDTH, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val shadowColorProperty = ColorProperty(qualifiedName, "shadowColor", PropertyKey.SHADOW_COLOR, Color2.white, propertyListener)
	val shadowOpacityProperty = FloatProperty(qualifiedName, "shadowOpacity", PropertyKey.SHADOW_OPACITY, 100f, MeasureUnit.PERCENT, 0f, 100f, propertyListener)
	val shadowOffsetXProperty = FloatProperty(qualifiedName, "shadowOffsetX", PropertyKey.SHADOW_OFFSET_X, 0f, MeasureUnit.PIXEL, null, null, propertyListener)
	val shadowOffsetYProperty = FloatProperty(qualifiedName, "shadowOffsetY", PropertyKey.SHADOW_OFFSET_Y, 0f, MeasureUnit.PIXEL, null, null, propertyListener)
	val shadowBlurProperty = FloatProperty(qualifiedName, "shadowBlur", PropertyKey.SHADOW_BLUR, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	val shadowSpreadProperty = FloatProperty(qualifiedName, "shadowSpread", PropertyKey.SHADOW_SPREAD, 0f, MeasureUnit.PIXEL, 0f, null, propertyListener)
	// Animated by updateHighlight.
	val highlightOpacityProperty = FloatProperty(qualifiedName, "highlightOpacity", PropertyKey.HIGHLIGHT, 0f, MeasureUnit.PERCENT, 0f, 100f, propertyListener)

	// Ancestor chain, nearest parent first.
	val ancestors: List<ContainerLayer> by lazy {
		// Walks parentLayer links until the root. Example: a layer inside B, which sits inside
		// root A, gets [B, A].
		val list = ArrayList<ContainerLayer>()
		var layer: Layer = this
		while (layer.parentLayer != null) {
			val ancestor = layer.parentLayer!!
			list.add(ancestor)
			layer = ancestor
		}
		list
	}

	// Corner radius properties in order: top-left, top-right, bottom-right, bottom-left.
	val cornerProperties = Quad(radiusTopLeftProperty, radiusTopRightProperty, radiusBottomRightProperty, radiusBottomLeftProperty)

	// Registered properties by name.
	private val propertiesByName = linkedMapOf<String, BindableProperty<*>>()
	private var propertyChangeHandler: ((Layer, BindableProperty<*>) -> Unit)? = null

	val propertyKeys = mutableSetOf<PropertyKey>()
	var changeListener: ((Layer, PropertyKey2, String, String) -> Unit)? = null
		private set
	var name: String? = null
		set(value) {
			field = value
		}

	var label: String? = null
	var group: LayerId? = null
	/**
	 * Fraction of the width where x sits, so leftX = x - originX * width. Example: x 100, width
	 * 40, originX 0.5 gives a left edge of 80. Equal values are ignored without a report.
	 */
	var originX: Float = 0f
		set(value) {
			if (value == field) return
			val old = field
			field = value
			changeListener?.invoke(this, PropertyKey2.ORIGIN_X, old.toString(), value.toString())
		}
	var originY: Float = 0f
		set(value) {
			if (value == field) return
			val old = field
			field = value
			changeListener?.invoke(this, PropertyKey2.ORIGIN_Y, old.toString(), value.toString())
		}
	/**
	 * A null axis is reported as an empty string.
	 */
	var r3Axis: Axis3D? = null
		set(value) {
			val old = field
			field = value
			changeListener?.invoke(this, PropertyKey2.R3_AXIS, old?.name ?: "", value?.name ?: "")
		}
	var mask: ShapeLayer2? = null
		set(value) {
			// Observers are told only when the mask actually changes.
			if (value != field) {
				field = value
				observers.forEach { it.value?.onMaskChanged(this) }
			}
		}
	/**
	 * Subclasses may override it. Here a layer counts as renderable only when its opacity is above
	 * zero and GeometryUtils does not consider the 3D rotation vertical.
	 */
	open val isRenderable: Boolean get() = opacityProperty.liveValue > 0f && GeometryUtils.isNotVertical(rotation3dProperty.liveValue)
	private val deferredQueue = DeferredSet<BindableProperty<*>>()
	val touchTriggers = arrayListOf<LayerTrigger>()
	private val triggers = arrayListOf<LayeredMouseTrigger>()
	private val handlers = arrayListOf<Marker>()
	/**
	 * Holders may contain null values, and every notification loop skips those with ?.
	 */
	private val observers = mutableListOf<ValueHolder<LayerObserver>>()
	val hasTouchTriggers get() = touchTriggers.isNotEmpty()
	val position: Point2 get() = Point2(xProperty.liveValue, yProperty.liveValue)
	/**
	 * The same top-left corner as leftX and topY. Example: x 50, width 20, originX 1 gives 30.
	 */
	val originPoint: Point2
		get() = Point2(
			xProperty.liveValue - widthProperty.liveValue * originX,
			yProperty.liveValue - heightProperty.liveValue * originY,
		)
	val size: Size2 get() = Size2(widthProperty.liveValue, heightProperty.liveValue)
	val topY get() = yProperty.liveValue - originY * heightProperty.liveValue
	val leftX get() = xProperty.liveValue - originX * widthProperty.liveValue
	/**
	 * Largest of the four corner radii; this is the value mirrored into radiusProperty.
	 */
	val cornerRadius: Float
		get() = maxOf(
			maxOf(radiusTopLeftProperty.liveValue, radiusTopRightProperty.liveValue),
			maxOf(radiusBottomLeftProperty.liveValue, radiusBottomRightProperty.liveValue),
		)
	/**
	 * Multiplies fractions up the chain. Example: 50% inside a 50% parent inside a 100% root gives
	 * 0.5 * 0.5 * 1 = 0.25.
	 */
	val effectiveOpacity: Float
		get() = opacityProperty.liveValue / 100f * (parentLayer?.effectiveOpacity ?: 1f)
	/**
	 * Divides each edge's length by the sum of the two radii on that edge (top, right, bottom,
	 * left) and caps the result at 1. Example: width 100 with top corners 80 and 40 gives 100/120
	 * ≈ 0.83. When a pair sums to zero, Float division by zero gives infinity for a positive
	 * length, so that edge does not constrain the result.
	 */
	val minScale: Float
		get() {
			val w = widthProperty.liveValue
			val h = heightProperty.liveValue
			val xScale = w / maxOf(0f, radiusTopLeftProperty.liveValue + radiusTopRightProperty.liveValue)
			val yScale = h / maxOf(0f, radiusTopRightProperty.liveValue + radiusBottomRightProperty.liveValue)
			val xScale2 = w / maxOf(0f, radiusBottomLeftProperty.liveValue + radiusBottomRightProperty.liveValue)
			val yScale2 = h / maxOf(0f, radiusTopLeftProperty.liveValue + radiusBottomLeftProperty.liveValue)
			val minScaleX = minOf(xScale, xScale2)
			val minScaleY = minOf(yScale, yScale2)
			return minOf(1f, minScaleX, minScaleY)
		}

	/**
	 * kotlin.math.round rounds ties to even, so a scaled 2.5 becomes 2 and 3.5 becomes 4.
	 */
	fun pixelWidth(scale: Float) = round(widthProperty.scaleValue(scale)).toInt()
	fun pixelHeight(scale: Float) = round(heightProperty.scaleValue(scale)).toInt()
	/**
	 * The left edge is x minus originX of the width, and the right edge is x plus the rest.
	 * Example at scale 1: x 100, width 40, originX 0.25 gives left 90 and right 130.
	 */
	fun pixelLeft(scale: Float) = round(xProperty.scaleValue(scale) - originX * widthProperty.scaleValue(scale)).toInt()
	fun pixelRight(scale: Float) = round(xProperty.scaleValue(scale) + (1 - originX) * widthProperty.scaleValue(scale)).toInt()
	fun pixelBottom(scale: Float) = round(yProperty.scaleValue(scale) + (1 - originY) * heightProperty.scaleValue(scale)).toInt()
	fun topPixel(scale: Float) = round(yProperty.scaleValue(scale) - originY * heightProperty.scaleValue(scale)).toInt()
	/**
	 * Runs after the property fields and propertiesByName are initialised, which it depends on.
	 * Properties of disabled groups still exist as fields but are not found by name, reset by
	 * resetState or updated by finishAnimations.
	 */
	init {
		registerProperty(xProperty)
		registerProperty(yProperty)
		registerProperty(widthProperty)
		registerProperty(heightProperty)
		registerProperty(scaleXProperty)
		registerProperty(scaleYProperty)
		registerProperty(rotationProperty)
		registerProperty(rotation3dProperty)
		registerProperty(opacityProperty)
		registerProperty(highlightOpacityProperty)
		if (hasRadius) {
			registerProperty(radiusProperty)
			registerProperty(radiusTopLeftProperty)
			registerProperty(radiusTopRightProperty)
			registerProperty(radiusBottomRightProperty)
			registerProperty(radiusBottomLeftProperty)
		}
		if (hasFill) {
			registerProperty(fillColorProperty)
			registerProperty(fillOpacityProperty)
			registerProperty(fillSolidRateProperty)
			registerProperty(fillImageRateProperty)
		}
		if (hasBorder) {
			registerProperty(borderColorProperty)
			registerProperty(borderOpacityProperty)
			registerProperty(borderWidthProperty)
		}
		if (shadowEnabled) {
			registerProperty(shadowColorProperty)
			registerProperty(shadowOpacityProperty)
			registerProperty(shadowOffsetXProperty)
			registerProperty(shadowOffsetYProperty)
			registerProperty(shadowBlurProperty)
			registerProperty(shadowSpreadProperty)
		}
	}

	/**
	 * Uses the unrotated top-left from the origin fractions. When asked, it passes the rotation
	 * and the anchor point (x, y) to Frame.rotate, and skips this when the rotation is zero.
	 */
	fun getBounds(applyRotation: Boolean): Frame {
		val x = xProperty.liveValue
		val y = yProperty.liveValue
		val w = widthProperty.liveValue
		val h = heightProperty.liveValue
		val frame = Frame(x - originX * w, y - originY * h, w, h)
		if (applyRotation && rotationProperty.liveValue != 0f) {
			frame.rotate(rotationProperty.liveValue, Point2(x, y))
		}
		return frame
	}

	/**
	 * Part of the stroke that lies inside the shape: all of it for INSIDE, half for CENTER, none
	 * for OUTSIDE.
	 */
	fun getInsideBorderWidth(scale: Float = 1f) = when (borderPosition) {
		StrokeAlignment.INSIDE -> getEffectiveBorderWidth(scale)
		StrokeAlignment.CENTER -> borderWidthProperty.scaleValue(scale) / 2
		StrokeAlignment.OUTSIDE -> 0f
	}

	/**
	 * The division by 2 applies to the whole when result. Example with a border of 4 at scale 1:
	 * INSIDE gives -2, CENTER 0, OUTSIDE 2.
	 */
	fun getBorderInset(scale: Float) = when (borderPosition) {
		StrokeAlignment.INSIDE -> -getEffectiveBorderWidth(scale)
		StrokeAlignment.CENTER -> 0f
		StrokeAlignment.OUTSIDE -> borderWidthProperty.scaleValue(scale)
	} / 2

	/**
	 * How far the stroke reaches past the layer edge: nothing, half or the full width.
	 */
	fun getBorderOffset(scale: Float) = when (borderPosition) {
		StrokeAlignment.INSIDE -> 0f
		StrokeAlignment.CENTER -> borderWidthProperty.scaleValue(scale) / 2
		StrokeAlignment.OUTSIDE -> borderWidthProperty.scaleValue(scale)
	}

	/**
	 * An inside border is capped at half the smaller side so it cannot cross itself. Example:
	 * border 30 on a 40x100 layer at scale 2 gives min(30, 20, 50) * 2 = 40.
	 */
	fun getEffectiveBorderWidth(scale: Float) = if (borderPosition == StrokeAlignment.INSIDE) {
		minOf(borderWidthProperty.liveValue, widthProperty.liveValue / 2, heightProperty.liveValue / 2) * scale
	} else {
		borderWidthProperty.scaleValue(scale)
	}

	fun getPositionProperty(key: Axis) = when (key) {
		Axis.X -> xProperty
		Axis.Y -> yProperty
	}

	fun getSizeProperty(key: Dimension) = when (key) {
		Dimension.WIDTH -> widthProperty
		Dimension.HEIGHT -> heightProperty
	}

	fun fillSize(out: Size2) {
		out.width = widthProperty.liveValue
		out.height = heightProperty.liveValue
	}

	fun fillPosition(out: Point2) {
		out.x = xProperty.liveValue
		out.y = yProperty.liveValue
	}

	/**
	 * Recurses to the root first. Each level then adds its parent's scroll offsets before applying
	 * its own inverse transform, so nested scrolled containers combine outermost first.
	 */
	fun toLocalPoint(absPoint: Point2, withPadding: Boolean): Point2 {
		val parent = parentLayer ?: return applyTransform(absPoint, withPadding)
		val point = parent.toLocalPoint(absPoint, withPadding)
		point.x += parent.scrollXProperty.liveValue
		point.y += parent.scrollYProperty.liveValue
		return applyTransform(point, withPadding)
	}

	fun applyTransform(point: Point2, withPadding: Boolean): Point2 {
		val transformed = Point2(point)
		LayerTransformer.applyInverseTransform(this, transformed, withPadding)
		return transformed
	}

	/**
	 * The point is mapped with padding before the hit-inset test.
	 */
	fun containsPointInParent(pointInParent: Point2): Boolean =
		containsLocalPoint(applyTransform(pointInParent, true))

	fun containsLocalPoint(point: Point2) = hitInsets.contains(point, widthProperty.liveValue, heightProperty.liveValue)

	fun isVisibleTouchable(pointInParent: Point2): Boolean =
		isRenderable && containsPointInParent(pointInParent)

	/**
	 * Moves the anchor without moving the drawn box. Example: width 100, x 10, originX moving from
	 * 0 to 0.5 gives x 60 before rotation. The point is then rotated around the current position
	 * so rotated layers stay in place. The old originX must still be in effect while the new
	 * position is computed, which is why the origin is assigned last.
	 */
	fun moveOriginTo(newAnchor: Point2) {
		val newX = xProperty.liveValue + widthProperty.liveValue * (newAnchor.x - originX)
		val newY = yProperty.liveValue + heightProperty.liveValue * (newAnchor.y - originY)
		val tmp = Point2()
		GeometryUtils.rotatePoint(Point2(newX, newY), rotationProperty.liveValue, position, tmp)
		xProperty.setImmediate(tmp.x)
		yProperty.setImmediate(tmp.y)
		originX = newAnchor.x
		originY = newAnchor.y
		notifyChanged()
	}

	/**
	 * Returns null when the name is unknown or when the registered property is of a different
	 * type.
	 */
	override fun findProperty(propertyName: String): ColorProperty? = propertiesByName[propertyName] as? ColorProperty
	override fun findTimeline(propertyName: String): FloatProperty? = propertiesByName[propertyName] as? FloatProperty
	override fun findTrigger(propertyName: String): StringProperty? = null
	/**
	 * Open so subclasses can also resolve names they keep elsewhere.
	 */
	open fun getPropertyByName(propertyName: String): BindableProperty<*>? = propertiesByName[propertyName]
	fun addTrigger(trigger: LayeredMouseTrigger) {
		triggers += trigger
	}

	/**
	 * Duplicates are not filtered, so an observer added twice is notified twice.
	 */
	fun addObserver(observer: LayerObserver) {
		observers += ValueHolder(observer)
	}

	fun addTouchTrigger(touchTrigger: LayerTrigger) {
		touchTriggers += touchTrigger
	}

	fun addHandler(handler: Marker) {
		handlers += handler
	}

	fun resetTouchTriggers() {
		TouchTriggerOptimizer.mergeTriggers(touchTriggers)
	}

	/**
	 * Keyed by property name. Registering a name again replaces the entry but keeps its original
	 * position in the linked map, and that order is the iteration order used everywhere.
	 */
	fun registerProperty(property: BindableProperty<*>) {
		propertiesByName[property.name] = property
	}

	fun forEachProperty(fn: (BindableProperty<*>) -> Unit) {
		propertiesByName.forEach { (_, property) -> fn(property) }
	}

	/**
	 * resolvedEnd is applied as the width and resolvedStart as the left edge. Width is set first
	 * so that leftX and the new x use the new width. Example: start 20, width 100, originX 0.5
	 * gives x 70.
	 */
	fun applyHorizontalConstraints(constraints: ConstraintSide) {
		if (constraints.resolvedEnd != widthProperty.liveValue) {
			widthProperty.setImmediate(constraints.resolvedEnd)
		}
		if (constraints.resolvedStart != leftX) {
			xProperty.setImmediate(constraints.resolvedStart + widthProperty.liveValue * originX)
		}
	}

	/**
	 * The vertical counterpart: height is set first, then y is derived from the top edge through
	 * originY.
	 */
	fun applyVerticalConstraints(constraints: ConstraintSide) {
		if (constraints.resolvedEnd != heightProperty.liveValue) {
			heightProperty.setImmediate(constraints.resolvedEnd)
		}
		if (constraints.resolvedStart != topY) {
			yProperty.setImmediate(constraints.resolvedStart + heightProperty.liveValue * originY)
		}
	}

	/**
	 * Restores the alignment last captured by commitBorderPosition; the setter stays silent if
	 * nothing differs.
	 */
	open fun applyBorderPosition(@Suppress("UNUSED_PARAMETER") now: Long) {
		borderPosition = activeBorderPosition
	}

	/**
	 * Snapshot taken so a later resetState returns the border to this alignment and not to the
	 * default INSIDE.
	 */
	open fun commitBorderPosition() {
		activeBorderPosition = borderPosition
	}

	/**
	 * The border is restored last, after properties and triggers have been reset.
	 */
	open fun resetState() {
		propertiesByName.values.forEach { it.reset() }
		touchTriggers.forEach { it.reset() }
		triggers.forEach { it.reset() }
		applyBorderPosition(0)
	}

	fun notifyChanged() {
		for (holder in observers) {
			holder.value?.onChanged(this)
		}
	}

	/**
	 * Observers get onReset here, not onChanged.
	 */
	fun notifyCreated() {
		for (holder in observers) {
			holder.value?.onReset(this)
		}
	}

	/**
	 * Recomputes the aggregate radius from the corners whenever one of them changes. Observers are
	 * notified only for enabled properties, and the extra handler runs for every property.
	 */
	protected open fun onPropertyChanged(property: BindableProperty<*>) {
		if (property == radiusTopLeftProperty || property == radiusTopRightProperty || property == radiusBottomLeftProperty || property == radiusBottomRightProperty) {
			radiusProperty.setImmediate(cornerRadius)
		}
		if (property.enabled) {
			notifyChanged()
		}
		propertyChangeHandler?.invoke(this, property)
	}

	fun refreshObservers() {
		notifyChanged()
	}
	/**
	 * Reads the border fields even when the border group was not registered.
	 */
	fun hasBorder(): Boolean =
		borderWidthProperty.liveValue > 0f && borderOpacityProperty.liveValue > 0f

	/**
	 * Offsets may be negative, so they are tested for non-zero; blur and spread only need to be
	 * positive.
	 */
	fun hasShadow(): Boolean =
		shadowOpacityProperty.liveValue > 0f && (
			shadowBlurProperty.liveValue > 0f
				|| shadowSpreadProperty.liveValue > 0f
				|| shadowOffsetXProperty.liveValue != 0f
				|| shadowOffsetYProperty.liveValue != 0f
			)

	/**
	 * Starts the highlight animation when the layer is renderable, has touch triggers
	 * and the highlight is not already animating.
	 */
	open fun updateHighlight(now: Long) {
		// Highlighting is skipped for invisible layers and for layers that cannot be touched.
		if (!isRenderable || !hasTouchTriggers) {
			return
		}
		// Prevents restarting a running ping-pong, which would reset its phase on every call.
		if (highlightOpacityProperty.isAnimating()) {
			return
		}
		highlightOpacityProperty.animate(PingPongAnimation(), now)
	}

	/** Calls update on every registered property. */
	fun finishAnimations() {
		propertiesByName.values.forEach { it.update() }
	}

	/**
	 * Advances each active queued property at the given time. It returns true if any advance
	 * reported a change and compacts the queue afterwards. An empty queue returns false without
	 * any work.
	 */
	open fun drainDeferredQueue(now: Long): Boolean {
		var dirty = false
		if (deferredQueue.isNotEmpty()) {
			deferredQueue.forEachActive { property ->
				if (property.advance(now)) {
					dirty = true
				}
			}
			deferredQueue.compact()
		}
		return dirty
	}

	/** Passes the engine context to all touch and mouse triggers. */
	open fun applyTriggers(context: EngineHandle) {
		for (t in touchTriggers) {
			t.setContext(context)
		}
		for (t in triggers) {
			t.setContext(context)
		}
	}

	/**
	 * A null name appears as the text "null" through the string template.
	 */
	override fun toString(): String {
		return "$type($name, $qualifiedName)"
	}

	/**
	 * Observer callbacks come from this class: onReset from notifyCreated, onPropertyChanging for
	 * each queued change, onPropertyChanged once the queue empties, onChanged from notifyChanged,
	 * and onMaskChanged on a real mask change.
	 */
	interface LayerObserver {
		fun onReset(layer: Layer)
		fun onPropertyChanged(layer: Layer)
		fun onChanged(layer: Layer)
		fun onPropertyChanging(layer: Layer)
		fun onMaskChanged(layer: Layer)
	}
}
