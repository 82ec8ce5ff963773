/*
 * Builds a status-bar scene for a device profile and recolors or fades it through scene variables
 * and a scene message. createScene resolves a DeviceType and builds a transparent root containing
 * a clipping "wrap" container, which holds that device's icons, battery and clock. It then creates
 * six variables and two triggers: one that animates wrap and its children toward the variables
 * when "update-status-bar" arrives, and one that sets and repeats the clock text on load. The
 * layers must exist before the triggers are built, because the triggers find "wrap" and
 * "time-text" by name and read wrap's children at build time. updateStatusBar writes the variables
 * and then sends the message.
 */
package app.action.parser

import ui.animation.timeline.TimingParams
import app.easing.LinearEasing
import app.expr.functions.FunctionLibrary
import app.expr.functions.FunctionRegistry
import app.expression.ast.Expression
import app.expression.ast.TimeTextExpr
import app.expression.ast.VariableExpression
import app.interaction.effect.ResponseList
import app.interaction.effect.SinglePropertyEffect
import app.interaction.effect.StyleEffect
import app.interaction.effect.TextResponse
import app.layer.ContainerLayer
import app.layer.Layer
import app.layer.RectLayer
import app.layer.ShapeLayer
import app.layer.TextLayer
import app.layer.TextStyle
import app.layout.Color2
import app.layout.DeviceProfile
import app.layout.RepeatSpec
import app.model.enums.AdjustMode
import app.model.enums.HorizontalAlign
import app.model.enums.MessageTarget
import app.model.enums.Platform
import app.model.enums.ScreenOrientation
import app.model.enums.StrokeAlignment
import app.model.enums.VerticalAlign
import app.shape.Path2
import app.trigger.state.OnLoadTrigger
import app.trigger.state.ReceiveTrigger
import app.trigger2.Trigger
import app.variables.ColorVariable
import app.variables.NumberVariable
import app.variables.SystemVariables
import app.variables.VariableEnvironment
import io.vallavo.core.model.ColorStyle
import io.vallavo.core.model.FontInfo
import io.vallavo.core.model.Scene
import io.vallavo.core.utils.Interpolations

/**
 * Builds and updates the prototype status bar rendered above a running prototype.
 */
object StatusBarRenderer {
    /**
     * Creates a status-bar scene for a device profile.
     *
     * @param deviceInfo target device and orientation.
     * @param colorStyle optional colors; the default style is used when null.
     * @param fonts status-bar font cache.
     * @return the status-bar scene.
     */
    fun createScene(deviceInfo: DeviceProfile, colorStyle: ColorStyle?, fonts: Map<String, FontInfo>): Scene {
        // The fallback style is used twice: for the initial layer colors in buildRoot and for the
        // initial variable values in buildAnimationProperties.
        val style = colorStyle ?: ColorStyle.default

        // The profile's width and height may come in either order. Portrait takes the shorter side
        // as width and the longer as height, and landscape does the reverse. For example, 375x812
        // and 812x375 both give 375 wide and 812 high in portrait, and 812 wide and 375 high
        // otherwise.
        val width = if (deviceInfo.isPortrait) {
            minOf(deviceInfo.width, deviceInfo.height)
        } else {
            maxOf(deviceInfo.width, deviceInfo.height)
        }
        val height = if (deviceInfo.isPortrait) {
            maxOf(deviceInfo.width, deviceInfo.height)
        } else {
            minOf(deviceInfo.width, deviceInfo.height)
        }

        // Resolved once and passed down, so the bar height, the icon layout, the clock layout and
        // the AM/PM format all come from the same device type.
        val deviceType = DeviceType.resolve(deviceInfo)
        val root = buildRoot(width, height, deviceType, deviceInfo.orientation, style)
        // The registry is built after buildRoot has added every layer, so buildComponents can find
        // "wrap" and "time-text" through it.
        val layers = LayerRegistry(root)
        // The variables are built from the same style as the layers, so until the first update
        // message their color values match what the layers already show.
        val environment = buildAnimationProperties(layers, style)
        val components = buildComponents(layers, environment, deviceType, fonts)

        // The scene has no thumbnail and no style of its own; its look comes only from the layers
        // and the variables.
        return Scene(
            id = "status-bar",
            name = "status-bar",
            thumbnailId = null,
            style = null,
            layersHolder = layers,
            triggers = components,
            varTable = environment,
        )
    }

    /**
     * Returns the reserved status-bar height for a device profile.
     *
     * @param deviceInfo target device and orientation.
     * @return status-bar height.
     */
    fun getStatusBarHeight(deviceInfo: DeviceProfile): Float {
        // The height depends only on the device type, not on orientation. For example,
        // IPHONE_12_PRO gives 47 in both orientations, and a platform other than iOS or Android
        // resolves to NONE and gives 0.
        return DeviceType.resolve(deviceInfo).height
    }

