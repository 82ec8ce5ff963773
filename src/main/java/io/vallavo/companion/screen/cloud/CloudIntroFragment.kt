/*
 * Shows the cloud sign-in entry screen with two routes: the cloud button opens a browser login
 * through LoginActivity.openLoginBrowser for CloudServer.currentServer, and the enterprise button
 * starts LoginActivity directly. The cloud button shows progress while the browser is launched.
 * The lambda passed to openLoginBrowser shows a server-connection error toast and clears that
 * progress.
 */
package io.vallavo.companion.screen.cloud

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.cloud.CloudServer
import io.vallavo.companion.R
import io.vallavo.companion.screen.login.LoginActivity
import io.vallavo.companion.view.InteractiveButton

class CloudIntroFragment : Fragment() {

    private lateinit var cloudLoginButton: InteractiveButton

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.screen_cloud_intro, container, false)
        cloudLoginButton = view.findViewById(R.id.btn_login_cloud)!!
        cloudLoginButton.setButtonClickListener {
            startLogin()
        }
        view.findViewById<View>(R.id.btn_login_enterprise)!!.setOnClickListener { openLoginScreen() }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Clears the spinner set in startLogin each time this screen comes back to the foreground,
        // so the button is idle after returning from the browser.
        cloudLoginButton.hideProgress()
    }

    private fun startLogin() {
        cloudLoginButton.showProgress()
        LoginActivity.openLoginBrowser(requireContext(), CloudServer.currentServer, {
            Toast.makeText(requireContext(), getString(R.string.error_login_server_connection), Toast.LENGTH_SHORT).show()
            cloudLoginButton.hideProgress()
        })
    }

    private fun openLoginScreen() {
        startActivity(Intent(context, LoginActivity::class.java))
    }
}
