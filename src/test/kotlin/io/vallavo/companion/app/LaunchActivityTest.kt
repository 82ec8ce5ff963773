/*
 * Checks which main screen LaunchActivity starts. Each test fixes a screen size through
 * Robolectric qualifiers, creates LaunchActivity, and reads the class of the activity it started.
 */
package io.vallavo.companion.app

import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.activity.PortraitMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launcher picks the main screen by the screen's smaller side (under 500dp = phone). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class LaunchActivityTest {
    /**
     * Calling create() alone is enough: by then the launcher must already be finishing and have
     * started its target. The result is null if that intent names no component.
     */
    private fun launchedClassName(): String? {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phoneOpensPortraitMainActivity() {
        // The smaller side is min(411, 891) = 411, which is under 500, so the portrait screen
        // opens.
        assertEquals(PortraitMainActivity::class.java.name, launchedClassName())
    }

    @Test
    @Config(qualifiers = "w800dp-h500dp-land")
    fun smallerSideOf500dpOpensMainActivity() {
        // The boundary case: min(800, 500) = 500 is not under 500, so the full MainActivity opens.
        assertEquals(MainActivity::class.java.name, launchedClassName())
    }
}
