/*
 * Hosts either the login form or the account screen, chosen by whether the cloud client reports a
 * session, and completes browser-based sign-in. openLoginBrowser builds app info, URL-encodes it
 * into the server's login URL and opens it from an IO coroutine, reporting back on Main. When the
 * browser returns, handleSsoLanding reads the server address and token from the intent and
 * verifies them on an IO coroutine. A listener attached only between onResume and onPause closes
 * the activity on logout, or toasts and closes it on login.
 */
package io.vallavo.companion.screen.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import app.cloud.CloudApiClient
import app.cloud.CloudServer
import app.ui.UriHelper
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    companion object {
        private val TAG = LoginActivity::class.java.simpleName

        /**
         * Runs in GlobalScope, so the work is not cancelled with the caller's lifecycle; both
         * callbacks run on the main thread, and onError fires both when createAppInfo returns null
         * and when anything throws.
         */
        fun openLoginBrowser(context: Context, server: CloudServer, onError: () -> Unit, onOpened: (() -> Unit)? = null) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val apiClient = AppContainer.instance.cloudApiClient
                    val json = apiClient.createAppInfo(server)
                    if (json != null) {
                        // Encoding lets the JSON sit in a query string; for example {"a":1}
                        // becomes %7B%22a%22%3A1%7D with UTF-8.
                        val jsonEncoded = URLEncoder.encode(json, StandardCharsets.UTF_8.name())
                        val url = server.getLoginUrl(jsonEncoded)
                        withContext(Dispatchers.Main) {
                            UriHelper.openUrl(url, context)
                            onOpened?.invoke()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onError()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "openLoginBrowser error=${e.message}")
                    withContext(Dispatchers.Main) {
                        onError()
                    }
                }
            }
        }
    }

    private lateinit var apiClient: CloudApiClient

    /**
     * A null message skips the toast, but the activity is finished either way.
     */
    private fun toastAndFinish(message: String?) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    private fun showLoginFragment() {
        // replace into area_all leaves only one of the two screens in the container at a time.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.area_all, LoginFormFragment())
                .commit()
    }

    private fun showAccountFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.area_all, AccountFragment())
                .commit()
    }

    /**
     * Each callback hops to the UI thread with runOnUiThread, so finish and Toast run there
     * whichever thread the client calls from.
     */
    private val loginListener = object : CloudApiClient.NoOpClientListener() {
        override fun onLoggedOut() {
            runOnUiThread {
                finishActivity(this@LoginActivity)
            }
        }

        private fun finishActivity(activity: LoginActivity) {
            activity.finish()
        }

        override fun onLoggedIn() {
            runOnUiThread {
                showLoggedInMessage(this@LoginActivity)
            }
        }

        private fun showLoggedInMessage(activity: LoginActivity) {
            activity.toastAndFinish(activity.getString(R.string.msg_logged_in))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val container = AppContainer.instance
        apiClient = container.cloudApiClient

        // After recreation the fragment manager restores the previous fragment, so adding one
        // again would discard it for a fresh instance.
        if (savedInstanceState == null) {
            if (apiClient.isLoggedIn()) {
                showAccountFragment()
            } else {
                showLoginFragment()
            }
        }
        handleSsoLanding(intent)
    }

    /**
     * Covers a landing URI delivered to an instance that is already running rather than as the
     * launching intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSsoLanding(intent)
    }

    /**
     * The browser login comes back through the server's landing URL,
     * vallavo+login://sso?h=<server address>&token=<token>. The login listener then shows the
     * logged-in message and closes this screen.
     */
    private fun handleSsoLanding(intent: Intent?) {
        // Without data, h or token the intent is ignored silently, with no toast and no finish.
        val uri = intent?.data ?: return
        val address = uri.getQueryParameter("h") ?: return
        val token = uri.getQueryParameter("token") ?: return
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A missing server is thrown so it shares the logging and error-toast path below.
                val server = apiClient.getServer(address) ?: throw IllegalStateException("No server at $address")
                apiClient.verifyLogin(server, token)
            } catch (e: Exception) {
                Log.e(TAG, "SSO login error=${e.message}")
                withContext(Dispatchers.Main) {
                    toastAndFinish(getString(R.string.error_login_unexpected))
                }
            }
        }
    }

    override fun onPause() {
        // Removing here pairs with the add in onResume, so the listener is registered once per
        // resume and is not called while the activity is paused.
        apiClient.removeListener(loginListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        apiClient.addListener(loginListener)
    }
}
