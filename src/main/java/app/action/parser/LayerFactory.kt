package app.action.parser

import ui.animation.AnimationException
import app.easing.BounceMode
import app.model.enums.BlurStyle
import app.model.enums.ContentScaleMode
import app.model.enums.HorizontalAlign
import app.model.enums.LayerSide
import app.model.enums.LineCap
import app.model.enums.LineJoin
import app.model.enums.PagingMode
import app.model.enums.SizingMode
import app.model.enums.StrokeAlignment
import app.model.enums.VerticalAlign
import app.interaction.effect.ResponseList
import app.interaction.effect.TextInputEffect
import app.layer.AudioElement
import app.layer.BlurLayer
import app.layer.CameraLayer
import app.layer.ContainerLayer
import app.layer.ImageLayer
import app.layer.Layer
import app.layer.LayerId
import app.layer.LayerType
import app.layer.LottieLayer
import app.layer.OvalLayer
import app.layer.RectLayer
import app.layer.ShapeLayer
import app.layer.ShapeLayer2
import app.layer.TextElement
import app.layer.TextInputElement
import app.layer.TextLayer
import app.layer.VideoLayer
import app.layer.constraint.LayoutHelper
import app.layout.Color2
import app.action.parser.JsonValues.getBoolean
import app.action.parser.JsonValues.getBooleanOr
import app.action.parser.JsonValues.getBooleanOrNull
import app.action.parser.JsonValues.getEnum
import app.action.parser.JsonValues.getEnumOrDefault
import app.action.parser.JsonValues.getFloat
import app.action.parser.JsonValues.getFloatOr
import app.action.parser.JsonValues.getObject
import app.action.parser.JsonValues.getObjectList
import app.action.parser.JsonValues.getRequiredFloat
import app.action.parser.JsonValues.getRequiredString
import app.action.parser.JsonValues.getString
import app.action.parser.JsonValues.getStringOr
import app.settings.CompositeValueSource
import app.settings.JsonMap
import app.settings.OverlayJsonMap
import app.trigger2.TriggerFactory
import app.gesture.PagingScrollTrigger
import app.gesture.ScrollTrigger
import app.trigger.input.ReturnKeyTrigger
import io.vallavo.core.model.FontInfo
import io.vallavo.core.utils.ColorParser
import io.vallavo.core.utils.Interpolations
import io.vallavo.core.utils.Logger

/**
 * Builds layer objects from JSON layer descriptions, recursing through containers and component
 * instances. components must be non-null for component layers to be built. isMaster decides
 * whether linkWithMaster can suppress an instance's overrides. fonts is only read for auto line
 * height.
 */
