/*
 * Hosts the app's main screen. A bottom navigation bar swaps one fragment at a time into the
 * content container. The activity also reacts to play commands from the studio connection, to
 * keyboard height changes, and to returns from other screens. Shared collaborators come from
 * AppContainer in onCreate, and the connection listener registered there is removed in onDestroy.
 * The keyboard detector exists only between onStart and onStop. Behaviour that depends on the
 * current fragment (back handling, window focus, thumbnail bounds, the pie URL listener) is
 * reached by checking that fragment's type and calling into it.
 */
package io.vallavo.companion.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.widget.common.Predicate
import app.pie.AppSettings
import app.companion.connection.studio.ConnectionManager
import app.companion.connection.studio.StudioClient
import app.data.local.ThumbnailLoader
import app.companion.registry.ViewRegistry
import app.ui.pies.SavedFragment
import app.ui.AnalyticsTracker
import app.kit.companion.util.DeviceSecurity
import app.ui.KeyboardHelper
import app.input.touch.MessageRef
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.fragment.ConnectionStartFragment
import io.vallavo.companion.fragment.StudioFragment
import io.vallavo.companion.fragment.WindowFocusListener
import io.vallavo.companion.play.PlayActivity
import io.vallavo.companion.play.SoftKeyboardDetector
import io.vallavo.companion.screen.cloud.CloudScreenFragment
import io.vallavo.companion.screen.setting.SettingFragment
import io.vallavo.companion.view.SearchEditText
import io.vallavo.companion.view.TypeCloudPieUrlView
import io.vallavo.companion.view.ViewState
import io.vallavo.companion.view.ViewTransition

open class MainActivity : AppCompatActivity(), ConnectionStartFragment.PieUrlListener {
    /**
     * Assigned in onCreate only after the task-root check passes, so it stays uninitialized when
     * the activity finishes early.
     */
    private lateinit var connectionManager: ConnectionManager
    private lateinit var thumbnailManager: ThumbnailLoader
    private lateinit var config: AppSettings

    private lateinit var bottomNav: BottomNavigationView
    private lateinit var typeCloudPieUrlView: TypeCloudPieUrlView
    private lateinit var pieThumbnailTransition: ViewTransition

    private lateinit var soundPool: SoundPool
    /**
     * Holds the id returned by SoundPool.load in onCreate and stays 0 until then.
     */
    private var soundId: Int = 0
    /**
     * Non-null only between onStart and onStop, which create and release it.
     */
    private var playSession: SoftKeyboardDetector? = null

    /**
     * Delegates to handleNavItem, whose true or false result tells the bar whether to mark the
     * tapped item as selected.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        handleNavItem(this, item)
    }

    /**
     * Forwards each reported keyboard height to the URL entry view so it can reposition itself
     * within the window.
     */
    private val playListener = SoftKeyboardDetector.KeyboardHeightListener { height ->
        typeCloudPieUrlView.adjustForWindow(height, window)
    }

    private val connectionListener: StudioClient.StudioListener = object : StudioClient.StudioListener {
        override fun onEvent(msg: MessageRef) {}

        // runOnUiThread runs the block at once when already on the main thread and otherwise posts
        // it there. The sound and the activity start therefore happen on the UI thread, whichever
        // thread delivers the callback.
        override fun onPlay() {
            runOnUiThread {
                handlePlayCommand()
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            val clearView: View? = currentFocus
            // Clear the focus of the search field and hide the keyboard
            // when touching outside of it.
            if (clearView is SearchEditText) {
                // getGlobalVisibleRect fills this with screen coordinates, matching rawX and rawY.
                // For a field visible at (0,100)-(1080,250), a touch at (500,600) is outside it,
                // so focus is cleared and the keyboard hidden.
                val outRect = Rect()
                clearView.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    clearView.clearFocus()
                    KeyboardHelper.hideKeyboard(this, clearView)
                }
            }
        }

        // The event is always passed on, so the touch that dismissed the keyboard still reaches
        // the view under it.
        return super.dispatchTouchEvent(event)
    }

