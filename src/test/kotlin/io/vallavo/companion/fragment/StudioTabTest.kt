/*
 * Drives MainActivity's Studio tab against a WifiStudio server that start() runs over a temporary
 * pie folder. Each test feeds in the server's address in one of three ways: the type-address
 * screen, a recent-address menu item or a scanned QR result. It then polls with waitFor, stepping
 * the main looper, until the status label shows the studio. The server's recorded requests show
 * how many connections were made and what token was sent. The @After hook closes the server, so
 * every test calls start() first.
 */
package io.vallavo.companion.fragment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.vallavo.companion.R
import com.google.zxing.client.android.Intents
import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.activity.QRScanActivity
import io.vallavo.companion.activity.TypeAddressActivity
import io.vallavo.companion.app.TestVallaVoApp
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import standin.studio.PieFolder
import standin.studio.WifiStudio

/** The Studio tab connects by a typed address, shows the connection state, and reconnects to a recent address. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class StudioTabTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Assigned by start(), which every test calls before stop() closes it.
     */
    private lateinit var studio: WifiStudio

    @After
    fun stop() = studio.close()

    /**
     * Replies come in on other threads. Each round therefore advances the main looper by 50ms and
     * sleeps 20ms, checking done() for up to 10 seconds. The final assert fails the test if time
     * ran out.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** Opens the connect menu and taps its item [index] (0 = type address, 2 = first recent address). */
    private fun tapMenuItem(main: MainActivity, index: Int) {
        main.requireViewById<View>(R.id.btn_more).performClick()
        // The menu lives in a popup window, not in the activity's views, so it is found through
        // the application's latest popup.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.requireViewById<View>(R.id.container_connection_menu)
        // Rows are taken to be as tall as the scan button, and the touch lands mid-row. For
        // example, index 2 with a 48px button gives y = 48 × 2.5 = 120.
        val y = main.requireViewById<View>(R.id.btn_scan).height * (index + 0.5f)
        // A down and then an up at the same point, 10px in from the left edge, make a tap on the
        // menu row.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        }
        // Lets the menu's click handling and the popup's dismissal run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
    }

    private fun start(): MainActivity {
        // The server gets a folder whose data.json is an empty JSON object.
        studio = WifiStudio(PieFolder(folder.newFolder("pie").also { File(it, "data.json").writeText("{}") })).start()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun typedAddressConnectsShowsTheStateAndARecentAddressReconnects() {
        val main = start()
        val state = main.requireViewById<View>(R.id.connection_state)
        val status = main.requireViewById<TextView>(R.id.label_status)

        tapMenuItem(main, 0)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // The type-address screen is built from the very intent MainActivity started, so its
        // result can go back with the same request.
        val typing = Robolectric.buildActivity(TypeAddressActivity::class.java, request).setup().get()
        val address = typing.requireViewById<EditText>(R.id.text_address)
        val connect = typing.requireViewById<View>(R.id.btn_connect)
        address.setText("127.0.0")
        // An incomplete address without a port keeps Connect disabled. A full host:port enables
        // it.
        assertFalse(connect.isEnabled)
        address.setText("127.0.0.1:${studio.port}")
        assertTrue(connect.isEnabled)
        connect.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(typing).resultCode)
        // Robolectric does not route results between separately built activities, so the result is
        // delivered to MainActivity by hand.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(typing).resultIntent)

        waitFor { status.text == "Stand-in Studio" }
        assertEquals(View.VISIBLE, state.visibility)
        // Cancel drops the connection. The state view hides once the disconnect has been handled
        // on the looper.
        main.requireViewById<View>(R.id.btn_cancel).performClick()
        waitFor { state.visibility == View.GONE }

        // Item 2 is the first recent address, the one just connected to, so this reconnects
        // without typing.
        tapMenuItem(main, 2)
        waitFor { status.text == "Stand-in Studio" }
        // One request per connection: the typed one and the recent-address one.
        assertEquals(2, studio.requests.size)
    }

    @Test
    fun scannedStudioQrCodeConnects() {
        val main = start()
        main.requireViewById<View>(R.id.btn_scan).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val scanner = Robolectric.buildActivity(QRScanActivity::class.java, request).setup().get()
        assertFalse(scanner.isFinishing) // the overlay found the scanner view
        // The QR text carries semicolon-separated address, port and token fields, and the token
        // must reach the studio unchanged.
        val qr = "vallavo-studio:ADDR:127.0.0.1;PORT:${studio.port};TOKEN:t0k"
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        waitFor { main.requireViewById<TextView>(R.id.label_status).text == "Stand-in Studio" }
        // poll() takes the first recorded request, which belongs to the QR connection, and its
        // token field must equal the token in the code.
        assertEquals("t0k", studio.requests.poll()!!["token"])
    }
}
