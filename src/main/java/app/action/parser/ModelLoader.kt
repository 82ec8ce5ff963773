/*
 * Builds a PPPieModel from a project JsonMap. parseModel first migrates the json according to its
 * modelVersion, then reads the device, the fonts, and the scene and global variables. It hands
 * each scene to a PrototypeConverter, which shares the variable registry, the fonts and the
 * optional PathListener given to the constructor. When any converted scene has a style, a status
 * bar scene is created afterwards and made the active scene.
 */
package app.action.parser

import app.settings.JsonMap
import app.layout.DeviceProfile
import app.variables.VariableRegistry
import app.expression.ast.ErrorNotifier
import app.expression.ast.TriggerListener
import io.vallavo.core.model.FontInfo
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.core.utils.Logger
import ui.animation.AnimationException

class ModelLoader(pathParseListener: PathListener? = null) {
    private val pathParseListener: PathListener?

    init {
        this.pathParseListener = pathParseListener
    }

    /**
     * The registry is named after the first scene that has an id. Scenes without one are logged
     * and skipped, and if none qualifies the name DUMMY is used, so global variables still get a
     * registry.
     */
    private fun readScenes(json: JsonMap, ignoreVisibility: Boolean): VariableRegistry {
        var vars: VariableRegistry? = null
        val parser = VariableParser(null, ignoreVisibility)
        for (scene in JsonValues.getObjectList(json, "scenes")) {
            val sceneId: String
            try {
                sceneId = JsonValues.getRequiredString(scene, "id")
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid scene: ${e.message}")
                continue
            }

            if (vars == null) {
                vars = VariableRegistry(sceneId)
            }

            val variables = JsonValues.getObjectList(scene, "variables")
            for (sceneVariable in variables) {
                try {
                    // Only variables whose evalType is NORMAL, or absent, are registered; others
                    // are skipped without a log.
                    if ("NORMAL" == JsonValues.getStringOr(sceneVariable, "evalType", "NORMAL")) {
                        vars.addSceneVariable(sceneId, parser.parse(sceneVariable, "", null))
                    }
                } catch (e: AnimationException) {
                    Logger.debug("Ignoring invalid variable: ${e.message}")
                }
            }
        }

        if (vars == null) {
            vars = VariableRegistry("DUMMY")
        }

        val variables = JsonValues.getObjectList(json, "variables")
        for (variable in variables) {
            try {
                // Top-level variables are added as globals after all scenes. Each invalid one is
                // logged with its json and skipped; only AnimationException is caught, so other
                // errors abort loading.
                vars.addGlobalVariable(parser.parse(variable, "", null))
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid variable: ${e.message} $variable")
            }
        }

        return vars
    }

    fun parseModel(json: JsonMap, triggerListener: TriggerListener?, gestureOptions: PieLoadOptions, ignoreVisibility: Boolean = false): PPPieModel {
        // getInt returns its default of 1 when the field is missing or an empty string, and every
        // other returning branch yields a number, so the !! holds.
        var version: Int = JsonValues.getInt(json, "modelVersion", 1)!!
        // Migrations run on the same json in ascending order and add up: a version 1 file gets all
        // four, a version 10 file gets only the V12 and V13 steps, and version 14 or later gets
        // none.
        if (version == 1) {
            ScrollMigration.migrate(json)
        }

        if (version <= 8) {
            InvisibleLayerMigration.migrate(json)
        }

        if (version <= 12) {
            MigrationV12.migrate(json)
        }

        if (version <= 13) {
            MigrationV13.migrate(json)
        }

        // Files of version 20 or later are converted with isMaster set.
        val preserveInteraction = version >= 20

        // A missing device object throws AnimationException and aborts the load.
        val device: DeviceProfile = DeviceParser.parseDevice(JsonValues.getObject(json, "device"))

        val fontsJson = json.getObject("fonts")

        // Fonts are copied into a mutable map, dropping keys whose value is null; this same map
        // goes to the model, the converter and the status bar scene.
        val fonts = mutableMapOf<String, FontInfo>()
        if (fontsJson != null) {
            val parsedFonts = FontParser().parse(fontsJson)
            for (key in parsedFonts.keys) {
                val font = parsedFonts[key] ?: continue
                fonts[key] = font
            }
        }

        val model: PPPieModel = PPPieModel(device, triggerListener, fonts)

        // The project name, defaulting to Untitled, is passed to onCurrentSceneChanged.
        model.onCurrentSceneChanged(JsonValues.getString(json, "name", "Untitled"))

        model.modelVersion = version

        model.baseModelVersion = JsonValues.getInt(json, "baseModelVersion", 1)!!

        model.initialSceneId = JsonValues.getString(json, "initialSceneId", null)

        model.currentSceneId = JsonValues.getString(json, "selectedSceneId", null)

        // Design width is the shorter device side in portrait and the longer in landscape, with
        // height taking the other side. A 1080 by 1920 device gives 1080 x 1920 in portrait and
        // 1920 x 1080 in landscape, whichever way the device stores them.
        if (device.isPortrait) {
            model.designWidth = minOf(device.width, device.height)
        } else {
            model.designWidth = maxOf(device.width, device.height)
        }

        if (device.isPortrait) {
            model.designHeight = maxOf(device.width, device.height)
        } else {
            model.designHeight = minOf(device.width, device.height)
        }

        // The registry must exist before the scene loop, which passes it to every convert call.
        val vars: VariableRegistry = readScenes(json, ignoreVisibility)

        val componentsRegistry = ComponentRegistry()

        json.getList("components")?.let { components ->
            for (component in components) {
                componentsRegistry.addComponent(component)
            }
        }

        val statusBarHeight: Float = StatusBarRenderer.getStatusBarHeight(device)

        val converter = PrototypeConverter(
            componentInflater = componentsRegistry,
            prototype = model,
            listener = this.pathParseListener,
            pieObserver = ErrorNotifier(triggerListener),
            gestureOptions = gestureOptions,
            isMaster = preserveInteraction,
            ignoreVisibility = ignoreVisibility
        )

        var hasStatusBar = false

        val scenes: List<JsonMap> = JsonValues.getObjectList(json, "scenes")

        for (sceneJson in scenes) {
            // A scene with a non-null style marks the model as needing a status bar, and its
            // timeline, if present, receives the device's status bar height.
            val scene = converter.convert(sceneJson, vars, fonts)

            if (scene.style != null) {
                hasStatusBar = true
                scene.timeline?.statusBarHeight?.setValue(statusBarHeight)
            }

            model.scenes.add(scene)
        }

        if (hasStatusBar) {
            // The status bar scene is built from the current scene's style, added as a secondary
            // scene and made the active scene.
            StatusBarRenderer.createScene(
                device, model.currentScene.style, fonts
            ).let {
                model.secondaryScenes.add(it)
                model.activeScene = it
            }
        }

        return model
    }
}
