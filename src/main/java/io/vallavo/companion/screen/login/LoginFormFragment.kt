/*
 * Runs a two-step sign-in form: the first submit verifies the typed server address, and the second
 * either opens browser sign-in for servers with SSO support or sends email and password. The
 * nullable pendingLogin field chooses between the two steps, and the button switches between
 * connect mode and login mode to match. Verification and credential saving run in GlobalScope
 * coroutines, and their results come back to the main thread before any view is touched. Any
 * change to the server field clears the verified server and returns the form to connect mode, and
 * the address is kept in AppSettings so that a fresh form starts with it.
 */
package io.vallavo.companion.screen.login

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import app.pie.AppSettings
import app.cloud.CloudApiClient
import app.cloud.CloudServer
import app.ui.KeyboardHelper
import app.widget.common.EditTextUtils

import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.InteractiveButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LoginFormFragment : Fragment() {
    private lateinit var config: AppSettings
    private lateinit var client: CloudApiClient

    private lateinit var serverAddressField: EditText
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var grpEnterpriseAccount: Group
    private lateinit var loginButton: InteractiveButton
    private lateinit var errorMessageText: TextView

    /**
     * Null means no server has been verified yet (connect step); non-null holds the server
     * returned by verification (credential step). It is assigned on an IO thread in tryLogin and
     * read on the main thread.
     */
    private var pendingLogin: CloudServer? = null

    /**
     * Runs on the main thread after verification; a null value, as left by a failed verification,
     * does nothing because the error path has already restored the connect form.
     */
    private fun checkPendingLogin() {
        pendingLogin?.let {
            if (it.supportSso) {
                launchEnterpriseLogin(it)
            } else {
                showEnterpriseAccount()
            }
        }
    }

    private fun hideKeyboard() {
        // Without a focused view there is nothing to hide, so the method returns early.
        val view = activity?.currentFocus ?: return
        context?.let {
            KeyboardHelper.hideKeyboard(it, view)
        }
    }

    private fun reportLoginError(errorCode: CloudApiClient.ErrorCode) {
        // Called from a background coroutine, so it switches to the UI thread; if the fragment has
        // no activity, the error is dropped.
        activity?.runOnUiThread {
            showLoginErrorMessage(errorCode)
            resetLoginForm()
        }
    }

    private fun hideEnterpriseAccount() {
        grpEnterpriseAccount.visibility = View.GONE
        showConnectForm()
    }

    private fun isServerAddressFilled(): Boolean {
        // Any character counts, so an address made only of spaces enables Connect.
        return serverAddressField.text.toString().length > 0
    }

    private fun areCredentialsFilled(): Boolean {
        val email = emailField.text.toString()
        val password = passwordField.text.toString()
        return (email.isNotEmpty() && password.isNotEmpty())
    }

    private fun lockServerFieldAndButton() {
        serverAddressField.isEnabled = false
        loginButton.showProgress()
    }

    private fun lockAllInputs() {
        serverAddressField.isEnabled = false
        emailField.isEnabled = false
        passwordField.isEnabled = false
        loginButton.showProgress()
    }

    /**
     * Wired to all three fields in onCreateView. A change to the server address invalidates the
     * verified server, so the address is stored, pendingLogin is cleared and the credential group
     * is hidden; the email and password fields only re-check whether Login may be enabled.
     */
    private fun onFieldFocused(text: EditText) {
        if (text == serverAddressField) {
            config.lastEnterpriseAddress = serverAddressField.text.toString()
            clearPendingLogin()
            hideEnterpriseAccount()
        } else {
            updateLoginButtonState()
        }
    }

    private fun launchEnterpriseLogin(pendingLogin: CloudServer) {
        // On failure, a toast is shown and the form goes back to connect mode; once the browser
        // opens, the hosting activity finishes.
        LoginActivity.openLoginBrowser(
            requireContext(),
            pendingLogin,
            onError = {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.error_login_server_connection), Toast.LENGTH_SHORT
                ).show()
                showConnectForm()
            },
            onOpened = {
                activity?.finish()
            }
        )
        // Cleared right after the call, so the next submit starts again with server verification.
        clearPendingLogin()
    }

    private fun requestEmailPasswordLogin(pendingLogin: CloudServer) {
        // If either field is empty, nothing happens and the form stays unlocked.
        if (areCredentialsFilled()) {
            val email = emailField.text.toString()
            val password = passwordField.text.toString()
            showLoginErrorMessage(null)
            lockAllInputs()
            // With no dispatcher given, the save runs on Dispatchers.Default; only failures come
            // back to the form, through reportLoginError.
            GlobalScope.launch {
                try {
                    client.saveLogin(
                        pendingLogin,
                        email,
                        password,
                        getDeviceName()
                    )
                } catch (e: CloudApiClient.CloudApiException) {
                    Log.i(logTag, "Email Password Login failure. code=${e.errorCode}")
                    // Known API failures keep their code, while any other Throwable is mapped to
                    // UNEXPECTED, so every failure unlocks the form again.
                    reportLoginError(e.errorCode)
                } catch (e: Throwable) {
                    Log.w(logTag, "Email Password Login failure", e)
                    reportLoginError(CloudApiClient.ErrorCode.UNEXPECTED)
                }
            }
        }
    }

    private fun clearPendingLogin() {
        pendingLogin = null
    }

    /**
     * Used for server verification failures, which only tell a connection failure apart from
     * everything else.
     */
    private fun showFatalErrorMessage(errorCode: CloudApiClient.ErrorCode?) {
        val errorMessage = when (errorCode) {
            null -> " " // blank
            CloudApiClient.ErrorCode.UNABLE_TO_CONNECT -> getString(R.string.error_login_server_connection)
            else -> getString(R.string.error_login_unexpected)
        }
        errorMessageText.text = errorMessage
    }

    /**
     * Maps credential failures to messages, for example PASSWORD_MISMATCH to the mismatch text;
     * any code not listed, such as UNEXPECTED, gets the generic text.
     */
    private fun showLoginErrorMessage(errorCode: CloudApiClient.ErrorCode?) {
        val errorMessage = when (errorCode) {
            null -> " " // blank
            CloudApiClient.ErrorCode.UNABLE_TO_CONNECT -> getString(R.string.error_login_server_connection)
            CloudApiClient.ErrorCode.NOT_REGISTERED_EMAIL -> getString(R.string.error_login_not_registered_email)
            CloudApiClient.ErrorCode.PASSWORD_MISMATCH -> getString(R.string.error_login_password_mismatch)
            else -> getString(R.string.error_login_unexpected)
        }
        errorMessageText.text = errorMessage
    }

    private fun showEnterpriseAccount() {
        grpEnterpriseAccount.visibility = View.VISIBLE
        resetLoginForm()
    }

    /**
     * Because requestEmailPasswordLogin returns Unit, the elvis branch runs only when pendingLogin
     * is null, never after a credential attempt.
     */
    private fun tryLogin() {
        pendingLogin?.run {
            // email password login
            requestEmailPasswordLogin(this)
        } ?: run {
            // server verification
            if (isServerAddressFilled()) {
                val address = serverAddressField.text.toString()
                showLoginErrorMessage(null)
                lockServerFieldAndButton()
                GlobalScope.launch(Dispatchers.IO) {
                    // Verification must finish within 5000 ms; past that, the connection error
                    // is shown and the form returns to connect mode.
                    withTimeoutOrNull(5000L) {
                        try {
                            // A successful call moves the form to the credential step; this
                            // assignment happens off the main thread.
                            pendingLogin = client.getServer(address)
                        } catch (e: CloudApiClient.CloudApiException) {
                            Log.e(logTag, "verify server error=${e.errorCode.name}")
                            withContext(Dispatchers.Main) {
                                showFatalErrorMessage(e.errorCode)
                                showConnectForm()
                            }
                        }
                    } ?: withContext(Dispatchers.Main) {
                        // Reached only on timeout: both the try block and the catch block end in
                        // Unit, so the result is null only when withTimeoutOrNull gives up.
                        showFatalErrorMessage(CloudApiClient.ErrorCode.UNABLE_TO_CONNECT)
                        showConnectForm()
                    }
                    // Runs after success, failure and timeout alike; pendingLogin was null when
                    // this branch was entered, so after an exception checkPendingLogin finds
                    // nothing to do.
                    withContext(Dispatchers.Main) {
                        checkPendingLogin()
                    }
                }
            }
        }
    }

    /**
     * Connect mode re-enables only the server field and ties the button to the address; the email
     * and password fields and the group's visibility are left as they are.
     */
    private fun showConnectForm() {
        serverAddressField.isEnabled = true
        loginButton.hideProgress()
        loginButton.setButtonText(R.string.action_connect)
        updateConnectButtonState()
    }

    /**
     * Login mode unlocks all three fields and enables the button only when both email and password
     * are filled.
     */
    private fun resetLoginForm() {
        serverAddressField.isEnabled = true
        emailField.isEnabled = true
        passwordField.isEnabled = true
        loginButton.hideProgress()
        loginButton.setButtonText(R.string.action_login)
        updateLoginButtonState()
    }

    private fun updateConnectButtonState() {
        loginButton.setButtonEnabled(isServerAddressFilled())
    }

    private fun updateLoginButtonState() {
        loginButton.setButtonEnabled(areCredentialsFilled())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both dependencies come from the AppContainer singleton here, before onCreateView or any
        // listener can use them.
        config = AppContainer.getInstance().config
        client = AppContainer.getInstance().cloudApiClient
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.screen_login_enterprise, container, false)

        serverAddressField = view.findViewById(R.id.et_input_address)!!
        emailField = view.findViewById(R.id.et_input_email)!!
        passwordField = view.findViewById(R.id.et_input_password)!!
        grpEnterpriseAccount = view.findViewById(R.id.grp_enterprise_account)!!
        loginButton = view.findViewById(R.id.btn_connect_enterprise)!!
        errorMessageText = view.findViewById(R.id.tv_login_error_message)!!
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        val areaForm = view.findViewById<View>(R.id.area_form)!!

        EditTextUtils.setOnTextChangedListener(serverAddressField) { onFieldFocused(it) }
        EditTextUtils.setOnTextChangedListener(emailField) { onFieldFocused(it) }
        EditTextUtils.setOnTextChangedListener(passwordField) { onFieldFocused(it) }
        // The keyboard's editor action on the password field submits the same way the button does,
        // and returning true marks the action as handled.
        EditTextUtils.setEditorActionHandler(passwordField) {
            tryLogin()
            true
        }
        loginButton.setButtonClickListener { tryLogin() }
        toolbar.setNavigationOnClickListener {
            activity?.finish()
        }
        // Tapping the form background dismisses the soft keyboard.
        areaForm.setOnClickListener {
            hideKeyboard()
        }

        // The stored address is filled in only on first creation, so a recreated view is not
        // overwritten here.
        if (savedInstanceState == null) {
            serverAddressField.setText(config.lastEnterpriseAddress)
        }

        // The form always opens in connect mode, with the button enabled only if an address is
        // already present.
        updateConnectButtonState()

        return view
    }

    companion object {
        private val logTag = LoginFormFragment::class.java.simpleName

        // Bluetooth adapter name, falling back to the device model
        private fun getDeviceName(): String {
            // getDefaultAdapter returns null on devices without Bluetooth, and the safe call below
            // handles that case.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // Without BLUETOOTH_CONNECT (Android 12 and later) the name cannot be read either.
            val name = try {
                bluetoothAdapter?.name
            } catch (e: SecurityException) {
                null
            }
            // The device model is used when there is no adapter, the name is null, or reading it
            // threw SecurityException.
            return name
                ?: Build.MODEL
        }
    }
}