class LayerFactory(
    private val components: ComponentRegistry?,
    private val isMaster: Boolean,
    private val fonts: Map<String, FontInfo>
) {

    /**
     * Fills a text element's colour, opacity and style from JSON. It is shared by createText and
     * createTextInput, and runs after fill so the text settings sit on top of the base and fill
     * setup.
     */
    private fun applyTextProperties(json: JsonMap, layer: TextElement) {
        // A missing textColor is read as white, and if parsing still yields null the code falls
        // back to Color2.white, so the colour is never null.
        val color =
            ColorParser.parseColor(json.getString("textColor", "#FFFFFF"), Color2.white)
        layer.textColorProperty.setColorImmediate(color ?: Color2.white)

        layer.textOpacityProperty.setDefault(json.getFloatOr("textOpacity", 100f))

        val textStyle = layer.style
        textStyle.text = json.getString("text", "")
        textStyle.styleName = json.getString("styleName", "")
        // fontSize, letterSpacing, lineHeight and both alignments keep the style's current value
        // when their keys are absent, whereas text and styleName are reset to an empty string.
        textStyle.fontSize = json.getFloat("fontSize", textStyle.fontSize)
        textStyle.letterSpacing = json.getFloat("letterSpacing", textStyle.letterSpacing)
        textStyle.textAlign =
            json.getEnumOrDefault<HorizontalAlign>("textAlign", textStyle.textAlign)
        textStyle.verticalAlign =
            json.getEnumOrDefault<VerticalAlign>("verticalAlign", textStyle.verticalAlign)

        textStyle.isAutoLineHeight = json.getBooleanOr("autoLineHeight", false)

        val font = json.getString("font", null)
        val fontWeight = json.getString("fontWeight", null)
        // An explicit font always wins over fontWeight. Only the exact string "BOLD" selects the
        // bold system family; for example, a lowercase "bold", any other weight or no keys at all
        // gives the regular family.
        if (font != null) textStyle.fontFamily = font
        else if (fontWeight != null) {
            if ("BOLD" == fontWeight) {
                textStyle.fontFamily = "SYSTEM_DEFAULT-Bold"
            } else {
                textStyle.fontFamily = "SYSTEM_DEFAULT-Regular"
            }
        } else {
            textStyle.fontFamily = "SYSTEM_DEFAULT-Regular"
        }
        if (textStyle.isAutoLineHeight) {
            // The line height is looked up by the raw font key. When font is absent, or not in the
            // fonts map, it becomes 1.2 even if fontWeight chose bold, and any lineHeight key is
            // ignored while autoLineHeight is on.
            textStyle.lineHeight = fonts[font]?.size ?: 1.2f
        } else {
            textStyle.lineHeight = json.getFloat("lineHeight", textStyle.lineHeight)
        }
    }

    /**
     * Both varName and value must be present. A missing one makes the entry null, and
     * parseOverrides then drops it without a warning.
     */
    private fun parseVariableOverride(json: JsonMap): VarBinding? {
        val varName = json.getString("varName", null) ?: return null
        val value = json.getString("value", null) ?: return null
        return VarBinding(varName, value)
    }

    /**
     * Ovals, rects and shapes share applyMaskProperties; rects add corner radii on top.
     */
    private fun createOval(json: JsonMap, ctx: LayerInstance): OvalLayer {
        val layer = OvalLayer(ctx.namespace, getId(json), ctx.parent)
        layer.applyMaskProperties(json)
        return layer
    }

    private fun createRect(json: JsonMap, ctx: LayerInstance): RectLayer {
        val layer = RectLayer(ctx.namespace, getId(json), ctx.parent)
        layer.applyMaskProperties(json)
        layer.applyRadius(json)
        return layer
    }

    /**
     * Applies base, fill, border and shadow in that order, then the mask flag, which is off unless
     * isMask is true.
     */
    private fun ShapeLayer2.applyMaskProperties(json: JsonMap) {
        applyBaseProperties(json)
        applyFill(this, json)
        applyBorder(json)
        applyShadow(json)
        isMask = json.getBooleanOr("isMask", false)
    }

    private fun createShape(json: JsonMap, ctx: LayerInstance): ShapeLayer {
        val layer = ShapeLayer(ctx.namespace, getId(json), ctx.parent)
        val shapes = json.getObjectList("shapes")
        layer.applyMaskProperties(json)
        // Shape items are appended in the order they appear in the shapes list, after the mask
        // properties have been applied.
        shapes.forEach {
            layer.shapeItems.add(ShapeParser.parse(it))
        }

        layer.joinStyle = json.getEnumOrDefault("lineJoin", LineJoin.ROUND)
        layer.capStyle = json.getEnumOrDefault("lineCap", LineCap.ROUND)

        // The four view-box values are read with getRequiredFloat. Any exception from these reads
        // leaves createLayer, and a container or component parent catches it, logs a warning and
        // skips only this child.
        layer.viewBoxX = json.getRequiredFloat("viewBoxX")
        layer.viewBoxY = json.getRequiredFloat("viewBoxY")
        layer.viewBoxWidth = json.getRequiredFloat("viewBoxWidth")
        layer.viewBoxHeight = json.getRequiredFloat("viewBoxHeight")
        return layer
    }

    /**
     * Builds a text input through the same steps as a text layer, adds the keyboard settings, then
     * attaches its triggers.
     */
    private fun createTextInput(json: JsonMap, ctx: LayerInstance): TextInputElement {
        val element = TextInputElement(ctx.namespace, getId(json), ctx.parent)
        element.applyBaseProperties(json)
        applyFill(element, json)
        applyTextProperties(json, element)
        element.applyRadius(json)
        element.applyBorder(json)
        element.applyShadow(json)
        element.applyPadding(json)
        element.inputType = json.getEnumOrDefault("keyboardType", TextInputElement.InputType.TEXT)
        element.imeAction = json.getEnumOrDefault("returnKeyType", TextInputElement.ImeAction.DONE)
        element.setTheme(json.getEnumOrDefault("keyboardLook", TextInputElement.Theme.LIGHT))
        element.setMultiline(json.getBooleanOr("autoFocusOut", true))
        element.setFocusable(json.getBooleanOr("focusOutOnTapOutside", true))
        element.setReadOnly(json.getBooleanOr("multiLine", false))
        element.setAutoGrow(json.getBooleanOr("autoHeight", false))
        element.setMaxHeight(json.getFloat("maxHeight", null))

        // placeHolder Text
        if (json.getBooleanOrNull("enablePlaceHolder", false)!!) {
            element.setText(json.getStringOr("placeHolderText", ""))
            element.setColor(
                ColorParser.parseColor(
                    json.getString("placeHolderColor", "#000000"),
                    Color2.black
                ) ?: Color2.black
            )
            element.setPlaceholderOpacity(json.getFloatOr("placeHolderOpacity", 100f))
        }

        // These adjustments run after the JSON values were set, so they replace them. A read-only
        // element is forced to top alignment and TEXT input, and with a NEW_LINE action its
        // multiline flag is cleared.
        if (element.isReadOnly()) {
            element.style.verticalAlign = VerticalAlign.TOP
            element.inputType = TextInputElement.InputType.TEXT
            if (element.imeAction == TextInputElement.ImeAction.NEW_LINE) {
                element.setMultiline(false)
            }
        }

        // Every text input gets a touch trigger holding a TextInputEffect with true as its second
        // argument.
        element.addTouchTrigger(
            TriggerFactory.create(
                element,
                ResponseList(TextInputEffect(element, true, Interpolations.zeroFormula, null))
            )
        )
        // This check comes after the read-only adjustments. A read-only element whose action was
        // NEW_LINE therefore never gets this return-key trigger, which carries a TextInputEffect
        // with false as its second argument.
        if (element.isMultiline()) {
            element.addTrigger(
                ReturnKeyTrigger(
                    null,
                    element,
                    ResponseList(TextInputEffect(element, false, Interpolations.zeroFormula, null))
                )
            )
        }

        return element
    }

    private fun createText(json: JsonMap, ctx: LayerInstance): TextLayer {
        val layer = TextLayer(ctx.namespace, getId(json), ctx.parent)
        layer.applyBaseProperties(json)
        applyFill(layer, json)
        applyTextProperties(json, layer)
        layer.applyRadius(json)
        layer.applyBorder(json)
        layer.applyShadow(json)
        layer.applyPadding(json)
        // The size mode defaults to FIXED_SIZE when sizeMode is absent.
        layer.sizeMode = json.getEnumOrDefault("sizeMode", SizingMode.FIXED_SIZE)
        return layer
    }

    private fun createCamera(json: JsonMap, ctx: LayerInstance): CameraLayer {
        val autoStart = json.getBooleanOr("autoStart", true)
        // The camera position is read with getEnum, which has no default, before the layer is
        // constructed, because it is a constructor argument along with autoStart.
        val cameraPosition = json.getEnum<LayerSide>("cameraPosition")
        val layer = CameraLayer(
            ctx.namespace, getId(json), ctx.parent,
            autoStart, cameraPosition
        )
        layer.applyBaseProperties(json)
        return layer
    }

    /**
     * Audio, video and Lottie layers follow one pattern. resourceId is read with
     * getRequiredString, autoPlay and autoPlayRepeat default to false, and the base properties are
     * applied only after construction.
     */
    private fun createAudio(json: JsonMap, ctx: LayerInstance): AudioElement {
        val resourceId = json.getRequiredString("resourceId")
        val autoPlay = json.getBooleanOr("autoPlay", false)
        val autoPlayRepeat = json.getBooleanOr("autoPlayRepeat", false)
        val layer = AudioElement(
            ctx.namespace, getId(json), ctx.parent, resourceId, autoPlay,
            autoPlayRepeat
        )
        layer.applyBaseProperties(json)
        return layer
    }

    private fun createVideo(json: JsonMap, ctx: LayerInstance): VideoLayer {
        val resourceId = json.getRequiredString("resourceId")
        val autoPlay = json.getBooleanOr("autoPlay", false)
        val autoPlayRepeat = json.getBooleanOr("autoPlayRepeat", false)
        val layer = VideoLayer(
            ctx.namespace, getId(json), ctx.parent, resourceId, autoPlay,
            autoPlayRepeat
        )
        layer.applyBaseProperties(json)
        return layer
    }

    private fun createLottie(json: JsonMap, ctx: LayerInstance): LottieLayer {
        val resourceId = json.getRequiredString("resourceId")
        val autoPlay = json.getBooleanOr("autoPlay", false)
        val autoPlayRepeat = json.getBooleanOr("autoPlayRepeat", false)
        val layer = LottieLayer(
            ctx.namespace, getId(json), ctx.parent, resourceId, autoPlay,
            autoPlayRepeat
        )
        layer.applyBaseProperties(json)
        return layer
    }

    /**
     * Image layers get no fill. Border, radius and shadow are applied after the base properties.
     */
    private fun createImage(json: JsonMap, ctx: LayerInstance): ImageLayer {
        val id = getId(json)
        val rId = json.getRequiredString("resourceId")
        val layer = ImageLayer(ctx.namespace, id, ctx.parent, rId)
        layer.applyBaseProperties(json)
        layer.applyBorder(json)
        layer.applyRadius(json)
        layer.applyShadow(json)
        return layer
    }

    /**
     * The blur style defaults to NONE, and only base properties and radius are applied.
     */
    private fun createIosEffect(json: JsonMap, ctx: LayerInstance): BlurLayer {
        val blurStyle = json.getEnumOrDefault("blurStyle", BlurStyle.NONE)
        val layer = BlurLayer(ctx.namespace, getId(json), ctx.parent, blurStyle)
        layer.applyBaseProperties(json)
        layer.applyRadius(json)
        return layer
    }

    /**
     * Builds a container, then builds its children through createLayer with a context whose parent
     * is this container.
     */
    private fun createContainer(json: JsonMap, ctx: LayerInstance): ContainerLayer? {
        val layer = ContainerLayer(ctx.namespace, getId(json), ctx.parent)
        layer.applyBaseProperties(json)
        applyFill(layer, json)
        layer.applyBorder(json)
        layer.applyShadow(json)
        layer.applyClipAndScroll(json)
        layer.applyScroll(json)
        val childContext = ctx.withParent(layer)
        val children = json.getObjectList("children")
        // Each child is wrapped in its own try. A child that throws is logged and skipped, and the
        // remaining siblings are still built.
        for (child in children) {
            try {
                if (json.getBooleanOrNull("invisible", false)!!) {
                    return null
                }
                val childLayer = createLayer(child, childContext)
                if (childLayer != null) {
                    layer.addChild(childLayer)
                }
            } catch (e: Exception) {
                Logger.warn("Ignoring invalid layer :${e.message}")
            }
        }
        // Masks are assigned once, after all children have been added.
        layer.assignMasks()
        return layer
    }

    /**
     * Instantiates a component. The component's root layer JSON, seen through layered overrides,
     * gives the container's styling and children; the instance's own JSON then sets the final base
     * properties and size.
     */
    private fun createComponent(json: JsonMap, ctx: LayerInstance): ContainerLayer {
        // Without a registry, any component layer throws, and a parent's per-child catch turns
        // that into a logged, skipped child.
        if (components == null) {
            throw AnimationException("Nested component is not supported yet")
        }

        val componentId = json.getRequiredString("componentId")
        val component = components.getComponent(componentId)

        val newOverrides = parseOverrides(json)

        val rootLayerJson = getObject(component, "rootLayer")
        val layerId = getId(json)
        val rootLayerId = getId(rootLayerJson)
        // The root name falls back to "ROOT" and is used only in the group id below.
        val rootName = rootLayerJson.getString("name") ?: "ROOT"
        // The container takes the instance's id. The root layer's id is used only for the override
        // lookup and the group id.
        val layer = ContainerLayer(ctx.namespace, layerId, ctx.parent)

        // The instance's overrides from the enclosing component come first, then its own
        val provider2 = CompositeValueSource()
        val parentOverrides = ctx.overrides
        if (parentOverrides != null) {
            val parentOverridingsOfChild = parentOverrides.createLayerProvider(layerId)
            if (parentOverridingsOfChild != null) {
                provider2.addSource(parentOverridingsOfChild)
            }
        }
        provider2.addSource(newOverrides.createLayerProvider(rootLayerId))
        // The apply calls below read from this wrapped map, not from the raw root JSON, so
        // overrides keyed to the root layer id can change its styling.
        val overloaded = OverlayJsonMap(rootLayerJson, provider2)

        layer.applyBaseProperties(overloaded) // width, height
        applyFill(layer, overloaded) // opacity
        layer.applyBorder(overloaded)
        layer.applyShadow(overloaded)
        layer.applyClipAndScroll(overloaded)
        layer.applyScroll(overloaded)

        // The child context carries the instance's own overrides. createLayer wraps each child's
        // JSON with them by the child's id. The context is registered under the scene and
        // component id before any child is built.
        var childContext = ctx.instantiate(layer, newOverrides)
        components.addSceneComponent(ctx.sceneId, componentId, childContext)
        layer.group = LayerId(childContext.namespace, rootLayerId, rootName)
        layer.setScrollTarget(componentId)

        // Children come from the raw root JSON. Overrides reach them only through childContext
        // inside createLayer.
        val children = rootLayerJson.getList("children")
        if (children != null) {
            for (child in children) {
                try {
                    val childLayer = createLayer(child, childContext)
                    if (childLayer != null) {
                        layer.addChild(childLayer)
                    }
                } catch (e: Exception) {
                    Logger.warn("Ignoring invalid layer :${e.message}")
                }
            }
        }
        layer.assignMasks()
        // This size comes from the root layer's JSON, which becomes the "old" size for relayout.
        val oldWidth = layer.widthProperty.liveValue
        val oldHeight = layer.heightProperty.liveValue

        // Rerunning base properties with the instance JSON replaces the root's size and all other
        // base fields. For example, a root of 100×50 placed at 200×50 relays the children for a
        // width change from 100 to 200.
        layer.applyBaseProperties(json) // width, height
        LayoutHelper.layoutChildren(
            layer, oldWidth, oldHeight, // old Size
            layer.widthProperty.liveValue, // new Size
            layer.heightProperty.liveValue
        )
        // Border positions are committed for each layer that forEachLayer visits, after relayout,
        // so they match the final size.
        layer.forEachLayer { childLayer -> childLayer.commitBorderPosition() }
        return layer
    }

    /**
     * Sets name, anchor, hit insets, transform defaults and flags. On component layers it runs
     * twice: first with the overlaid root JSON, then with the instance JSON.
     */
    private fun Layer.applyBaseProperties(json: JsonMap) {
        name = json.getString("name", null)
        // Anchors are given in percent
        originX = json.getFloat("anchorX", 0f)!! / 100
        originY = json.getFloat("anchorY", 0f)!! / 100
        clipContent = json.getBooleanOr("passTouch", false)
        // When hit extension is disabled, hitInsets are not touched and keep whatever they held.
        if (json.getBoolean("hitExtendEnabled", false)!!) {
            val above = json.getFloat("hitExtendAbove", 0f)!!
            val below = json.getFloat("hitExtendBelow", 0f)!!
            val left = json.getFloat("hitExtendLeft", 0f)!!
            val right = json.getFloat("hitExtendRight", 0f)!!
            hitInsets.set(above, below, left, right)
        }
        xProperty.setDefault(json.getFloatOr("x", 0f))
        yProperty.setDefault(json.getFloatOr("y", 0f))
        widthProperty.setDefault(json.getFloatOr("width", 0f))
        heightProperty.setDefault(json.getFloatOr("height", 0f))
        // Scale and opacity default to 100; position, size and rotation default to 0.
        scaleXProperty.setDefault(json.getFloatOr("scaleX", 100f))
        scaleYProperty.setDefault(json.getFloatOr("scaleY", 100f))
        rotationProperty.setDefault(json.getFloatOr("rotation", 0f))
        opacityProperty.setDefault(json.getFloatOr("opacity", 100f))
        movable = json.getBooleanOr("fixLeft", true)
        visible = json.getBooleanOr("fixWidth", true)
        resizable = json.getBooleanOr("fixRight", false)
        rotatable = json.getBooleanOr("fixTop", true)
        selectable = json.getBooleanOr("fixHeight", true)
        scalable = json.getBooleanOr("fixBottom", false)
        highlighted = json.getBooleanOr("fixed", false)
    }

    /**
     * The fill colour is parsed even when the fill is disabled. Disabled fills get opacity 0, and
     * an enabled fill without fillOpacity also gets 0.
     */
    fun applyFill(layer: Layer, json: JsonMap) {
        val color =
            ColorParser.parseColor(json.getString("fillColor", "#FFFFFF"), Color2.white)
        layer.fillColorProperty.setColorImmediate(color ?: Color2.white)
        if (json.getBooleanOr("fillEnabled", true)) {
            layer.fillOpacityProperty.setDefault(json.getFloatOr("fillOpacity", 0f))
        } else {
            layer.fillOpacityProperty.setDefault(0f)
        }
        // Only the exact value "IMAGE" selects an image fill; any other or missing fillType gives
        // a solid fill. Both rates get their default and immediate values, so the current value
        // matches the default right away.
        if (json.getStringOr("fillType", "SOLID") == "IMAGE") {
            // Image fills need fillResourceId, which is stored in label, and the scale mode
            // defaults to STRETCH.
            layer.label = json.getRequiredString("fillResourceId")
            layer.fillSolidRateProperty.setDefault(0f)
            layer.fillSolidRateProperty.setImmediate(0f)
            layer.fillImageRateProperty.setDefault(1f)
            layer.fillImageRateProperty.setImmediate(1f)
            layer.sizing = json.getEnumOrDefault("fillScaleMode", ContentScaleMode.STRETCH)
        } else {
            layer.fillSolidRateProperty.setDefault(1f)
            layer.fillSolidRateProperty.setImmediate(1f)
            layer.fillImageRateProperty.setDefault(0f)
            layer.fillImageRateProperty.setImmediate(0f)
        }
    }

    private fun Layer.applyBorder(json: JsonMap) {
        // The border position is always set, defaulting to INSIDE. Colour, opacity and width are
        // applied only when borderEnabled is true; otherwise those properties keep their prior
        // values.
        borderPosition = json.getEnumOrDefault("borderPosition", StrokeAlignment.INSIDE)
        if (json.getBooleanOr("borderEnabled", false)) {
            applyColor(json, "borderColor", Color2.white)
            applyFloat(json, "borderOpacity", 100f)
            applyFloat(json, "borderWidth", 0f)
        }
    }

    private fun Layer.applyShadow(json: JsonMap) {
        // Shadow values are written only when shadowEnabled is true. A layer without a matching
        // property skips that key silently through applyColor and applyFloat.
        if (json.getBooleanOr("shadowEnabled", false)) {
            applyColor(json, "shadowColor", Color2.white)
            applyFloat(json, "shadowOpacity", 100f)
            applyFloat(json, "shadowOffsetX", 0f)
            applyFloat(json, "shadowOffsetY", 0f)
            applyFloat(json, "shadowBlur", 0f)
            applyFloat(json, "shadowSpread", 0f)
        }
    }

    private fun Layer.applyRadius(json: JsonMap) {
        // radius is the default for each corner. For example, radius 8 with radiusTopLeft 4 gives
        // a top left of 4 and 8 elsewhere. After the corners are set, radiusProperty's default is
        // taken from the layer's cornerRadius.
        val radius = json.getFloatOr("radius", 0f)
        applyFloat(json, "radiusTopLeft", radius)
        applyFloat(json, "radiusTopRight", radius)
        applyFloat(json, "radiusBottomRight", radius)
        applyFloat(json, "radiusBottomLeft", radius)
        radiusProperty.setDefault(cornerRadius)
    }

    private fun Layer.applyColor(json: JsonMap, key: String, fallback: Color2) {
        // The property is found by the JSON key's name. A layer without it is left unchanged, and
        // a missing key or a null parse result uses fallback.
        val property = findProperty(key) ?: return
        val color = json.getString(key, null)?.let { ColorParser.parseColor(it, fallback) } ?: fallback
        property.setColorImmediate(color)
    }

    private fun Layer.applyFloat(json: JsonMap, key: String, fallback: Float) {
        // Like applyColor, this looks up a timeline by key and does nothing when the layer has
        // none.
        val property = findTimeline(key) ?: return
        property.setDefault(json.getFloatOr(key, fallback))
    }

    private fun TextElement.applyPadding(json: JsonMap) {
        // Padding is on unless paddingEnabled is false. When it is off, no setter runs and the
        // element keeps its current padding.
        if (json.getBooleanOr("paddingEnabled", true)) {
            setPaddingTop(json.getFloatOr("paddingTop", 0f))
            setPaddingBottom(json.getFloatOr("paddingBottom", 0f))
            setPaddingLeft(json.getFloatOr("paddingLeft", 0f))
            setPaddingRight(json.getFloatOr("paddingRight", 0f))
        }
    }

    private fun ContainerLayer.applyClipAndScroll(json: JsonMap) {
        isClipEnabled = json.getBooleanOr("clipChildren", false)
        scrollXProperty.setDefault(json.getFloatOr("scrollX", 0f))
        scrollYProperty.setDefault(json.getFloatOr("scrollY", 0f))
        // Containers and component layers get corner radii only through this call.
        applyRadius(json)
    }

    private fun ContainerLayer.applyScroll(json: JsonMap) {
        val scrollType = json.getEnumOrDefault("scrollType", PagingMode.NONE)
        // With scrollType NONE, nothing here runs: no orientation, no trigger and no scroll
        // offset.
        if (scrollType != PagingMode.NONE) {
            // scrollDirection defaults to the orientation derived from the scroll type.
            val direction = json.getEnumOrDefault("scrollDirection", scrollType.toOrientation()!!)
            orientation = direction
            val edgeEffect = json.getEnumOrDefault("edgeEffect", BounceMode.BOUNCE)
            if (scrollType == PagingMode.SCROLL) {
                // A free-scroll trigger is registered both as a touch trigger and as a handler,
                // while the paging trigger below is only a touch trigger.
                val trigger = ScrollTrigger(null, this, direction, edgeEffect)
                addTouchTrigger(trigger)
                addHandler(trigger)
            } else if (scrollType == PagingMode.PAGING) {
                var pageSize: Float? = null
                // A pageSizeType of "CONTAINER" leaves pageSize null without reading pageSize.
                // Otherwise a value such as 320 is passed through, and 0 or less becomes null.
                if (json.getString("pageSizeType", null) != "CONTAINER") {
                    pageSize = json.getFloat("pageSize", null)
                    // Non-positive page sizes fall back to the container size
                    if (pageSize != null && pageSize <= 0f) {
                        pageSize = null
                    }
                }
                addTouchTrigger(PagingScrollTrigger(null, this, direction, edgeEffect, pageSize))
            }
            // The scroll offset default is set for both the scroll and paging modes.
            scrollOffsetProperty!!.setDefault(json.getFloatOr("scrollOffset", 0f))
        }
    }

    private fun getId(json: JsonMap): String = json.getRequiredString("id")

    /**
     * Central dispatch, called recursively by containers and components. It returns null for
     * invisible layers and whenever createContainer returns null.
     */
    fun createLayer(json: JsonMap, context: LayerInstance): Layer? {
        val source = json
        var json = json
        val overrides = context.overrides
        if (overrides != null) {
            // The layer's id is read from the raw JSON to select its overrides. All later reads go
            // through the wrapped map, so an override on invisible can hide the layer.
            json = OverlayJsonMap(json, overrides.createLayerProvider(json.getRequiredString("id")))
        }
        val invisible = json.getBooleanOr("invisible", false)
        if (invisible) return null
        // The type is read from the unwrapped source, so overrides cannot change a layer's type.
        val type = source.getEnum<LayerType>("type")
        val layer = when (type) {
            LayerType.RECT -> createRect(json, context)
            LayerType.OVAL -> createOval(json, context)
            LayerType.TEXT -> createText(json, context)
            LayerType.TEXT_INPUT -> createTextInput(json, context)
            LayerType.IMAGE -> createImage(json, context)
            LayerType.VIDEO -> createVideo(json, context)
            LayerType.LOTTIE -> createLottie(json, context)
            LayerType.AUDIO -> createAudio(json, context)
            LayerType.CONTAINER -> createContainer(json, context)
            LayerType.SHAPE -> createShape(json, context)
            LayerType.CAMERA -> createCamera(json, context)
            LayerType.IOS_EFFECT -> createIosEffect(json, context)
            LayerType.COMPONENT -> createComponent(json, context)
        }
        // The border position is committed after each builder has applied its border settings.
        layer?.commitBorderPosition()
        return layer
    }

    /**
     * Collects an instance's variable and layer overrides. When this factory is the master and the
     * instance has linkWithMaster set, it returns two empty lists.
     */
    private fun parseOverrides(
        json: JsonMap,
    ): Overrides {
        val variableOverrides = ArrayList<VarBinding>()
        val layerOverrides = ArrayList<PropertyOverride>()

        if (!isMaster || !json.getBooleanOr("linkWithMaster", false)
        ) {
            json.getList("variableOverridings")?.let { list ->
                list.forEach {
                    val variableOverride = parseVariableOverride(it)
                    if (variableOverride != null) {
                        variableOverrides.add(variableOverride)
                    }
                }
            }

            json.getList("layerOverridings")?.let { list ->
                list.forEach {
                    val layerOverride = parseLayerOverride(it)
                    if (layerOverride != null) {
                        layerOverrides.add(layerOverride)
                    }
                }
            }
        }

        return Overrides(variableOverrides, layerOverrides)
    }

    private fun parseLayerOverride(json: JsonMap): PropertyOverride? {
        // layerId, propertyName and value must all be present. value is read only after the name
        // passes the check below, and the name match is exact and case-sensitive, so for example
        // "X" is accepted.
        val layerId = json.getString("layerId", null)
            ?: return null
        val propertyName = json.getString("propertyName", null)
            ?: return null
        // Position, size and anchor properties are not overridable
        if (propertyName == "width" || propertyName == "height"
            || propertyName == "x" || propertyName == "y"
            || propertyName == "anchorX" || propertyName == "anchorY"
        ) {
            return null
        } else {
            val value = json.getString("value", null)
                ?: return null
            return PropertyOverride(layerId, propertyName, value = value)
        }
    }
}
