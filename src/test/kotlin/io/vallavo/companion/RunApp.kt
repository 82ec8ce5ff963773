/*
 * Builds LaunchActivity, reads the intent it started, builds the activity named there with that
 * intent and makes it visible. It then prints the bottom navigation's tab titles, marking the
 * checked one, and every shown, non-blank text of the fragment in the content container, separated
 * by bars.
 */
package io.vallavo.companion

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.vallavo.companion.app.LaunchActivity
import io.vallavo.companion.app.TestVallaVoApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Not a test: `mvn -B -q test -Dtest=RunApp` starts the app under Robolectric (behind the licence
 * check, as TestVallaVoApp does) from LaunchActivity, follows it to the main screen it opens, and
 * prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestVallaVoApp::class, qualifiers = "w411dp-h891dp")
class RunApp {
    /**
     * Walks the view tree depth first in child order. A view that is not shown contributes
     * nothing, and neither do its descendants.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val intent = shadowOf(launch).nextStartedActivity
        // The class is loaded by name, so whichever activity the launcher chose is built, with the
        // extras of its own intent.
        @Suppress("UNCHECKED_CAST")
        val mainClass = Class.forName(intent.component!!.className) as Class<out Activity>
        // The cast to FragmentActivity gives access to supportFragmentManager; setup and visible
        // bring the activity to a resumed, attached state.
        val main = Robolectric.buildActivity(mainClass, intent).setup().visible().get() as FragmentActivity
        val menu = main.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.menu
        val content = main.supportFragmentManager.findFragmentById(R.id.content)!!
        println("Main screen: ${mainClass.simpleName}")
        println("Tabs: " + (0 until menu.size()).map { menu.getItem(it) }.joinToString { it.title.toString() + if (it.isChecked) " (selected)" else "" })
        println("Content: ${content.javaClass.simpleName}: " + texts(content.requireView()).joinToString(" | "))
    }
}