    override fun onBackPressed() {
        // Let the current fragment handle the back press first.
        val handler: Fragment? = supportFragmentManager.findFragmentById(R.id.content)

        // A fragment implementing Predicate returns true from test() when it consumed the back
        // press; otherwise the default behaviour runs.
        if (handler is Predicate && handler.test()) {
            return
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launcher MAIN intent may start this activity while another activity is already at the
        // root of its task. Finishing here leaves that task as it was instead of stacking a second
        // main screen on it.
        if (!isTaskRoot) {
            val intent = getIntent()
            val hasLauncher: Boolean = intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            val mainActive: Boolean = Intent.ACTION_MAIN == intent.action

            if (hasLauncher && mainActive) {
                Log.i(TAG, "Main Activity is not the root. Finishing it instead of launching.")
                finish()
                // Returning before setContentView leaves the lateinit fields unset, which is why
                // onDestroy checks isInitialized.
                return
            }
        }

        // Runs before the layout is set; the dialog appears only on devices that DeviceSecurity
        // reports as rooted.
        showRootedDeviceDialog()

        setContentView(R.layout.activity_main)

        connectionManager = AppContainer.getInstance().connectionManager
        thumbnailManager = AppContainer.getInstance().thumbnailManager
        config = AppContainer.getInstance().config
        typeCloudPieUrlView = findViewById(R.id.view_type_cloud_pie_url)!!
        bottomNav = findViewById(R.id.bottom_nav)!!

        val thumbView: ImageView = findViewById(R.id.image_thumbnail_transition)!!
        pieThumbnailTransition = ViewTransition(thumbView)

        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.content)

        if (savedInstanceState == null) {
            // Initialize default fragment, and mark its tab (the bar would mark its first item).
            switchFragment(fragment, StudioFragment::class.java)
            bottomNav.selectedItemId = R.id.action_studio
        } else {
            // Restore title
            val title = savedInstanceState.getString("title")
            if (title != null) {
                setTitle(title)
            }

            // Only the pie URL listener needs restoring, because the fragment manager recreates
            // the fragment itself.
            restoreFragment(fragment)
        }

        // Remove the tint for each item in the bottom navigation.
        bottomNav.itemIconTintList = null
        // Registered after the initial selectedItemId assignment, so that assignment does not run
        // handleNavItem and cause a second fragment switch.
        bottomNav.setOnNavigationItemSelectedListener(navigationListener)

        // Load the sound pool.
        soundPool = SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0)
        soundId = soundPool.load(this, R.raw.start_alarm_sound, 1)

