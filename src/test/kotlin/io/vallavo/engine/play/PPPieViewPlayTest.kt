package io.vallavo.engine.play

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.vallavo.engine.VallaVoConfig
import io.vallavo.engine.VallaVoEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** E6: a pie loaded from a directory plays on a PPPieView; the frame loop draws it and captures the thumbnail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class PPPieViewPlayTest {
    private val model = """
        {"modelVersion": 20, "baseModelVersion": 20, "initialSceneId": "s1",
         "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800, "orientation": "PORTRAIT"},
         "scenes": [{"id": "s1", "fillColor": "#FFFFFF", "fillOpacity": 100, "layers": [
           {"id": "r1", "type": "RECT", "x": 100, "y": 200, "width": 200, "height": 200,
            "fillColor": "#FF0000", "fillOpacity": 100}]}]}
    """.trimIndent()

    @Test
    fun playsPieAndCapturesSceneThumbnail() {
        // The player reposts a frame callback every frame, so frames must follow the clock step by step.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As if the licence check had passed (the check itself stays in force in src/main).
        VallaVoEngine::class.java.getDeclaredField("configured").apply { isAccessible = true }.setBoolean(null, true)
        VallaVoEngine.initialize(activity, VallaVoConfig(activity, ""))
        val dir = Files.createTempDirectory("pie").toFile()
        File(dir, "data.json").writeText(model)
        val pie = VallaVoEngine.loadPieFromDirectory(dir, null)

        var thumbnail: Bitmap? = null
        val view = PPPieView(activity)
        view.setListener(object : PPPieView.Listener {
            override fun onSceneCaptured(bitmap: Bitmap?) { thumbnail = bitmap }
            override fun onControlGesture() {}
        })
        activity.setContentView(view)
        view.setPie(pie)
        repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

        assertNotNull(thumbnail)
        val captured = thumbnail!!
        // The rect's centre (200, 300 in pie units) is red, the corner is the white scene fill.
        val scale = captured.width / 400f
        assertEquals(Color.RED, captured.getPixel((200 * scale).toInt(), (300 * scale).toInt()))
        assertEquals(Color.WHITE, captured.getPixel(2, 2))
    }
}
