/*
 * Checks that a login saved by one CloudApiClient2 is read back by another client over the same
 * preferences, and that clearSession removes it for every client built afterwards. The client
 * depends on KeyStoreManager. A test AndroidKeyStore provider is therefore installed before each
 * test, and it is removed after the test together with the key entry that KeyStoreManager holds.
 */
package app.cloud

import android.app.Application
import android.content.Context
import app.pie.AppSettings
import app.security.keystore.KeyStoreManager
import app.security.keystore.TestAndroidKeyStore
import java.io.File
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import standin.cloud.CloudServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// The device runs RSA with AndroidKeyStore keys in the key store itself (cipher block size 0, output
// size = modulus size, which KeyStoreManager's chunking relies on); the JDK's own RSA cipher does
// the same, Conscrypt's does not.
@ConscryptMode(ConscryptMode.Mode.OFF)
class CloudSessionRestoreTest {
    private val cloud = CloudServerStandIn(File("stubs/hosts/cloud-data")).start()
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("cloud", Context.MODE_PRIVATE)

    @Before
    fun installKeyStore() {
        Security.addProvider(TestAndroidKeyStore())
        // The provider is registered first, so that init finds AndroidKeyStore.
        KeyStoreManager.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun removeKeyStore() {
        cloud.close()
        // The provider is removed by its registered name, because addProvider does nothing when a
        // provider with that name is already installed.
        Security.removeProvider("AndroidKeyStore")
        // KeyStoreManager is an object that outlives the test: drop its key entry too.
        KeyStoreManager::class.java.getDeclaredField("privateKeyEntry").apply { isAccessible = true }.set(KeyStoreManager, null)
    }

    /**
     * Every client built here shares one preferences file, and that is how a later client sees an
     * earlier login.
     */
    private fun newClient() = CloudApiClient2(AppSettings(preferences))

    @Test
    fun newClientRestoresStoredLoginUntilLogout() {
        val first = newClient()
        first.saveLogin(first.getServer(cloud.address.removePrefix("http://")), "alice@example.com", "secret", "Pixel")

        val restored = newClient()
        assertEquals("alice", restored.getLoginInfo()!!.username)
        restored.clearSession()

        assertFalse(newClient().isLoggedIn())
        // Logging out must delete the stored login entry itself, not only mark the client as
        // logged out.
        assertFalse(preferences.contains("encrypted_loginInfo"))
    }
}