        // Subscribe to connection events.
        connectionManager.messageHub.addListener(connectionListener)
    }

    override fun onDestroy() {
        // Guards the early-finish path in onCreate, where connectionManager was never assigned.
        if (::connectionManager.isInitialized) {
            connectionManager.messageHub.removeListener(connectionListener)
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // A non-null state becomes the starting position of the thumbnail animation. When it is
        // null, the visible screen is left unchanged.
        val resumedPosition: ViewState? = ViewRegistry.getInstance().takeView(MainActivity::class.java)
        if (resumedPosition != null) {
            val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.content)

            if (fragment is SavedFragment) {
                // Scroll to the top
                fragment.scrollToTop()

                // Apply thumbnail transition
                val thumbnail: Bitmap? = thumbnailManager.lastBitmap
                // Without a cached bitmap from ThumbnailLoader no animation runs, but the list is
                // still scrolled to the top.
                if (thumbnail != null) {
                    pieThumbnailTransition.applyStartState(resumedPosition, thumbnail)
                    val endBounds: ViewState = fragment.getThumbnailBounds()
                    // Animates from the returned position to the place where the fragment now
                    // shows the thumbnail.
                    pieThumbnailTransition.animateTransition(resumedPosition, endBounds)
                }
            } else {
                // Force switching to the saved screen.
                bottomNav.selectedItemId = R.id.action_saved
                switchFragment(fragment, SavedFragment::class.java)
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Read back in onCreate when the activity is recreated, so the title survives a
        // configuration change such as rotation.
        savedInstanceState.putString("title", title.toString())
    }

    override fun onStart() {
        super.onStart()

        // Start the keyboard detector.
        playSession = SoftKeyboardDetector(this, playListener)
    }

    override fun onStop() {
        // Hides the URL entry view so it is not still open when the activity comes back.
        typeCloudPieUrlView.setVisibility(View.GONE)

        playSession?.release()
        playSession = null

        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.content)

        // Only fragments implementing WindowFocusListener receive focus changes.
        if (fragment is WindowFocusListener) {
            fragment.onWindowFocusChanged(hasFocus)
        }
    }

    /**
     * Called through the PieUrlListener that switchFragment and restoreFragment attach to
     * StudioFragment. It shows the URL entry view and requests the keyboard.
     */
    override fun onPieUrlClick() {
        typeCloudPieUrlView.showKeyboard()
        typeCloudPieUrlView.setVisibility(View.VISIBLE)
    }

    private fun showRootedDeviceDialog() {
        if (DeviceSecurity.isRooted()) {
            val dialog: AlertDialog.Builder = AlertDialog.Builder(this, R.style.VallaVo_Dialog)
            dialog.setTitle(R.string.label_rooted_device_dialog)
            dialog.setMessage(R.string.msg_rooted_device_dialog)

            val onClickListener: DialogInterface.OnClickListener =
                DialogInterface.OnClickListener { dialog, which ->
                    onRootDialogOk(this, dialog, which)
                }
            dialog.setPositiveButton(R.string.action_ok, onClickListener)
            // Not cancelable, so the dialog can be left only through OK, which finishes the
            // activity.
            dialog.setCancelable(false)

            val alert: AlertDialog = dialog.create()
            alert.show()
        }
    }

    private fun handlePlayCommand() {
        AnalyticsTracker.logEvent("PlayPrototype")
        Log.i(TAG, "Handling play command")

        if (config.isNotiSoundEnabled) {
            // Plays at volume 1 on both channels, with priority 0, no looping (0) and normal
            // playback rate (1).
            soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
        }

        startActivity(Intent(this@MainActivity, PlayActivity::class.java))
    }

    private fun restoreFragment(fragment: Fragment?) {
        if (fragment is StudioFragment) {
            // Restore start listener of StudioFragment after the activity is recreated.
            fragment.pieUrlListener = this
        }
    }

    private fun switchFragment(fragment: Fragment?, fragmentClass: Class<out Fragment>) {
        // Selecting the tab of the screen already shown keeps the existing fragment and its state
        // instead of replacing it.
        if (fragment != null && fragment.javaClass == fragmentClass) {
            return
        }

        val newFragment: Fragment

        try {
            // Needs an accessible no-argument constructor; a failure is rethrown unchecked.
            newFragment = fragmentClass.newInstance()
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        } catch (e: InstantiationException) {
            throw RuntimeException(e)
        }

        if (newFragment is StudioFragment) {
            // Set start listener of StudioFragment when the fragment is initialized.
            newFragment.pieUrlListener = this
        }

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment is in the content container. commit schedules the
        // change asynchronously, so findFragmentById can still return the old fragment until it
        // runs.
        transaction.replace(R.id.content, newFragment, "saved")
        transaction.commit()
    }

    companion object {
        private val TAG: String = MainActivity::class.java.getSimpleName()

        private fun handleNavItem(activity: MainActivity, item: MenuItem): Boolean {
            val fragment: Fragment? = activity.getSupportFragmentManager().findFragmentById(R.id.content)
            // Returning true makes the bar show the item as selected; an unknown id returns false
            // and the selection stays as it was.
            when (item.getItemId()) {
                R.id.action_cloud -> {
                    activity.switchFragment(fragment, CloudScreenFragment::class.java)
                    return true
                }
                R.id.action_studio -> {
                    activity.switchFragment(fragment, StudioFragment::class.java)
                    return true
                }
                R.id.action_saved -> {
                    activity.switchFragment(fragment, SavedFragment::class.java)
                    return true
                }
                R.id.action_settings -> {
                    activity.switchFragment(fragment, SettingFragment::class.java)
                    return true
                }
            }
            return false
        }

        private fun onRootDialogOk(activity: MainActivity, dialog: DialogInterface, which: Int) {
            run {
                // Closes the dialog and finishes the activity, so confirming leaves the main
                // screen.
                dialog.dismiss()
                activity.finish()
            }
        }
    }
}
