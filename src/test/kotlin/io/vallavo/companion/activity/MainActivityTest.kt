/*
 * Builds PortraitMainActivity and checks the bottom navigation's item ids in order, with Studio
 * selected and StudioFragment in the content container. It then selects Settings and expects
 * SettingFragment there.
 */
package io.vallavo.companion.activity

import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.vallavo.companion.R
import io.vallavo.companion.app.TestVallaVoApp
import io.vallavo.companion.fragment.StudioFragment
import io.vallavo.companion.screen.setting.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen shows its bottom navigation, starts on Studio, and switches tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class, qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @Test
    fun bottomNavigationHasFourTabsAndStartsOnStudio() {
        val activity = Robolectric.buildActivity(PortraitMainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        // A lambda, so each call looks up whatever fragment the container holds at that moment.
        val content = { activity.supportFragmentManager.findFragmentById(R.id.content) }

        assertEquals(
            listOf(R.id.action_cloud, R.id.action_studio, R.id.action_saved, R.id.action_settings),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId }
        )
        assertEquals(R.id.action_studio, nav.selectedItemId)
        assertTrue(content() is StudioFragment)

        nav.selectedItemId = R.id.action_settings
        // Idling the main looper lets the tab change's fragment transaction run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(content() is SettingFragment)
    }
}
