/*
 * Exercises CloudApiClient2 against the server from CloudServerStandIn, whose data comes from
 * stubs/hosts/cloud-data. The first test turns a typed address into a server description, then
 * covers password and SSO login and logout. The second test covers paged listings of projects and
 * pies and the thumbnails built from them. Each test gets its own server and a client whose
 * session lives in the "cloud" preferences file. Expected failures go through expectError, which
 * accepts only a CloudApiException carrying the given error code. The second test logs in first,
 * because every listing needs a session.
 */
package app.cloud

import android.app.Application
import android.content.Context
import android.net.Uri
import app.pie.AppSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.cloud.CloudServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudLoginAndBrowseTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val cloud = CloudServerStandIn(File("stubs/hosts/cloud-data")).start()
    /**
     * The client keeps its session in these preferences, so a login made here lasts for the rest
     * of the test.
     */
    private val client = CloudApiClient2(AppSettings(RuntimeEnvironment.getApplication().getSharedPreferences("cloud", Context.MODE_PRIVATE)))

    @After
    fun stopCloud() = cloud.close()

    /**
     * Fails the test if the block returns normally. Any exception other than CloudApiException
     * escapes and fails the test as well.
     */
    private fun expectError(code: CloudApiClient.ErrorCode, block: () -> Unit) {
        try {
            block()
            fail("expected $code")
        } catch (e: CloudApiClient.CloudApiException) {
            assertEquals(code, e.errorCode)
        }
    }

    /** The server as the user types its address in the login form. */
    private fun server() = client.getServer(cloud.address.removePrefix("http://"))

    @Test
    fun logsInWithPasswordOrSsoAndOut() {
        val server = server()
        assertEquals(cloud.address, server.address)
        assertEquals("${cloud.address}/api/v2", server.apiUrlBase)
        assertEquals("Stand-in Co", server.companyName)

        // An unknown email and a wrong password fail with different codes, and neither failure
        // leaves a session behind.
        expectError(CloudApiClient.ErrorCode.NOT_REGISTERED_EMAIL) { client.saveLogin(server, "eve@example.com", "x", "Pixel") }
        expectError(CloudApiClient.ErrorCode.PASSWORD_MISMATCH) { client.saveLogin(server, "alice@example.com", "wrong", "Pixel") }
        assertFalse(client.isLoggedIn())

        val events = mutableListOf<String>()
        // The listener is added after the failed attempts, so the only events it records are the
        // later login and logout, in that order.
        client.addListener(object : CloudApiClient.NoOpClientListener() {
            override fun onLoggedIn() { events.add("in") }
            override fun onLoggedOut() { events.add("out") }
        })
        client.saveLogin(server, "bob@example.com", "hunter2", "Pixel")
        val info = client.getLoginInfo()!!
        assertEquals("bob", info.username)
        // Each team in the login info carries its member count, and the list is compared in the
        // order the client returns it.
        assertEquals(listOf("Design" to 2, "Research" to 1), info.teams.map { it.name to it.memberCount })
        client.clearSession()
        assertFalse(client.isLoggedIn())
        assertEquals(listOf("in", "out"), events)
        // After clearSession, listing calls must fail with NOT_LOGGED_IN instead of returning an
        // empty page.
        expectError(CloudApiClient.ErrorCode.NOT_LOGGED_IN) { client.listPies(CloudSearchOrder.Name, "", 0, 30) }

        // SSO: the browser posts the login form with the encrypted app info; the server sends it
        // to the app's landing URL with a token, which the app then verifies.
        assertTrue(server.supportSso)
        // The app info is URL-encoded before it is put into the login URL. Only the p parameter is
        // read back from that URL, and it is encoded once more for the form body.
        val p = Uri.parse(server.getLoginUrl(URLEncoder.encode(client.createAppInfo(server)!!, "UTF-8"))).getQueryParameter("p")!!
        val page = URL("${cloud.address}/login").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the response can be read directly.
        page.instanceFollowRedirects = false
        page.doOutput = true
        page.outputStream.use { it.write("p=${URLEncoder.encode(p, "UTF-8")}&email=alice%40example.com&password=secret".toByteArray()) }
        val landing = Uri.parse(page.getHeaderField("Location"))
        assertEquals("vallavo+login", landing.scheme)
        assertEquals(cloud.address, landing.getQueryParameter("h"))
        // The server to verify against is resolved from the h parameter of the landing URL, and
        // verifyLogin is called inside runBlocking.
        runBlocking { client.verifyLogin(client.getServer(landing.getQueryParameter("h")!!), landing.getQueryParameter("token")!!) }
        assertEquals("alice", client.getLoginInfo()!!.username)
    }

    @Test
    fun browsesProjectsAndPiesBySearchOrderAndPage() {
        client.saveLogin(server(), "alice@example.com", "secret", "Pixel")
        // With a page size of 1, offset 0 sorted by last update returns Checkout flow with hasMore
        // set, and offset 1 sorted by creation date returns it again with no more pages. So t1
        // holds two projects, and Checkout flow sorts first by update and last by creation.
        val first = client.listTeamProjects("t1", CloudSearchOrder.LastUpdated, "", 0, 1)
        assertEquals(listOf("Checkout flow"), first.items.map { it.name })
        assertTrue(first.hasMore)
        val last = client.listTeamProjects("t1", CloudSearchOrder.DateCreated, "", 1, 1)
        assertEquals(listOf("Checkout flow"), last.items.map { it.name })
        assertFalse(last.hasMore)
        // The search text differs in case from the project name, so the match must ignore case.
        assertEquals(listOf("Checkout flow"), client.listTeamProjects("t1", CloudSearchOrder.Name, "checkout flow", 0, 30).items.map { it.name })

        assertEquals(listOf("Address", "Cart", "Payment"), client.listProjectPies("p1", CloudSearchOrder.Name, "", 0, 30).items.map { it.name })
        // The first pie by last update is Cart, and it is at revision 2.
        val cart = client.listProjectPies("p1", CloudSearchOrder.LastUpdated, "", 0, 1).items.single()
        assertEquals("Cart" to 2, cart.name to cart.lastRevisionNo)
        assertEquals("alice", cart.creator)
        // listPies takes no project id and returns only Sketch, none of the pies in p1.
        assertEquals(listOf("Sketch"), client.listPies(CloudSearchOrder.Name, "", 0, 30).items.map { it.name })

        // Pie thumbnails are scaled so the shorter side is 320 and kept on disk; team and user
        // images are drawn into 96x96.
        val cacheDir = folder.newFolder("thumbnails")
        val thumbnails = CloudThumbnailManager(client, cacheDir)
        val thumbnail = runBlocking { thumbnails.getPieThumbnail("pie_cart", 2) }
        // The height is the shorter side and comes out at 320, and a width of 427 keeps the
        // source's ratio of about 4:3.
        assertEquals(427 to 320, thumbnail.width to thumbnail.height)
        // The thumbnail is cached on disk under the pie id and the revision, joined by an
        // underscore.
        assertTrue(File(cacheDir, "pie_cart_2").isFile)
        assertEquals(96, thumbnails.getTeamThumbnail("t1").width)
        assertEquals(96, thumbnails.getUserThumbnail("u1", true).height)
    }
}
