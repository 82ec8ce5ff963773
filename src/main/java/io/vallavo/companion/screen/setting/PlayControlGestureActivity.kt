/*
 * Shows the play-control gesture settings layout under a toolbar that serves as the action bar,
 * with an up arrow enabled. Pressing up finishes the activity, returning to the screen that
 * started it.
 */
package io.vallavo.companion.screen.setting

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.vallavo.companion.R

class PlayControlGestureActivity : AppCompatActivity() {

    public override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_play_control_gesture)

        val myToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(myToolbar)

        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
    }
}