    /**
     * Applies current style and timing values, then broadcasts the update message.
     *
     * @param statusBarScene scene created by [createScene].
     * @param colorStyle colors to show, or null to animate visibility to zero.
     * @param time current playback time.
     * @param durationMillis animation duration.
     */
    fun updateStatusBar(
        statusBarScene: Scene,
        colorStyle: ColorStyle?,
        time: Long,
        durationMillis: Long,
    ) {
        // Each variable must exist under its exact name with the expected type. If any one is
        // missing, the method returns without setting values or sending the update message.
        val opacity = (statusBarScene.findVariable("opacity") as? NumberVariable ?: return)
        val fgColor = (statusBarScene.findVariable("fgColor") as? ColorVariable ?: return)
        val fgOpacity = (statusBarScene.findVariable("fgOpacity") as? NumberVariable ?: return)
        val bgColor = (statusBarScene.findVariable("bgColor") as? ColorVariable ?: return)
        val bgOpacity = (statusBarScene.findVariable("bgOpacity") as? NumberVariable ?: return)
        val duration = (statusBarScene.findVariable("duration") as? NumberVariable ?: return)

        // With a null style, only opacity changes. The color variables keep their previous values,
        // so the bar fades out in its last colors.
        if (colorStyle != null) {
            // Opacities in this object use a 0 to 100 scale (see the 35 and 100 set on the battery
            // rectangles), so 100 here means fully shown.
            opacity.setValue(100f)
            fgColor.setValue(colorStyle.fgColor)
            fgOpacity.setValue(colorStyle.fgOpacity)
            bgColor.setValue(colorStyle.bgColor)
            bgOpacity.setValue(colorStyle.bgOpacity)
        } else {
            opacity.setValue(0f)
        }

        // Scales milliseconds by 0.001; for example, 250 ms stores 0.25. The TimingParams built in
        // buildUpdateComponent uses this variable as its duration.
        duration.setValue(durationMillis * 0.001f)

        // The ReceiveTrigger from buildUpdateComponent listens for this message name on the SCENE
        // target. The message is sent on every call, even when no value changed, and the time is
        // passed through with it.
        statusBarScene.handleMessage(MessageTarget.SCENE, null, UPDATE_STATUS_BAR, null, time)
    }

    /**
     * Creates root and status-bar container with device icons and clock.
     */
    private fun buildRoot(
        width: Float,
        height: Float,
        deviceType: DeviceType,
        platformOrientation: ScreenOrientation,
        colorStyle: ColorStyle,
    ): ContainerLayer {
        // The root has no parent, a clear fill with fill opacity 0 and the full screen size. The
        // bar sits inside it as a child, and the root itself draws nothing.
        val root = createContainer("_ROOT_", width, height, Color2.clear(), 0f, null)
        // The name "wrap" is what buildUpdateComponent looks up. The bar takes the device type's
        // height, so NONE produces a zero-height bar.
        val statusBar = createContainer(
            "wrap",
            width,
            deviceType.height,
            colorStyle.bgColor,
            colorStyle.bgOpacity,
            root,
        )

        // Icons are added before the clock, and both become children of wrap. They must be wrap's
        // direct children, because the update component styles only those children.
        addDeviceIcons(statusBar, deviceType, colorStyle, platformOrientation)
        addClock(statusBar, deviceType, colorStyle, platformOrientation)
        return root
    }

