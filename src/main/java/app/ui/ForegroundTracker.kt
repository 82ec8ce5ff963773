/*
 * Turns activity start and stop callbacks into app-wide edges with one counter; the other
 * lifecycle callbacks do nothing.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities: the listener hears onActive when the first one starts and
 * onInactive when the last one stops.
 */
class ForegroundTracker : Application.ActivityLifecycleCallbacks {
    interface Listener {
        fun onActive()
        fun onInactive()
    }

    private var listener: Listener? = null
    private var startedCount = 0

    /**
     * A listener set while activities are started hears nothing until the next edge.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: A starts (1, onActive), B starts (2), A stops (1), B stops (0, onInactive);
        // switching activities gives no edge.
        startedCount++
        if (startedCount == 1) listener?.onActive()
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop with no matching start is ignored, so the count never drops below zero.
        if (startedCount == 0) return
        startedCount--
        if (startedCount == 0) listener?.onInactive()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
