/*
 * Runs PlayActivity end to end under Robolectric. Pies come in three ways: in-memory zips added to
 * the local pie manager, pies served by CloudServerStandIn, or a file URI. start() launches the
 * player with an intent naming the pie. Loading runs on the view model's executor, so awaitLoad
 * blocks on its pending task. It then steps the main looper for three seconds so that posted
 * results, fragment commits and frames run. Dialogs are then found by tag or type and driven
 * through their views.
 */
package io.vallavo.companion.play

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import io.vallavo.engine.manager.PPEngineErrorCode
import io.vallavo.engine.play.PPPieView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import standin.cloud.CloudServerStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The player plays a pie, its control sheet jumps to a scene, its dialogs open on their conditions, and a load error shows its code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class PlayActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The player draws on every frame; with the choreographer paused, frames run only as the test's clock moves. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * A two-scene model that starts at s1. The fonts JSON is spliced in raw, so a test can name
     * fonts the device lacks.
     */
    private fun model(fonts: String = "{}") = """
        {"modelVersion": 20, "baseModelVersion": 20, "initialSceneId": "s1", "fonts": $fonts,
         "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800, "orientation": "PORTRAIT"},
         "scenes": [{"id": "s1", "name": "First", "layers": []}, {"id": "s2", "name": "Second", "layers": []}]}
    """.trimIndent()

    /**
     * The zip holds the JSON as its only entry, data.json. use closes the stream so the zip
     * directory is written before the bytes are read. Returns the id the local pie manager
     * assigns.
     */
    private fun addLocalPie(json: String): String {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("data.json")); it.write(json.toByteArray()) }
        return AppContainer.instance.localPieManager.add(ByteArrayInputStream(zip.toByteArray()), "Test").id
    }

    private fun start(intent: Intent): PlayActivity {
        // The class is set here, so callers only add extras or data.
        intent.setClass(RuntimeEnvironment.getApplication(), PlayActivity::class.java)
        return Robolectric.buildActivity(PlayActivity::class.java, intent).setup().get().also { awaitLoad(it) }
    }

    /** Waits for the load task on PlayActivity's executor, then runs what it posted. */
    private fun awaitLoad(activity: PlayActivity) {
        // The ?. skips the wait when no task is pending. The get call blocks for at most 20
        // seconds.
        ViewModelProvider(activity).get(PlayViewModel::class.java).pendingTask?.get(20, TimeUnit.SECONDS)
        runFrames()
    }

    // A playing pie asks for every frame, so the looper runs for a while (past the next layout
    // pass, whose barrier holds back fragment commits) rather than until idle.
    private fun runFrames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun dialog(activity: PlayActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun playsLocalPieAndJumpsToSceneFromControlSheet() {
        val id = addLocalPie(model())
        val activity = start(Intent().putExtra("localPieId", id))
        // Read after awaitLoad, so the load result has already been applied to the view.
        val pie = activity.findViewById<PPPieView>(R.id.pieView)!!.pie
        assertNotNull(pie)

        // The control gesture opens the control sheet, whose scene list shows both scenes.
        (activity.supportFragmentManager.findFragmentById(R.id.play_fragment) as PlayFragment)
            .controlGestureListener!!.onGesture()
        runFrames()
        val sheet = dialog(activity, "playControlDlg")!!
        // Only one of the grid and thumbnail lists is visible. single() fails unless exactly one
        // is.
        val list = listOf(R.id.list_scenes_grid, R.id.list_scenes_thumbnail)
            .map { sheet.requireView().findViewById<RecyclerView>(it)!! }.single { it.visibility == View.VISIBLE }
        assertEquals(2, list.adapter!!.itemCount)

        // Measured and laid out by hand so the RecyclerView binds view holders. Position 1 is the
        // second scene, s2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        runFrames()
        assertEquals("s2", pie!!.model.currentSceneId)
        // Picking a scene also dismisses the sheet.
        assertFalse(sheet.isAdded)
    }

    @Test
    fun missingFontsDialogOpensOnlyWhenThePopupIsOn() {
        val fonts = """{"Acme-Regular": {"familyName": "Acme", "subfamilyName": "Regular"}}"""
        val id = addLocalPie(model(fonts))
        // The dialog's tag is the activity's class name followed by a fixed suffix.
        val tag = PlayActivity::class.java.name + ".missingFontsDialog"

        // The first launch, with the popup setting untouched, shows no dialog even though the
        // model's font is missing.
        assertNull(dialog(start(Intent().putExtra("localPieId", id)), tag))

        // A second player is started after the setting is turned on, and this one must show the
        // dialog.
        AppContainer.instance.config.setMissingFontPopup(true)
        val activity = start(Intent().putExtra("localPieId", id))
        assertTrue(dialog(activity, tag) is MissingFontsDialogFragment)
    }

    @Test
    fun aFileThatIsNotAPieClosesThePlayerWithTheEnginesCode() {
        // Plain text saved as a .pie file, opened by file URI through ACTION_VIEW.
        val file = folder.newFile("notes.pie").apply { writeText("not a pie") }
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        assertTrue(activity.isFinishing)
        // The toast joins the generic error text with the engine's numeric code in parentheses.
        assertEquals(activity.getString(R.string.error_Unexpected) + " (${PPEngineErrorCode.UnsupportedPieFile.numberCode})",
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordDialogTellsAWrongPasswordAndTheRightOnePlays() {
        // pie_pay ("open sesame") made shareable, so no login is needed.
        val data = folder.newFolder("cloud")
        // The shared data is copied, so the edit below changes only this test's copy.
        File("stubs/hosts/cloud-data").copyRecursively(data, overwrite = true)
        val json = File(data, "cloud.json")
        // Turns shareable from false to true only on an entry whose next keys are downloadable and
        // then password. The match depends on that exact spacing and key order in cloud.json.
        json.writeText(json.readText().replace("\"shareable\": false,\n   \"downloadable\": true,\n   \"password\"", "\"shareable\": true,\n   \"downloadable\": true,\n   \"password\""))
        val cloud = CloudServerStandIn(data).start()
        try {
            val activity = start(Intent().putExtra("cloudPieId", "pie_pay").putExtra("cloudServerAddress", cloud.address))
            fun submit(password: String) {
                // single() checks that exactly one password dialog is up at each submit.
                val dialog = activity.supportFragmentManager.fragments.filterIsInstance<PasswordDialogFragment>().single().dialog!!
                dialog.findViewById<android.widget.EditText>(R.id.et_pie_password)!!.setText(password)
                dialog.findViewById<View>(R.id.btn_pie_password_submit)!!.performClick()
                // Each submit starts another load, which must finish before the outcome is
                // checked.
                awaitLoad(activity)
            }

            // A wrong password opens the prompt again, with the error shown.
            submit("nope")
            val error = activity.supportFragmentManager.fragments.filterIsInstance<PasswordDialogFragment>().single()
                .dialog!!.findViewById<android.widget.TextView>(R.id.tv_pie_password_error)!!
            assertEquals(activity.getString(R.string.error_shared_password_incorrect), error.text.toString())

            submit("open sesame")
            // The right password closes every prompt, and the pie view then holds a loaded pie.
            assertTrue(activity.supportFragmentManager.fragments.none { it is PasswordDialogFragment })
            assertNotNull(activity.findViewById<PPPieView>(R.id.pieView)!!.pie)
        } finally {
            cloud.close()
        }
    }
}
