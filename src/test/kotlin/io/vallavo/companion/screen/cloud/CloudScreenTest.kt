/*
 * Drives MainActivity and LoginActivity under Robolectric against a local HTTP server that
 * CloudServerStandIn serves from a copy of the stub data. Network work runs off the main thread,
 * so waitUntil mixes real sleeps with advancing the main looper until the UI reflects the result.
 * The names helper lays out a RecyclerView so its rows can be read as text. The first test goes
 * from the intro screen through login, project lists, sorting and search to a play launch. The
 * second test points the login form at a socket that accepts connections but never replies.
 */
package io.vallavo.companion.screen.cloud

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.vallavo.companion.R
import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.screen.login.LoginActivity
import io.vallavo.companion.view.SortOrderDialog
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
import standin.cloud.CloudServerStandIn
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The Cloud tab opens the SSO login page, logs in through the enterprise form, lists a project's pies with search and order, and plays one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class CloudScreenTest {
    /**
     * A fresh folder per test, so cloudData's edits never touch the shared stubs directory.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Advances the Robolectric main looper's clock by 400 ms and runs every task that falls due,
     * such as fragment commits and posted callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * Each try sleeps 50 ms of real time for background threads and then idles the main looper.
     * The default 200 tries add up to at least 10 s of sleeping.
     */
    private fun waitUntil(tries: Int = 200, condition: () -> Boolean) {
        // The return is a non-local return from waitUntil, allowed because repeat is inline. It
        // ends the wait as soon as the condition holds.
        repeat(tries) { if (condition()) return; Thread.sleep(50); idle() }
        throw AssertionError("timed out")
    }

    /** The stand-in's data with email/password login (no SSO) and numeric zone offsets. */
    private fun cloudData(): File = folder.newFolder("cloud").also { dir ->
        File("stubs/hosts/cloud-data").copyRecursively(dir, overwrite = true)
        val json = File(dir, "cloud.json")
        // Only a time directly followed by Z and a closing quote changes, e.g. "T12:30:00Z"
        // becomes "T12:30:00+0000". A time with fractional seconds does not match the pattern and
        // stays as it is.
        json.writeText(json.readText().replace("\"sso\"", "\"team\"").replace(Regex("(T\\d\\d:\\d\\d:\\d\\d)Z\""), "$1+0000\""))
    }

    private fun names(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.label_name)!!.text.toString() }
    }

    @Test
    fun logsInThenSearchesOrdersAndOpensAProjectPie() {
        // The try/finally closes the server even when an assertion fails.
        val cloud = CloudServerStandIn(cloudData()).start()
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Selecting the tab only queues the fragment switch, so idle() runs it before the
            // fragment is looked up.
            main.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.action_cloud
            idle()
            val screen = main.supportFragmentManager.findFragmentById(R.id.content) as CloudScreenFragment
            assertTrue(screen.childFragmentManager.findFragmentById(R.id.main_area) is CloudIntroFragment)

            // "Log in" opens the SSO login page of the server that the cloudAddress setting names.
            AppContainer.instance.config.setPreference("cloudAddress", cloud.address)
            screen.requireView().findViewById<View>(R.id.btn_login_cloud)!!.findViewById<View>(R.id.btn_interactive)!!.performClick()
            // This peeks without consuming the intent, because the assertion on the next line
            // takes it with nextStartedActivity.
            waitUntil { shadowOf(main).peekNextStartedActivity() != null }
            assertTrue(shadowOf(main).nextStartedActivity.dataString!!.startsWith("${cloud.address}/login?p="))

            // Enterprise login: the server address first, then email and password.
            screen.requireView().findViewById<View>(R.id.btn_login_enterprise)!!.performClick()
            // The intent queued by the enterprise button starts LoginActivity here, so the
            // activity gets whatever extras that button set.
            val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The address is typed without its scheme, in the same host:port form the second test
            // uses.
            login.findViewById<EditText>(R.id.et_input_address)!!.setText(cloud.address.removePrefix("http://"))
            // The same button is clicked twice: the first click connects to the server, and the
            // second one, after the email field appears, submits the credentials.
            val button = login.findViewById<View>(R.id.btn_connect_enterprise)!!.findViewById<View>(R.id.btn_interactive)!!
            button.performClick()
            waitUntil { login.findViewById<View>(R.id.et_input_email)!!.isShown }
            login.findViewById<EditText>(R.id.et_input_email)!!.setText("alice@example.com")
            login.findViewById<EditText>(R.id.et_input_password)!!.setText("secret")
            button.performClick()
            waitUntil { login.isFinishing }
            // Logged in, the tab shows alice's personal pies.
            val personal = screen.childFragmentManager.findFragmentById(R.id.main_area) as CloudPieListFragment
            val personalList = personal.requireView().findViewById<RecyclerView>(R.id.list_pies)!!
            // Rows arrive after an asynchronous load, so names() is called only once the count is
            // known.
            waitUntil { personalList.adapter!!.itemCount == 1 }
            assertEquals(listOf("Sketch"), names(personalList))

            // The team's project "Checkout flow" lists its three pies, newest first.
            val team = AppContainer.instance.cloudApiClient.getLoginInfo()!!.teams.single { it.name == "Design" }
            // Sets the team state directly rather than through the UI, then idles so the screen
            // switches to the project list.
            CloudStateHolder.setState(CloudState.teamState(team))
            idle()
            val projects = screen.requireView().findViewById<RecyclerView>(R.id.list_projects)!!
            waitUntil { projects.adapter!!.itemCount == 2 }
            projects.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idle()
            val pies = screen.childFragmentManager.findFragmentById(R.id.main_area) as CloudPieListFragment
            val list = pies.requireView().findViewById<RecyclerView>(R.id.list_pies)!!
            waitUntil { list.adapter!!.itemCount == 3 }
            assertEquals(listOf("Cart", "Payment", "Address"), names(list))

            pies.requireView().findViewById<View>(R.id.tv_pie_order)!!.performClick()
            idle()
            val sheet = pies.childFragmentManager.fragments.filterIsInstance<SortOrderDialog>().single()
            sheet.requireView().findViewById<View>(R.id.menu_order_name)!!.performClick()
            // Polled, because re-sorting can finish after the dialog's click returns.
            waitUntil { names(list) == listOf("Address", "Cart", "Payment") }

            pies.requireView().findViewById<EditText>(R.id.et_search_input)!!.setText("pay")
            // The search runs on the list that is already ordered by name.
            waitUntil { names(list) == listOf("Payment") }

            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // Clicking a pie starts PlayActivity at once, so no wait is needed.
            val play = shadowOf(main).nextStartedActivity
            assertEquals(PlayActivity::class.java.name, play.component!!.className)
            assertEquals("pie_pay", play.getStringExtra("cloudPieId"))
            assertEquals(cloud.address, play.getStringExtra("cloudServerAddress"))
        } finally {
            cloud.close()
        }
    }

    @Test
    fun aServerThatDoesNotAnswerGivesTheConnectionErrorAndTheFormBack() {
        // It takes connections and never answers, so each of the https and http tries waits out
        // its 5 s read timeout.
        ServerSocket(0).use { silent ->
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val address = login.findViewById<EditText>(R.id.et_input_address)!!
            address.setText("localhost:${silent.localPort}")
            login.findViewById<View>(R.id.btn_connect_enterprise)!!.findViewById<View>(R.id.btn_interactive)!!.performClick()
            // The address field is disabled while the connection attempt runs.
            assertFalse(address.isEnabled)
            // 400 tries give at least 20 s of sleeping, enough for two 5 s read timeouts in a row.
            waitUntil(400) { address.isEnabled }
            assertEquals(login.getString(R.string.error_login_server_connection), login.findViewById<TextView>(R.id.tv_login_error_message)!!.text.toString())
        }
    }
}
