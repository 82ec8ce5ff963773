/*
 * Builds the settings screen by inflating a layout of setting items and routing every clickable
 * item to one click handler, which opens activities or URLs. Switch items are bound to AppSettings
 * values, and each toggle is logged to analytics before it is saved. The config field is set in
 * onCreate and read in onCreateView, so that order is required. On each resume the cloud section
 * is refreshed from the cloud client's login info. It switches between a signed-in look, with the
 * username and a thumbnail loaded on an IO coroutine, and a signed-out look showing both login
 * entries.
 */
package io.vallavo.companion.screen.setting

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.pie.AppSettings
import app.cloud.CloudServer
import app.ui.AnalyticsTracker
import app.ui.UriHelper
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.font_manager.FontManagerActivity
import io.vallavo.companion.screen.login.LoginActivity
import io.vallavo.companion.view.SettingCategoryView
import io.vallavo.companion.view.SettingItemView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingFragment : Fragment(), View.OnClickListener {
    /**
     * Taken from the shared AppContainer in onCreate; the switch items read their initial state
     * from it in onCreateView.
     */
    private lateinit var config: AppSettings
    /**
     * These views are assigned in onCreateView; onClick and updateLoginInfo use them, so neither
     * may run before the view exists.
     */
    private lateinit var cloudCategory: SettingCategoryView
    private lateinit var prefTeamLogin: SettingItemView
    private lateinit var prefEnterpriseLogin: SettingItemView
    /**
     * Counts taps on the version item for the life of this fragment instance; nothing resets or
     * saves it.
     */
    private var tapCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appContainer = AppContainer.instance
        config = appContainer.config
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        // The !! makes a layout without this view fail here rather than at first use of the
        // lateinit field.
        cloudCategory = view.findViewById(R.id.pref_cloud_category)!!
        cloudCategory.setOnClickListener(this)

        prefTeamLogin = view.findViewById(R.id.pref_team_login)!!
        prefTeamLogin.setOnClickListener(this)

        prefEnterpriseLogin = view.findViewById(R.id.pref_enterprise_login)!!
        prefEnterpriseLogin.setOnClickListener(this)

        // Optional items use ?.let, so a layout lacking one of them skips its wiring without
        // error.
        view.findViewById<SettingItemView>(R.id.pref_play_control_gesture)?.let {
            it.setOnClickListener(this)
        }

        view.findViewById<SettingItemView>(R.id.pref_font_manager)?.let {
            it.setOnClickListener(this)
        }

        view.findViewById<SettingItemView>(R.id.pref_vallavo_version)?.let {
            it.setOnClickListener(this)
            it.setPrefDescription("6.0.0-3")
        }

        view.findViewById<SettingItemView>(R.id.pref_support)?.let {
            it.setOnClickListener(this)
            // Shows a shortened form of the URL as the item's description; the full URL is opened
            // in onClick.
            setDescriptionFromUrl(it, getString(R.string.url_support))
        }

        view.findViewById<SettingItemView>(R.id.pref_privacy_policy)?.let {
            it.setOnClickListener(this)
            setDescriptionFromUrl(it, getString(R.string.url_privacy_policy))
        }

        view.findViewById<SettingItemView>(R.id.pref_patent)?.let {
            it.setOnClickListener(this)
            setDescriptionFromUrl(it, getString(R.string.url_patent))
        }

        view.findViewById<SettingItemView>(R.id.pref_touch_pointer)?.let {
            // The switch state is set before the listener is attached, so this initial value does
            // not reach the listener and is neither tracked nor written back.
            it.setSwitch(config.isTouchPointerEnabled)
            it.setOnCheckedChangeListener { _, isChecked ->
                trackEvent("TouchPoint", isChecked)
                // The four switches below follow the same pattern: an analytics event under their
                // own name, then the matching setter on config.
                config.setTouchPointer(isChecked)
            }
        }

        view.findViewById<SettingItemView>(R.id.pref_show_touch_hint)?.let {
            it.setSwitch(config.isShowTouchHintEnabled)
            it.setOnCheckedChangeListener { _, isChecked ->
                trackEvent("TouchHint", isChecked)
                config.setShowTouchHint(isChecked)
            }
        }

        view.findViewById<SettingItemView>(R.id.pref_noti_sound)?.let {
            it.setSwitch(config.isNotiSoundEnabled)
            it.setOnCheckedChangeListener { _, isChecked ->
                trackEvent("SoundNotification", isChecked)
                config.setNotiSound(isChecked)
            }
        }

        view.findViewById<SettingItemView>(R.id.pref_missing_font)?.let {
            it.setSwitch(config.isMissingFontPopupEnabled)
            it.setOnCheckedChangeListener { _, isChecked ->
                trackEvent("MissingFontDialog", isChecked)
                config.setMissingFontPopup(isChecked)
            }
        }

        view.findViewById<SettingItemView>(R.id.pref_notch_areas)?.let {
            it.setSwitch(config.isNotchAreasEnabled)
            it.setOnCheckedChangeListener { _, isChecked ->
                trackEvent("NotchArea", isChecked)
                config.setNotchAreas(isChecked)
            }
        }
        return view
    }

    private fun trackEvent(event: String, checked: Boolean) {
        // Each toggle event carries one parameter, "action", with the value "On" or "Off".
        AnalyticsTracker.logEvent(event, mapOf("action" to if (checked) "On" else "Off"))
    }

    private fun setDescriptionFromUrl(item: SettingItemView, urlStr: String) {
        val uri = Uri.parse(urlStr)

        val host = uri.host?.replace("www.", "")
        var path = uri.path
        // One trailing slash is dropped, so the path "/support/" becomes "/support".
        if (path?.endsWith("/") == true) {
            path = path.substring(0, path.length - 1)
        }
        // In the example above, the description becomes "example.com/support".
        item.setPrefDescription(host + path)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logScreenView("Settings", TAG)
        // Runs on every resume, so coming back from LoginActivity or the login browser shows the
        // current login state.
        updateLoginInfo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.pref_team_login -> {
                val appContainer = AppContainer.instance
                // Null login info means signed out, so the browser login flow is started. Its
                // error callback shows a toast and clears the spinner. When already signed in,
                // LoginActivity is opened directly.
                if (appContainer.cloudApiClient.getLoginInfo() == null) {
                    // The spinner stays until the error callback fires or updateLoginInfo hides it
                    // on the next resume.
                    cloudCategory.showProgress()
                    LoginActivity.openLoginBrowser(requireContext(), CloudServer.currentServer, {
                        Toast.makeText(requireContext(), getString(R.string.error_login_server_connection),
                            Toast.LENGTH_SHORT).show()
                        cloudCategory.hideProgress()
                    })
                } else {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                }
            }

            R.id.pref_enterprise_login -> {
                // The spinner is cleared by updateLoginInfo when this fragment resumes after
                // LoginActivity.
                cloudCategory.showProgress()
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }

            R.id.pref_font_manager -> {
                startActivity(Intent(requireContext(), FontManagerActivity::class.java))
            }

            R.id.pref_play_control_gesture -> {
                startActivity(Intent(requireContext(), PlayControlGestureActivity::class.java))
            }

            R.id.pref_support -> {
                AnalyticsTracker.logEvent("GoToSupport")
                UriHelper.openUrl(
                    getString(R.string.url_support),
                    requireContext())
            }

            // Repeated taps on the version item reveal the engine version.
            R.id.pref_vallavo_version -> {
                // The toast appears from the eleventh tap on, and again on every further tap.
                tapCount++
                if (tapCount > 10) {
                    Toast.makeText(requireContext(), "Engine version: 6.0.0-3",
                        Toast.LENGTH_SHORT).show()
                }
            }

            R.id.pref_privacy_policy -> {
                UriHelper.openUrl(
                    getString(R.string.url_privacy_policy),
                    requireContext())
            }

            R.id.pref_patent -> {
                UriHelper.openUrl(
                    getString(R.string.url_patent),
                    requireContext())
            }
        }
    }

    private fun updateLoginInfo() {
        // Clears any spinner started by the login clicks in onClick.
        cloudCategory.hideProgress()

        val appContainer = AppContainer.instance
        val userInfo = appContainer.cloudApiClient.getLoginInfo()
        if (userInfo != null) {
            cloudCategory.setCategoryName(R.string.pref_account_category)

            // The thumbnail is fetched off the main thread and applied on Main. On an exception
            // the error is logged and the icon is left unchanged.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val userProfileImage = AppContainer.instance.cloudThumbnailManager.getUserThumbnail(userInfo.userId, true)
                    withContext(Dispatchers.Main) {
                        prefTeamLogin.setIcon(userProfileImage)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to fetch user profile image", e)
                }
            }

            // The username is shown with an "@" prefix; for example, "user1" becomes "@user1".
            prefTeamLogin.setPrefName("@${userInfo.username}")
            // The enterprise entry is hidden while signed in; the signed-out branch shows it
            // again.
            prefEnterpriseLogin.visibility = View.GONE
        } else {
            cloudCategory.setCategoryName(R.string.pref_cloud_category)

            // Clears a thumbnail left over from an earlier signed-in state.
            prefTeamLogin.clearIcon()
            prefTeamLogin.setPrefName(R.string.pref_label_team_login)
            prefEnterpriseLogin.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Used as the log tag and passed along with the screen-view event.
         */
        private val TAG = SettingFragment::class.java.simpleName
    }
}