    /**
     * Creates device-specific signal, battery and network layers.
     */
    private fun addDeviceIcons(
        statusBar: ContainerLayer,
        deviceType: DeviceType,
        colorStyle: ColorStyle,
        platformOrientation: ScreenOrientation,
    ) {
        // Any orientation other than PORTRAIT gets the landscape offsets.
        val portrait = platformOrientation == ScreenOrientation.PORTRAIT

        // Offsets follow alignHorizontal and alignVertical: a negative x places the icon's right
        // edge that far from the bar's right edge, a positive x places its left edge, and 0
        // centers it. Y works the same way against the bottom. For example, IPHONE_11 portrait
        // cellular (-69, -14) puts the icon's right edge 69 from the right and its bottom edge 14
        // above the bottom.
        when (deviceType) {
            DeviceType.IOS_PLAIN -> {
                addIcon(statusBar, "network1", 6f, 0f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", 30f, 0f, WIFI_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, -8f, -4f, 24f, 12f, colorStyle)
            }
            DeviceType.IPHONE_11_PRO_MAX -> {
                addIcon(statusBar, "cellular", if (portrait) -75f else -87f, -16f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", if (portrait) -54.5f else -66.5f, -16f, WIFI_ARCS_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, if (portrait) -24f else -36f, -15f, 24f, 12.5f, colorStyle)
            }
            DeviceType.IPHONE_11_PRO -> {
                addIcon(statusBar, "cellular", if (portrait) -64f else -76f, -16f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", if (portrait) -43.5f else -55.5f, -16f, WIFI_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, if (portrait) -16.5f else -28.5f, -15f, 22f, 11.5f, colorStyle)
            }
            DeviceType.IPHONE_12_MINI -> {
                addIcon(statusBar, "cellular", if (portrait) -59f else -77f, -16f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", if (portrait) -38f else -55f, -16f, WIFI_ARCS_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, if (portrait) -14f else -31f, -16f, 21.5f, 11f, colorStyle)
            }
            DeviceType.IPHONE_12_PRO_MAX -> {
                addIcon(statusBar, "cellular", if (portrait) -81f else -92f, -17f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", if (portrait) -57.5f else -68.5f, -17f, WIFI_ARCS_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, if (portrait) -28f else -40f, -17f, 24f, 12.5f, colorStyle)
            }
            DeviceType.IPHONE_11 -> {
                addIcon(statusBar, "cellular", if (portrait) -69f else -81f, -14f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", if (portrait) -48.5f else -60.5f, -14f, WIFI_ARCS_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, if (portrait) -19.5f else -31.5f, -13f, 24f, 12.5f, colorStyle)
            }
            DeviceType.IPHONE_12_PRO -> {
                addIcon(statusBar, "cellular", if (portrait) -67f else -79f, if (portrait) -18f else -17f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", if (portrait) -45.5f else -57.5f, -17f, WIFI_ARCS_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, if (portrait) -20.5f else -32.5f, -17f, 22f, 11.5f, colorStyle)
            }
            DeviceType.IPAD -> {
                addIcon(statusBar, "cellular", -56f, 0f, CELLULAR_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "wifi", -36f, 0f, WIFI_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addBattery(statusBar, -8f, -6f, 24f, 12f, colorStyle)
            }
            DeviceType.ANDROID -> {
                addIcon(statusBar, "network1", -43f, 0f, SIGNAL_FULL_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", -27f, 0f, SIGNAL_WEDGE_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "battery1", -9f, 0f, BATTERY_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
            }
            DeviceType.ANDROID_ROUND_SM -> {
                addIcon(statusBar, "network1", -54f, 0f, SIGNAL_FULL_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", -38f, 0f, SIGNAL_WEDGE_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "battery1", -20f, 0f, BATTERY_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
            }
            DeviceType.ANDROID_ROUND_LG -> {
                addIcon(statusBar, "network1", -64f, 0f, SIGNAL_FULL_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", -48f, 0f, SIGNAL_WEDGE_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "battery1", -30f, 0f, BATTERY_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
            }
            DeviceType.PIXEL5 -> {
                addIcon(statusBar, "network1", if (portrait) -52f else -82f, -8f, SIGNAL_FULL_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", if (portrait) -38f else -68f, -8f, SIGNAL_WEDGE_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "battery1", if (portrait) -23f else -53f, -8f, BATTERY_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
            }
            DeviceType.GALAXY_S10 -> {
                addIcon(statusBar, "network1", if (portrait) -102f else -72f, -5.5f, SIGNAL_FULL_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", if (portrait) -86f else -56f, -5.5f, SIGNAL_WEDGE_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "battery1", if (portrait) -68f else -38f, -5.5f, BATTERY_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
            }
            DeviceType.GALAXY_S20 -> {
                addIcon(statusBar, "network1", -47f, -9.5f, SIGNAL_FULL_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "network2", -34f, -9.5f, SIGNAL_WEDGE_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
                addIcon(statusBar, "battery1", -21f, -9.5f, BATTERY_ICON, colorStyle.fgColor, colorStyle.fgOpacity)
            }
            // NONE adds no icons; addClock still creates a clock for it.
            DeviceType.NONE -> Unit
        }
    }

    /**
     * Positions a layer inside its parent; negative offsets count from the far edge, zero centers it.
     */
    private fun alignIcon(layer: Layer, x: Float, y: Float) {
        // The layer must already have a parent, or the call returns without positioning it. Both
        // callers pass layers that createIconNode has just added to the bar.
        val container = layer.parentLayer ?: return
        alignHorizontal(layer, container, x)
        alignVertical(layer, container, y)
    }

    /**
     * Aligns and updates a layer relative to horizontal axes.
     */
    private fun alignHorizontal(layer: Layer, container: ContainerLayer, offset: Float) {
        // Example with a 375-wide container and offset -24: originX becomes 1 and x becomes 351,
        // so the right edge sits 24 from the right. The container width is read once, so resizing
        // it later does not move the layer.
        if (offset < 0f) {
            layer.originX = 1f
            layer.xProperty.setDefault(container.widthProperty.liveValue + offset)
        } else if (offset == 0f) {
            layer.originX = 0.5f
            layer.xProperty.setDefault(container.widthProperty.liveValue / 2f)
        } else {
            layer.originX = 0f
            layer.xProperty.setDefault(offset)
        }
    }

    /**
     * Aligns and updates a layer relative to vertical axes.
     */
    private fun alignVertical(layer: Layer, container: ContainerLayer, offset: Float) {
        // Same rule as alignHorizontal, applied to the container's height. For example, a 44-high
        // bar and offset -16 give originY 1 and y 28.
        if (offset < 0f) {
            layer.originY = 1f
            layer.yProperty.setDefault(container.heightProperty.liveValue + offset)
        } else if (offset == 0f) {
            layer.originY = 0.5f
            layer.yProperty.setDefault(container.heightProperty.liveValue / 2f)
        } else {
            layer.originY = 0f
            layer.yProperty.setDefault(offset)
        }
    }

    /**
     * Places a text layer at the bottom of its parent.
     */
    private fun alignToEnd(layer: Layer, offset: Float) {
        // Returns without moving the layer if there is no parent or the parent's live height is
        // not a Float.
        val parentHeight = layer.parentLayer?.heightProperty?.liveValue as? Float ?: return
        // Example: a 44-high bar, a clock also 44 high (as addClock sets it) and offset 10 give y
        // = 44 - 44 - 10 = -10. The box then extends above the bar, and the text's bottom
        // alignment ends 10 above the bar's bottom.
        layer.yProperty.setDefault(parentHeight - layer.heightProperty.currentValue - offset)
    }

    /**
     * Vertically centers a text layer between top and bottom insets.
     */
    private fun alignCenter(layer: Layer, top: Float, bottom: Float) {
        val parentHeight = layer.parentLayer?.heightProperty?.liveValue as? Float ?: return
        // Centers the layer in the band between the two insets. Example for PIXEL5 portrait: a 44
        // bar, a 44 clock, top 14 and bottom 0 give y = 14 + (44 - 14 - 0 - 44) / 2 = 7. A layer
        // taller than the band gets a y smaller than top.
        layer.yProperty.setDefault(top + ((parentHeight - top - bottom - layer.heightProperty.liveValue) / 2f))
    }

    /**
     * Draws the battery outline, fill, and positive terminal.
     */
    private fun addBattery(
        statusBar: ContainerLayer,
        relativeX: Float,
        relativeY: Float,
        width: Float,
        height: Float,
        colorStyle: ColorStyle,
    ) {
        // The outline is a rectangle at 35 opacity with a 1-wide inside border. Its border width
        // above 0 is what makes buildUpdateComponent recolor its border instead of its fill.
        val outer = RectLayer("status-bar", "battery_outer", statusBar).also {
            statusBar.addChild(it)
        }
        outer.widthProperty.setDefault(width)
        outer.heightProperty.setDefault(height)
        outer.opacityProperty.setDefault(35f)
        outer.borderColorProperty.setColorImmediate(colorStyle.fgColor)
        outer.borderOpacityProperty.setDefault(colorStyle.fgOpacity)
        outer.borderWidthProperty.setDefault(1f)
        outer.borderPosition = StrokeAlignment.INSIDE
        outer.radiusProperty.setDefault(3f)
        alignHorizontal(outer, statusBar, relativeX)
        alignVertical(outer, statusBar, relativeY)

        // The fill is 4 smaller in each dimension, and its offsets are reduced by 2. With the
        // negative offsets every caller here passes, this insets it by 2 from the outline's right
        // and bottom edges. Example for IPHONE_11 portrait: a 24x12.5 outline at (-19.5, -13) gets
        // a 20x8.5 fill at (-21.5, -15).
        val inner = RectLayer("status-bar", "battery_inner", statusBar).also {
            statusBar.addChild(it)
        }
        inner.widthProperty.setDefault(width - 4f)
        inner.heightProperty.setDefault(height - 4f)
        inner.opacityProperty.setDefault(100f)
        inner.fillColorProperty.setColorImmediate(colorStyle.fgColor)
        inner.fillOpacityProperty.setDefault(colorStyle.fgOpacity)
        inner.radiusProperty.setDefault(1.3f)
        alignHorizontal(inner, statusBar, relativeX - 2f)
        alignVertical(inner, statusBar, relativeY - 2f)

        // The tip's x is relativeX + 3. For IPHONE_11_PRO_MAX portrait (-24), the tip's right edge
        // is 21 from the bar's right and the tip spans 21 to 23, one unit right of the outline.
        // Its y shifts by half the height difference; a 12.5 battery at -15 gives -15.25, which
        // centers the 12-high tip on the outline.
        alignIcon(
            createIconNode(statusBar, "battery_dot", BATTERY_TIP, colorStyle.fgColor, colorStyle.fgOpacity),
            BATTERY_TIP.width + relativeX + 1f,
            relativeY - ((height - BATTERY_TIP.height) / 2f),
        )
    }

    /**
     * Creates a clipping container and adds it to the parent when one is given.
     */
    private fun createContainer(
        name: String,
        width: Float,
        height: Float,
        fillColor: Color2,
        opacity: Float,
        parent: ContainerLayer?,
    ): ContainerLayer {
        // Containers use the empty namespace, which is the one the registry lookups search for
        // "wrap". Clipping is on for both the root and the bar, so icons placed past the bar's
        // edges are cut off.
        return ContainerLayer("", name, parent).also { container ->
            container.isClipEnabled = true
            container.fillColorProperty.setColorImmediate(fillColor)
            container.fillOpacityProperty.setDefault(opacity)
            container.widthProperty.setDefault(width)
            container.heightProperty.setDefault(height)
            parent?.addChild(container)
        }
    }

    /**
     * Creates the component that animates status-bar opacity and colors on the update message.
     */
    private fun buildUpdateComponent(
        registry: LayerRegistry,
        environment: VariableEnvironment,
    ): Trigger? {
        // If "wrap" is missing, no update trigger is built and buildComponents leaves it out.
        val statusBar = registry.findByNamespace("", "wrap") as? ContainerLayer
            ?: return null

        val effects = ResponseList()
        // One timing object is shared by every effect, so all colors and the opacity animate
        // together with linear easing. The duration is an expression over the "duration" variable,
        // not a fixed number.
        val timing = TimingParams(
            Interpolations.zeroFormula,
            createProperty(environment, "duration"),
            LinearEasing.getInstance(),
        )

        // SET mode drives wrap's opacity to the "opacity" variable, which updateStatusBar sets to
        // 100 or 0.
        effects.addResponse(
            SinglePropertyEffect(
                statusBar,
                AdjustMode.SET,
                createProperty(environment, "opacity"),
                timing,
                null,
            )
        )

        val backgroundEffect = StyleEffect(statusBar, timing, null).apply {
            setFill(
                createProperty(environment, "bgColor"),
                createProperty(environment, "bgOpacity"),
            )
        }
        effects.addResponse(backgroundEffect)

        // The children are read now, so a layer added to wrap after createScene gets no effect.
        // Checks run in order: shapes and text take the foreground on their fill and text, a
        // rectangle with a border takes it on its border only, and any other rectangle takes it on
        // its fill. A child of any other type still gets an effect with no style set.
        for (child in statusBar.children2) {
            val childEffect = StyleEffect(child, timing, null)
            when {
                child is ShapeLayer -> childEffect.setFill(
                    createProperty(environment, "fgColor"),
                    createProperty(environment, "fgOpacity"),
                )
                child is TextLayer -> childEffect.setText(
                    createProperty(environment, "fgColor"),
                    createProperty(environment, "fgOpacity"),
                )
                child is RectLayer && child.borderWidthProperty.liveValue > 0f -> {
                    childEffect.setBorder(
                        createProperty(environment, "fgColor"),
                        createProperty(environment, "fgOpacity"),
                    )
                }
                child is RectLayer -> childEffect.setFill(
                    createProperty(environment, "fgColor"),
                    createProperty(environment, "fgOpacity"),
                )
            }
            effects.addResponse(childEffect)
        }

        // The trigger listens for the same message name and target that updateStatusBar sends.
        return ReceiveTrigger(null, MessageTarget.SCENE, null, UPDATE_STATUS_BAR, null, effects)
    }

    /**
     * Creates the status-bar update and clock components.
     */
    private fun buildComponents(
        registry: LayerRegistry,
        environment: VariableEnvironment,
        deviceType: DeviceType,
        fonts: Map<String, FontInfo>,
    ): List<Trigger> {
        // A builder that returns null is skipped, so the list can hold zero, one or two triggers.
        return buildList {
            buildUpdateComponent(registry, environment)?.let(::add)
            buildClockComponent(registry, deviceType, fonts)?.let(::add)
        }
    }

    /**
     * Builds the one-minute repeating clock trigger, or null if the clock is unavailable.
     */
    private fun buildClockComponent(
        registry: LayerRegistry,
        deviceType: DeviceType,
        fonts: Map<String, FontInfo>,
    ): Trigger? {
        // addClock creates "time-text" for every device type, including NONE, so this lookup finds
        // a clock even when the bar is zero high.
        val clock = registry.findByNamespace("", "time-text") as? TextLayer
            ?: return null

        val textResponse = TextResponse(
            clock,
            TextStyle(),
            fonts,
            Interpolations.zeroFormula,
            null,
        ).apply {
            // hasAmPm is true only for IOS_PLAIN and IPAD, the same flag that picks the "9:41 AM"
            // placeholder in addClock.
            setText(TimeTextExpr(deviceType.hasAmPm))
            // Repeats with a zero start and 60 as the interval formula.
            setRepeat(RepeatSpec(true, Interpolations.zeroFormula, Interpolations.formulaFor(60f)))
        }

        return OnLoadTrigger(null, ResponseList(textResponse), false, true)
    }

    /**
     * Creates the scene variables that drive the update animation.
     */
    private fun buildAnimationProperties(
        registry: LayerRegistry,
        colorStyle: ColorStyle,
    ): VariableEnvironment {
        // The function registry is bound to this scene's layers, so expressions evaluated in the
        // environment resolve functions against these layers.
        val functions = FunctionRegistry().also {
            FunctionLibrary.registerAll(it, registry)
        }
        // These six names and types must match the lookups in updateStatusBar and createProperty.
        // opacity and duration start at 0, but no value reaches the layers until the first update
        // message runs the effects.
        val variables = listOf(
            NumberVariable("", "opacity", 0f, false),
            ColorVariable("", "fgColor", colorStyle.fgColor, false),
            NumberVariable("", "fgOpacity", colorStyle.fgOpacity, false),
            ColorVariable("", "bgColor", colorStyle.bgColor, false),
            NumberVariable("", "bgOpacity", colorStyle.bgOpacity, false),
            NumberVariable("", "duration", 0f, false),
        )
        return VariableEnvironment(variables, functions, SystemVariables())
    }

    /**
     * height sizes the wrap container and is what getStatusBarHeight returns. hasAmPm chooses the
     * clock's placeholder text and the TimeTextExpr flag.
     */
    private enum class DeviceType(val height: Float, val hasAmPm: Boolean = false) {
        IOS_PLAIN(20f, true),
        IPHONE_11(44f),
        IPHONE_11_PRO(44f),
        IPHONE_11_PRO_MAX(44f),
        IPHONE_12_MINI(44f),
        IPHONE_12_PRO(47f),
        IPHONE_12_PRO_MAX(47f),
        IPAD(24f, true),
        ANDROID(24f),
        ANDROID_ROUND_SM(24f),
        ANDROID_ROUND_LG(24f),
        GALAXY_S10(37.5f),
        GALAXY_S20(35f),
        PIXEL5(44f),
        /**
         * NONE means a zero-height bar with no icons, although a clock layer is still added.
         */
        NONE(0f);

        companion object {
            /**
             * Selects the status-bar style for a configured device.
             */
            fun resolve(device: DeviceProfile): DeviceType {
                // For iOS, a null name gives NONE and any unlisted name gives IOS_PLAIN. For
                // Android, every unlisted name, including null, gives ANDROID. Any other platform
                // gives NONE. Names must match exactly, including case.
                return when (device.platformType) {
                    Platform.IOS -> when (device.name) {
                        null -> NONE
                        "IPHONE_12PROMAX" -> IPHONE_12_PRO_MAX
                        "IPHONE_X", "IPHONE_11PRO" -> IPHONE_11_PRO
                        "IPHONE_XS_MAX", "IPHONE_11PROMAX" -> IPHONE_11_PRO_MAX
                        "IPAD_PRO", "IPAD" -> IPAD
                        "IPHONE_11", "IPHONE_XR" -> IPHONE_11
                        "IPHONE_12PRO" -> IPHONE_12_PRO
                        "IPHONE_12MINI" -> IPHONE_12_MINI
                        else -> IOS_PLAIN
                    }
                    Platform.ANDROID -> when (device.name) {
                        "GOOGLE_PIXEL4XL", "GOOGLE_PIXEL4" -> ANDROID_ROUND_LG
                        "GALAXY_S8", "GOOGLE_PIXEL3" -> ANDROID_ROUND_SM
                        "GALAXY_S10" -> GALAXY_S10
                        "GALAXY_S20" -> GALAXY_S20
                        "GOOGLE_PIXEL5" -> PIXEL5
                        else -> ANDROID
                    }
                    else -> NONE
                }
            }
        }
    }

    /**
     * width and height set both the layer size and the viewBox in createIconNode, so path
     * coordinates map one to one onto the layer. opacity uses the same 0 to 100 scale as the other
     * layers.
     */
    private class IconGlyph(
        val width: Float,
        val height: Float,
        val opacity: Float,
        val pathData: String,
    )

    /**
     * Cellular bars used by IOS_PLAIN, every iPhone type and IPAD.
     */
    private val CELLULAR_ICON = IconGlyph(
        width = 17f,
        height = 10f,
        opacity = 100f,
        pathData = "M15.5 0H14.5C13.9477 0 13.5 0.447715 13.5 1V9C13.5 9.55229 13.9477 10 14.5 10H15.5C16.0523 10 16.5 9.55229 16.5 9V1C16.5 0.447715 16.0523 0 15.5 0ZM3 6.5C3 5.94772 2.55228 5.5 2 5.5H1C0.447715 5.5 0 5.94772 0 6.5V9C0 9.55229 0.447715 10 1 10H2C2.55228 10 3 9.55229 3 9V6.5ZM7.5 5C7.5 4.44772 7.05228 4 6.5 4H5.5C4.94772 4 4.5 4.44772 4.5 5V9C4.5 9.55229 4.94772 10 5.5 10H6.5C7.05228 10 7.5 9.55229 7.5 9V5ZM12 3C12 2.44772 11.5523 2 11 2H10C9.44771 2 9 2.44772 9 3V9C9 9.55229 9.44771 10 10 10H11C11.5523 10 12 9.55229 12 9V3Z",
    )

    /**
     * Used by IOS_PLAIN, IPHONE_11_PRO and IPAD; the other iPhone types use WIFI_ARCS_ICON.
     */
    private val WIFI_ICON = IconGlyph(
        width = 15f,
        height = 10f,
        opacity = 100f,
        pathData = "M14.1421 2.92893C10.2369 -0.976311 3.90524 -0.976311 0 2.92893L1.41421 4.34315C4.53841 1.21895 9.60373 1.21895 12.7279 4.34315L14.1421 2.92893ZM7.07108 10L9.1924 7.87868C8.02083 6.70711 6.12133 6.70711 4.94976 7.87868L7.07108 10ZM10.2531 6.81802L11.6673 5.40381C9.12886 2.8654 5.01329 2.8654 2.47488 5.40381L3.8891 6.81802C5.64646 5.06066 8.4957 5.06066 10.2531 6.81802Z",
    )

    private val WIFI_ARCS_ICON = IconGlyph(
        width = 16f,
        height = 11f,
        opacity = 100f,
        pathData = "M7.66709 2.28448C9.89182 2.28457 12.0315 3.13868 13.6438 4.67028C13.7653 4.78852 13.9593 4.78703 14.0789 4.66693L15.2395 3.4966C15.3001 3.43569 15.3338 3.35318 15.3333 3.26733C15.3328 3.18148 15.2981 3.09937 15.2368 3.03917C11.0049 -1.01306 4.32857 -1.01306 0.096656 3.03917C0.035353 3.09933 0.000578818 3.18141 6.81836e-06 3.26726C-0.000551182 3.35311 0.0331603 3.43565 0.0936653 3.4966L1.25458 4.66693C1.37409 4.78721 1.56833 4.7887 1.68967 4.67028C3.30223 3.13858 5.44214 2.28447 7.66709 2.28448ZM7.66709 6.09206C8.88944 6.09198 10.0682 6.54594 10.9742 7.36571C11.0968 7.48206 11.2898 7.47954 11.4093 7.36003L12.5685 6.1897C12.6296 6.12831 12.6635 6.04503 12.6626 5.9585C12.6617 5.87196 12.6262 5.78939 12.5639 5.72926C9.80472 3.16485 5.53178 3.16485 2.77262 5.72926C2.7103 5.78939 2.67476 5.872 2.67393 5.95857C2.67312 6.04513 2.70711 6.1284 2.76829 6.1897L3.92722 7.36003C4.04669 7.47954 4.23973 7.48206 4.36228 7.36571C5.26775 6.54648 6.44555 6.09257 7.66709 6.09206ZM9.89493 8.88514C9.95693 8.82434 9.99107 8.74067 9.9893 8.6539C9.98752 8.56712 9.95 8.48492 9.88557 8.4267C8.60491 7.34443 6.72924 7.34443 5.44858 8.4267C5.38411 8.48487 5.34651 8.56705 5.34467 8.65383C5.34283 8.7406 5.37692 8.82429 5.43888 8.88514L7.44453 10.9071C7.50331 10.9666 7.58347 11 7.66709 11C7.75071 11 7.83084 10.9666 7.88962 10.9071L9.89493 8.88514Z",
    )

    /**
     * Used with SIGNAL_WEDGE_ICON and BATTERY_ICON by every Android device type.
     */
    private val SIGNAL_FULL_ICON = IconGlyph(
        width = 19f,
        height = 14f,
        opacity = 100f,
        pathData = "M9.02261 0C12.4099 0 15.535 1.12277 18.0459 3.01645L9.02261 14L0 3.01592C2.51084 1.12256 5.63563 0 9.02261 0Z",
    )

    private val SIGNAL_WEDGE_ICON = IconGlyph(15f, 14f, 100f, "M0.022583 14H14.0226V0L0.022583 14Z")
    private val BATTERY_ICON = IconGlyph(10f, 14f, 100f, "M6.02258 0.875V0H3.02258V0.875H0.022583V14H9.02258V0.875H6.02258Z")
    /**
     * Used only by addBattery. It is drawn at opacity 60 and is the one glyph that is not fully
     * opaque.
     */
    private val BATTERY_TIP = IconGlyph(2f, 12f, 60f, "M0 3.5V8.5C0.908931 8.07653 1.5 7.09142 1.5 6C1.5 4.90858 0.908931 3.92347 0 3.5Z")

    /**
     * Creates an icon layer and positions it in the status bar.
     */
    private fun addIcon(
        statusBar: ContainerLayer,
        name: String,
        x: Float,
        y: Float,
        iconGlyph: IconGlyph,
        fillColor: Color2,
        fillOpacity: Float,
    ): ShapeLayer {
        // The layer is created and added to the bar first, so it has a parent by the time
        // alignIcon runs.
        val icon = createIconNode(statusBar, name, iconGlyph, fillColor, fillOpacity)
        alignIcon(icon, x, y)
        return icon
    }

    /**
     * Creates a shape layer from an icon path and adds it to the status bar.
     */
    private fun createIconNode(
        statusBar: ContainerLayer,
        name: String,
        iconGlyph: IconGlyph,
        fillColor: Color2,
        fillOpacity: Float,
    ): ShapeLayer {
        // Icons use the "status-bar" namespace, not the empty one, so the registry lookups for
        // "wrap" and "time-text" never match them. They are styled only as children of wrap.
        return ShapeLayer("status-bar", name, statusBar).also { icon ->
            icon.widthProperty.setDefault(iconGlyph.width)
            icon.heightProperty.setDefault(iconGlyph.height)
            icon.opacityProperty.setDefault(iconGlyph.opacity)
            icon.fillColorProperty.setColorImmediate(fillColor)
            icon.fillOpacityProperty.setDefault(fillOpacity)
            icon.viewBoxWidth = iconGlyph.width
            icon.viewBoxHeight = iconGlyph.height
            // Each glyph's path string is parsed again on every call, and the raw string is stored
            // alongside the parsed result.
            icon.shapeItems += Path2(iconGlyph.pathData, PathParser(iconGlyph.pathData).parse())
            statusBar.addChild(icon)
        }
    }

    /**
     * Builds the center clock text or a device-specific absolute clock position.
     */
    private fun addClock(
        statusBar: ContainerLayer,
        deviceType: DeviceType,
        colorStyle: ColorStyle,
        platformOrientation: ScreenOrientation,
    ) {
        val portrait = platformOrientation == ScreenOrientation.PORTRAIT
        // The empty namespace and the name "time-text" must match the lookup in
        // buildClockComponent. The height starts at the bar's height; the alignment cases below
        // depend on that value.
        val clock = TextLayer("", "time-text", statusBar).also {
            it.widthProperty.setDefault(100f)
            it.heightProperty.setDefault(statusBar.heightProperty.liveValue)
            it.textColorProperty.setColorImmediate(colorStyle.fgColor)
            it.textOpacityProperty.setDefault(colorStyle.fgOpacity)
            it.style.verticalAlign = VerticalAlign.MIDDLE
        }

        // Bottom offset used by IPHONE_11 and by IPHONE_12_MINI in portrait.
        val defaultOffset = 10f

        when (deviceType) {
            // Centered horizontally. Because the clock is as tall as the bar, alignCenter with
            // zero insets gives y 0.
            DeviceType.IOS_PLAIN -> {
                alignHorizontal(clock, statusBar, 0f)
                alignCenter(clock, 0f, 0f)
                clock.style.fontSize = 12f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
                clock.style.textAlign = HorizontalAlign.CENTER
            }
            // The iPhone cases fix x and width so the centered text falls in a box at the bar's
            // left. alignToEnd then lifts the box; for IPHONE_11, a 44 bar, 44 clock and offset 10
            // give y = -10.
            DeviceType.IPHONE_11 -> {
                clock.widthProperty.setDefault(104f)
                clock.xProperty.setDefault(0f)
                clock.style.textAlign = HorizontalAlign.CENTER
                alignToEnd(clock, defaultOffset)
                clock.style.verticalAlign = VerticalAlign.BOTTOM
                clock.style.fontSize = 16f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
            }
            DeviceType.IPHONE_11_PRO -> {
                clock.widthProperty.setDefault(104f)
                clock.xProperty.setDefault(0f)
                clock.style.textAlign = HorizontalAlign.CENTER
                alignToEnd(clock, 14f)
                clock.style.verticalAlign = VerticalAlign.BOTTOM
                clock.style.fontSize = 15f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
            }
            DeviceType.IPHONE_11_PRO_MAX -> {
                clock.widthProperty.setDefault(112f)
                clock.xProperty.setDefault(0f)
                clock.style.textAlign = HorizontalAlign.CENTER
                alignToEnd(clock, 12f)
                clock.style.verticalAlign = VerticalAlign.BOTTOM
                clock.style.fontSize = 16f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
            }
            DeviceType.IPHONE_12_MINI -> {
                clock.widthProperty.setDefault(if (portrait) 94f else 99f)
                clock.xProperty.setDefault(0f)
                clock.style.textAlign = HorizontalAlign.CENTER
                alignToEnd(clock, if (portrait) defaultOffset else 11f)
                clock.style.verticalAlign = VerticalAlign.BOTTOM
                clock.style.fontSize = 15f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
            }
            DeviceType.IPHONE_12_PRO -> {
                clock.widthProperty.setDefault(if (portrait) 96f else 93f)
                clock.xProperty.setDefault(4f)
                clock.style.textAlign = HorizontalAlign.CENTER
                alignToEnd(clock, 12f)
                clock.style.verticalAlign = VerticalAlign.BOTTOM
                clock.style.fontSize = 15f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
            }
            DeviceType.IPHONE_12_PRO_MAX -> {
                clock.widthProperty.setDefault(if (portrait) 128f else 105f)
                clock.xProperty.setDefault(0f)
                clock.style.textAlign = HorizontalAlign.CENTER
                alignToEnd(clock, 12f)
                clock.style.verticalAlign = VerticalAlign.BOTTOM
                clock.style.fontSize = 16f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
            }
            // IPAD does not align the clock vertically, so y keeps the layer's default. The text
            // is left-aligned at x 7 with letter spacing 2.
            DeviceType.IPAD -> {
                clock.widthProperty.setDefault(200f)
                clock.xProperty.setDefault(7f)
                clock.style.fontSize = 12f
                clock.style.fontFamily = "SYSTEM_DEFAULT-Bold"
                clock.style.letterSpacing = 2f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            // The Android cases pin the clock's left edge at a positive offset. With zero insets
            // and a clock as tall as the bar, y is 0; with a top inset, as for PIXEL5 or
            // GALAXY_S10, y is half that inset (for GALAXY_S10, 13.5 gives 6.75).
            DeviceType.ANDROID -> {
                alignHorizontal(clock, statusBar, 10f)
                alignCenter(clock, 0f, 0f)
                clock.style.fontSize = 14f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            DeviceType.ANDROID_ROUND_SM -> {
                alignHorizontal(clock, statusBar, 23f)
                alignCenter(clock, 0f, 0f)
                clock.style.fontSize = 14f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            DeviceType.ANDROID_ROUND_LG -> {
                alignHorizontal(clock, statusBar, 32f)
                alignCenter(clock, 0f, 0f)
                clock.style.fontSize = 14f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            DeviceType.PIXEL5 -> {
                alignHorizontal(clock, statusBar, if (portrait) 62f else 27f)
                alignCenter(clock, if (portrait) 14f else 15f, 0f)
                clock.style.fontSize = 14f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            DeviceType.GALAXY_S10 -> {
                alignHorizontal(clock, statusBar, if (portrait) 20f else 55f)
                alignCenter(clock, 13.5f, 0f)
                clock.style.fontSize = 14f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            DeviceType.GALAXY_S20 -> {
                alignHorizontal(clock, statusBar, 24f)
                alignCenter(clock, 3.5f, 0f)
                clock.style.fontSize = 14f
                clock.style.textAlign = HorizontalAlign.LEFT
            }
            // NONE leaves the clock at its default position, but it still gets text and is added
            // to the bar.
            DeviceType.NONE -> Unit
        }

        // Placeholder text shown before the clock trigger sets its own text. The AM/PM form
        // follows the same hasAmPm flag passed to TimeTextExpr.
        clock.style.text = if (deviceType.hasAmPm) "9:41 AM" else "9:41"
        // The clock is added last, after sizing and positioning. As a child of wrap it is
        // recolored by the update component.
        statusBar.addChild(clock)
    }

    private fun createProperty(environment: VariableEnvironment, name: String): Expression {
        // Every variable lives in the empty namespace. The name must be one of the six created in
        // buildAnimationProperties.
        return VariableExpression(environment.getVariable("", name), null)
    }

    /**
     * Shared by the sender in updateStatusBar and the receiver in buildUpdateComponent; changing
     * one side alone breaks updates.
     */
    private const val UPDATE_STATUS_BAR = "update-status-bar"
}
