/*
 * Exercises the settings screens under Robolectric by checking that each UI action changes the app
 * config or the engine's font list. The toggle test reaches the Settings tab through
 * MainActivity's bottom navigation. The gesture test opens PlayControlGestureActivity directly.
 * The font test feeds a picked file to FontManagerActivity through a faked content resolver cursor
 * and a hand-delivered activity result, installs it, and then deletes it. Looper steps through
 * idle() let clicks and fragment work finish before each check.
 */
package io.vallavo.companion.screen.setting

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.vallavo.companion.R
import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.TestVallaVoApp
import io.vallavo.companion.font_manager.FontManagerActivity
import io.vallavo.engine.VallaVoEngine
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor

/** The Settings tab's toggles, the play-control gesture screen and the font manager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class)
class SettingsTabTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * A getter, so the container is looked up on every read rather than once at construction.
     */
    private val config get() = AppContainer.instance.config

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun eachSettingsToggleWritesItsPreference() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.action_settings
        idle()
        // Maps each switch's view id to the config getter it should flip. Bound references read
        // the live value on each call.
        val toggles = mapOf(R.id.pref_touch_pointer to config::isTouchPointerEnabled, R.id.pref_show_touch_hint to config::isShowTouchHintEnabled,
            R.id.pref_noti_sound to config::isNotiSoundEnabled, R.id.pref_missing_font to config::isMissingFontPopupEnabled,
            R.id.pref_notch_areas to config::isNotchAreasEnabled)
        for ((id, preference) in toggles) {
            val switch = main.requireViewById<View>(id).requireViewById<SwitchCompat>(R.id.pref_item_switch)
            val before = preference()
            // The switch starts by matching the stored value, and one click must invert it.
            assertEquals(before, switch.isChecked)
            switch.performClick()
            assertEquals(!before, preference())
        }
    }

    @Test
    fun playControlGestureScreenKeepsOneGestureOn() {
        val screen = Robolectric.buildActivity(PlayControlGestureActivity::class.java).setup().get()
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.fragment_play_control_gesture) as PlayControlGestureSettingsFragment
        // Preference keys are pref_pcg_ followed by the gesture's name.
        fun gesture(key: String) = fragment.findPreference<SwitchPreferenceCompat>("pref_pcg_$key")!!
        // Only the two-finger double tap is on at first, so it cannot be switched off.
        assertFalse(gesture("two_finger_double_tap").isEnabled)
        // The order matters: turning three-finger tap on first leaves two gestures on, which
        // unlocks the double tap so it can be switched off.
        gesture("three_finger_tap").performClick()
        gesture("two_finger_double_tap").performClick()
        assertTrue(config.isThreeFingerTapEnabled)
        assertFalse(config.isTwoFingerDoubleTapEnabled)
        // Three-finger tap is now the only gesture on, so it is locked. Bottom swipe, which is
        // off, stays switchable.
        assertFalse(gesture("three_finger_tap").isEnabled)
        assertTrue(gesture("bottom_swipe").isEnabled)
    }

    @Test
    fun fontManagerListsAnInstalledFontAndDeletesIt() {
        // Copies a real font from the app's resources, so the installer gets valid font bytes.
        val font = File(folder.root, "picked.ttf").apply { writeBytes(File("src/main/res/font/inter_regular.ttf").readBytes()) }
        val picked = Uri.fromFile(font)
        // The cursor for the picked URI answers only DISPLAY_NAME, at column 0, with the file's
        // name. Every other column gives -1.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String) = if (columnName == OpenableColumns.DISPLAY_NAME) 0 else -1
            override fun getString(columnIndex: Int) = font.name
            override fun close() {}
        })
        val screen = Robolectric.buildActivity(FontManagerActivity::class.java).setup().get()
        val list = screen.requireViewById<RecyclerView>(R.id.list_fonts)
        fun rows() = list.children.map { it.requireViewById<TextView>(R.id.tv_font_name).text.toString() }.toList()

        // Fires the toolbar's add-font action as if tapped, which starts a picker for a result.
        screen.requireViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_font, 0)
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        // Hands back the picked URI as the picker's result.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        // The install prompt is the only dialog fragment on screen.
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        dialog.dialog!!.requireViewById<View>(R.id.btn_install).performClick()
        idle()
        // The row shows the family read by the engine, not the file name. single() fails unless
        // exactly one font is installed.
        val family = VallaVoEngine.fontManager.fonts.single().family
        assertTrue(rows().toString(), rows().contains(family))

        // A long press on the first row selects it. The delete action is then found through the
        // window's decor view, outside the list.
        list.getChildAt(0).performLongClick()
        idle()
        screen.window.decorView.findViewById<View>(R.id.action_delete)!!.performClick()
        val deadline = System.currentTimeMillis() + 10000
        // Steps the looper for up to 10 seconds until the engine's font list is empty. One more
        // idle lets the screen catch up.
        while (VallaVoEngine.fontManager.fonts.isNotEmpty() && System.currentTimeMillis() < deadline) idle()
        idle()
        assertEquals(emptyList<String>(), VallaVoEngine.fontManager.fonts.map { it.family })
        // The empty-state guide shows once no font is left.
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.area_empty_guide).visibility)
    }
}
