/*
 * Round-trips a pie through VallaVoEngine. It builds a zip in memory with data.json, one resource
 * image and one scene thumbnail, and loads it. It then saves the pie to a directory, checks each
 * written file byte for byte, and loads the directory back. The @Before hook sets the engine's
 * configured flag by reflection and initializes the engine on Robolectric's application before
 * every test. A separate test checks that bytes which are not a zip are refused with the engine's
 * error code.
 */
package io.vallavo.engine

import android.app.Application
import android.graphics.Bitmap
import io.vallavo.engine.manager.PPEngineErrorCode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PieLoadSaveTest {
    /**
     * The saved data.json is compared with this string exactly, so saving must write the JSON as
     * given, spacing included.
     */
    private val model = """{"modelVersion":20,"baseModelVersion":20,"name":"E1",
        "device":{"id":"GOOGLE_PIXEL5","width":393,"height":851,"orientation":"PORTRAIT"},
        "initialSceneId":"s1",
        "scenes":[{"id":"s1","name":"Scene 1","thumbnailId":"s1.png","fillOpacity":100,
          "layers":[{"id":"i1","type":"IMAGE","x":10,"y":10,"width":64,"height":64,"resourceId":"a.png"}]}]}"""

    /**
     * An 8×8 PNG. The image and the thumbnail are separate encodings, compared as bytes after the
     * round trip.
     */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * Resources go under resource/ and thumbnails under thumbnail/, with names matching the
     * model's resourceId and thumbnailId.
     */
    private fun pieArchive(image: ByteArray, thumbnail: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in listOf("data.json" to model.toByteArray(), "resource/a.png" to image, "thumbnail/s1.png" to thumbnail)) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Before
    fun initializeBehindTheLicenceCheck() {
        // Test-only: as if the licence check had passed.
        VallaVoEngine::class.java.getDeclaredField("configured").apply {
            isAccessible = true
            setBoolean(VallaVoEngine, true)
        }
        val app = RuntimeEnvironment.getApplication()
        VallaVoEngine.initialize(app, VallaVoConfig(app, "no licence"))
    }

    @Test
    fun pieArchiveLoadsSavesToADirectoryAndLoadsBack() {
        val image = png()
        val thumbnail = png()
        val pie = VallaVoEngine.loadPie(ByteArrayInputStream(pieArchive(image, thumbnail)))
        assertEquals(listOf("s1"), pie.model.scenes.map { it.sceneId })
        assertArrayEquals(thumbnail, pie.openSceneThumbnail("s1.png")!!.use { it.readBytes() })

        // The pie is saved under the application's files directory.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "pies/e1")
        VallaVoEngine.savePie(pie, dir)
        assertEquals(model, File(dir, "data.json").readText())
        assertArrayEquals(image, File(dir, "resource/a.png").readBytes())
        assertArrayEquals(thumbnail, File(dir, "thumbnail/s1.png").readBytes())

        val reloaded = VallaVoEngine.loadPieFromDirectory(dir, null)
        // Loading from the directory must give the same checksum as loading from the archive.
        assertEquals(pie.checksum, reloaded.checksum)
        // The media provider resolves the resource id to a file with that same name.
        assertEquals("a.png", reloaded.mediaProvider.getFile("a.png").name)
        assertArrayEquals(thumbnail, reloaded.openSceneThumbnail("s1.png")!!.use { it.readBytes() })
    }

    @Test
    fun inputThatIsNotAPlainZipIsRefused() {
        try {
            // Plain text bytes, not a zip archive.
            VallaVoEngine.loadPie(ByteArrayInputStream("encrypted bytes".toByteArray()))
            fail("a non-zip .pie must be refused")
        } catch (e: PPEngineException) {
            // This is the same code whose number PlayActivityTest expects in its error toast.
            assertEquals(PPEngineErrorCode.UnsupportedPieFile, e.code)
        }
    }
}
