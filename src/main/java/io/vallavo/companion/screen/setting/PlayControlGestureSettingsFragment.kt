package io.vallavo.companion.screen.setting

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.vallavo.companion.R

class PlayControlGestureSettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private val gestureKeys = listOf(
        "pref_pcg_bottom_swipe",
        "pref_pcg_two_finger_double_tap",
        "pref_pcg_three_finger_tap"
    )

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_play_control_gesture)
        // Runs once at creation so the items match the stored values before any change arrives.
        updateGestureItems()
    }

    // The only enabled gesture is locked so that at least one stays on.
    private fun updateGestureItems() {
        val preferences = preferenceManager.sharedPreferences
        var enabledCount = 0
        var lastEnabledKey: String? = null

        for (key in gestureKeys) {
            if (preferences.getBoolean(key, false)) {
                enabledCount++
                lastEnabledKey = key
            }
        }
        // Every item gets setEnabled(true) before the count is checked, so a result from an earlier pass
        // is always overwritten.
        gestureKeys.forEach { key ->
            findPreference<Preference>(key)?.isEnabled = true
        }
        // Example: with only three-finger tap on, the count is 1 and only that item gets
        // setEnabled(false). With zero or two or more enabled, no item gets it.
        if (enabledCount == 1 && lastEnabledKey != null) {
            findPreference<Preference>(lastEnabledKey)?.isEnabled = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so change callbacks arrive only while the fragment is resumed.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Any key triggers a full recount, because the lock depends on all three values together.
        updateGestureItems()
    }
}
