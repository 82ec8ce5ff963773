/*
 * Shows the signed-in account from the shared cloud client and offers back and logout actions.
 * onCreate takes the client from AppContainer, then onCreateView binds the views, wires both
 * actions and fills the fields once through updateAccountInfo. The views are not refreshed after
 * that, and logout only calls clearSession; the fragment neither updates nor closes itself
 * afterwards.
 */
package io.vallavo.companion.screen.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import app.cloud.CloudApiClient

class AccountFragment : Fragment() {
    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView, so updateAccountInfo
     * can use it there.
     */
    private lateinit var client: CloudApiClient
    private lateinit var serverAddressLabel: TextView
    private lateinit var serverAddressText: TextView
    private lateinit var emailText: TextView
    private lateinit var usernameText: TextView
    private lateinit var logoutButton: View

    private fun logout() {
        client.clearSession()
    }

    private fun updateAccountInfo() {
        // With no login info the method returns before touching any view, leaving the text and
        // visibility the layout was inflated with.
        val loginInfo = client.getLoginInfo() ?: return

        // The address and its label are shown together only for a custom server; otherwise both
        // are GONE so no empty gap remains.
        if (loginInfo.server.isCustomServer) {
            serverAddressText.text = loginInfo.server.address
            serverAddressLabel.visibility = View.VISIBLE
            serverAddressText.visibility = View.VISIBLE
        } else {
            serverAddressLabel.visibility = View.GONE
            serverAddressText.visibility = View.GONE
        }

        emailText.text = loginInfo.email
        usernameText.text = loginInfo.username
    }

    private fun onNavigateBack(view: View) {
        // Closes the whole host activity; when the fragment is detached, activity is null and
        // nothing happens.
        activity?.finish()
    }

    private fun onLogoutClick(view: View) {
        logout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = AppContainer.instance
        container.config
        client = container.cloudApiClient
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.screen_login_account, container, false)

        // The !! makes a layout lacking any of these ids fail here with a NullPointerException
        // rather than at a later use.
        serverAddressLabel = view.findViewById(R.id.label_server_address)!!
        serverAddressText = view.findViewById(R.id.text_server_address)!!
        emailText = view.findViewById(R.id.text_email_readonly)!!
        usernameText = view.findViewById(R.id.text_username)!!
        logoutButton = view.findViewById(R.id.btn_logout)!!

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener { v -> onNavigateBack(v) }

        logoutButton.setOnClickListener { v -> onLogoutClick(v) }

        updateAccountInfo()

        return view
    }
}
