/*
 * Runs against the app's AppContainer: it waits for the five demo pies to install, then imports a
 * .pie zip written to a temporary folder. The imported pie is given a thumbnail, reopened,
 * imported again from the same source and removed, all through the container's pieLoader,
 * thumbnailManager and localPieManager. The single test runs these steps in order, each relying on
 * the state the one before left behind.
 */
package app.pie

import android.graphics.Bitmap
import android.net.Uri
import app.data.source.FileContentSource
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Demo pies install at first start; a .pie imported through PieRepository lists, reopens, updates from its source and deletes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class PieRepositoryImportTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val container get() = AppContainer.getInstance()
    private val pies get() = container.localPieManager

    /**
     * Writes a minimal .pie as a zip with one data.json entry. Only the scene name varies, so a
     * reopened model can be told apart by it, and the same file is returned so the call can be
     * chained.
     */
    private fun writePie(file: File, sceneName: String) = file.also {
        ZipOutputStream(it.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("data.json"))
            zip.write("""{"modelVersion":13,"baseModelVersion":1,"name":"Import",
                "device":{"id":"GOOGLE_PIXEL_3","width":393,"height":786,"orientation":"PORTRAIT"},
                "initialSceneId":"s1","scenes":[{"id":"s1","name":"$sceneName","layers":[]}]}""".toByteArray())
        }
    }

    /**
     * Polls every 50 ms for up to 10 seconds for work done in the background. It asserts once more
     * at the end, so a timeout fails the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(done())
    }

    @Test
    fun importedPieListsReopensUpdatesAndDeletesBesideTheDemoPies() {
        val demoNames = listOf(R.string.demo_pie_onboarding, R.string.demo_pie_search, R.string.demo_pie_unit_calculator,
            R.string.demo_pie_camera, R.string.demo_pie_panorama).map { app.getString(it) }
        // The demos install in the background; both the count and each demo's thumbnail.png must
        // exist before the order of names is checked.
        waitFor { pies.getAll().size == 5 && pies.getAll().all { File(pies.getFile(it), "thumbnail.png").isFile } }
        assertEquals(demoNames, pies.getAll().map { it.name })

        // A file named like a demo pie gets a unique name and goes to the front.
        val file = writePie(File(folder.root, "${demoNames[3]}.pie"), "Home")
        val imported = container.pieLoader.loadPie(ImportPieRequest(FileContentSource(file)))
        val pie = imported.key!!
        // The file's base name is the name of a demo pie, so the clash is resolved by appending
        // -1, and the new pie comes first in getAll.
        assertEquals("${demoNames[3]}-1", pie.name)
        assertEquals(pie, pies.getAll()[0])
        assertEquals(Uri.fromFile(file).toString(), pie.sourceUrl)
        // The player's captured scene becomes its thumbnail, kept in the pie's directory.
        container.thumbnailManager.setThumbnail(pie, Bitmap.createBitmap(480, 960, Bitmap.Config.ARGB_8888))
        waitFor { File(pies.getFile(pie), "thumbnail.png").isFile }

        // Equal checksums show that reopening by id reads back the model that was imported.
        val reopened = container.pieLoader.loadPie(LocalPieRequest(pie.id))
        assertTrue(reopened.pie.modelString.contains("\"Home\""))
        assertEquals(imported.pie.checksum, reopened.pie.checksum)

        // Importing the same source again updates that pie in place.
        writePie(file, "Changed")
        // The same file, rewritten, keeps the same source URL, which is what ties this import to
        // the existing pie.
        val updated = container.pieLoader.loadPie(ImportPieRequest(FileContentSource(file)))
        assertEquals(pie.id, updated.key!!.id)
        // Five demos plus this one: the second import added no new entry.
        assertEquals(6, pies.getAll().size)
        assertNotEquals(imported.pie.checksum, pie.checksum)
        assertTrue(container.pieLoader.loadPie(LocalPieRequest(pie.id)).pie.modelString.contains("\"Changed\""))

        // Removal deletes the pie's directory and leaves only the demos. Opening the removed pie
        // afterwards must throw IOException.
        pies.remove(pie)
        assertFalse(pies.getFile(pie).exists())
        assertEquals(demoNames, pies.getAll().map { it.name })
        try {
            container.pieLoader.loadPie(LocalPieRequest(pie.id))
            fail("a deleted pie must not open")
        } catch (e: IOException) {
        }
    }
}
