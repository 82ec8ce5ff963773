/*
 * Routes startup to one of two main activities by screen size, then closes itself.
 */
package io.vallavo.companion.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.activity.PortraitMainActivity

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts PortraitMainActivity when the smaller side of the screen is
        // under 500dp, and MainActivity otherwise.

        val minScreenWidth = Math.min(
            resources.configuration.screenWidthDp,
            resources.configuration.screenHeightDp
        )
        // For example, a 411×891 dp phone has 411 < 500 and gets PortraitMainActivity in either
        // orientation, while an 800×1280 dp tablet gets MainActivity.
        if (minScreenWidth < 500) {
            val portraitActivity = Intent(this, PortraitMainActivity::class.java)
            startActivity(portraitActivity)
        } else {
            val fullActivity = Intent(this, MainActivity::class.java)
            startActivity(fullActivity)
        }

        // Because this activity is finished, Back from the chosen screen does not return here.
        finish() // closing this
    }
}
