/*
 * Drives MainActivity and PlayActivity against the app's AppContainer, using .pie files written to
 * a temporary folder. The first test waits for the demo pies and imports one more through
 * pieLoader. It then checks the Saved tab's list, that a click starts PlayActivity with that pie's
 * id, and that a long click followed by delete removes the pie. The second test opens a file
 * through an ACTION_VIEW intent and waits until a pie of that name appears.
 */
package app.ui.pies

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.data.source.FileContentSource
import app.pie.ImportPieRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.vallavo.companion.R
import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import io.vallavo.companion.play.PlayActivity
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The Saved tab lists the local pies, opens one to play, deletes a selected one; a .pie file intent imports one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class SavedTabTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val pies get() = AppContainer.instance.localPieManager

    /**
     * Writes a one-scene .pie holding a full-screen rectangle. The model is named after the file,
     * so each test finds its pie by name.
     */
    private fun pieFile(name: String) = File(folder.root, "$name.pie").also { file ->
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("data.json"))
            it.write("""{"modelVersion":13,"baseModelVersion":1,"name":"$name",
                "device":{"id":"GOOGLE_PIXEL_3","name":"Pixel 3","width":393,"height":786,"density":2.75,"platformType":"ANDROID","orientation":"PORTRAIT"},
                "initialSceneId":"s1","selectedSceneId":"s1","variables":[],"components":[],
                "scenes":[{"id":"s1","name":"Home","interactions":[],"variables":[],"layers":[
                  {"id":"bg","type":"RECT","name":"Background","x":0,"y":0,"width":393,"height":786,"fillColor":"#3D6AFF","fillOpacity":100}]}]}""".toByteArray())
        }
    }

    /**
     * Advances the main looper's clock by 100 ms and runs everything due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Unlike a plain sleep, each round also runs the main looper, since the work waited on may
     * need main-thread callbacks. The test fails if done is still false after 10 seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun savedTabListsOpensAndDeletesAnImportedPie() {
        waitFor { pies.getAll().size == 5 } // the demo pies, added in the background at first start
        val trip = AppContainer.instance.pieLoader.loadPie(ImportPieRequest(FileContentSource(pieFile("Trip")))).key!!
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.action_saved
        idle()
        val list = main.requireViewById<RecyclerView>(R.id.list_pies)
        // Reads only the rows the RecyclerView has laid out, so the result may be a prefix of the
        // whole list.
        fun names() = list.children.map { it.requireViewById<TextView>(R.id.label_name).text.toString() }.toList()
        // A name not laid out gives indexOf -1, and getChildAt(-1) returns null, which the !!
        // below turns into a failure.
        fun row(name: String) = list.getChildAt(names().indexOf(name))
        assertEquals(pies.getAll().size, list.adapter!!.itemCount)
        // The visible rows must match the start of the pie manager's order.
        assertEquals(pies.getAll().map { it.name }.take(names().size), names())

        row("Trip")!!.performClick()
        // Robolectric records started intents instead of launching them, so the intent is read
        // back here.
        val play = shadowOf(main).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, play.component!!.className)
        assertEquals(trip.id, play.getStringExtra("localPieId"))

        row("Trip")!!.performLongClick()
        idle()
        // The delete action is looked up in the whole window, since it is not part of the list.
        main.window.decorView.findViewById<View>(R.id.action_delete)!!.performClick()
        idle()
        assertNull(pies.findByName("Trip"))
        assertEquals(-1, names().indexOf("Trip"))
    }

    @Test
    fun pieFileIntentImportsAPie() {
        ShadowChoreographer.setPaused(true) // a playing pie asks for frames without end
        // setup runs the activity through to resumed; the import finishes in the background, hence
        // the waitFor.
        Robolectric.buildActivity(PlayActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(pieFile("Postcard")))).setup()
        waitFor { pies.findByName("Postcard") != null }
    }
}
