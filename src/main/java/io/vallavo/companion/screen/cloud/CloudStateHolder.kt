/*
 * A process-wide holder for the current cloud navigation state, which notifies registered
 * observers when that state changes. init picks personal space or intro from the login status,
 * then listens to the API client so that logging in or out replaces the state. Observers live in a
 * set, so adding the same observer twice registers it once. onChanged carries no data, so
 * observers read the new state through getState.
 */
package io.vallavo.companion.screen.cloud

import app.cloud.CloudApiClient

object CloudStateHolder {
    interface StateObserver {
        fun onChanged()
    }

    /**
     * Starts at intro, so getState returns a valid value even before init.
     */
    private var state: CloudState = CloudState.intro()
    private var initialized = false
    /**
     * Assigned only in init, before resolveState uses it.
     */
    private lateinit var apiClient: CloudApiClient
    private val observers = mutableSetOf<StateObserver>()

    fun getState(): CloudState {
        return state
    }

    fun addObserver(observer: StateObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: StateObserver) {
        observers.remove(observer)
    }

    // Only the first call takes effect
    fun init(apiClient: CloudApiClient) {
        if (initialized) {
            return
        } else {
            initialized = true
        }

        this.apiClient = apiClient
        // The initial state is set before the listener is added, so this first transition comes
        // from the login check, not from a callback.
        setState(resolveState())
        apiClient.addListener(apiListener)
    }

    private fun resolveState(): CloudState {
        return if (apiClient.isLoggedIn()) {
            CloudState.personalSpace()
        } else {
            CloudState.intro()
        }
    }

    /**
     * Created when the object is first loaded, so it already exists when init registers it.
     */
    private val apiListener = object : CloudApiClient.NoOpClientListener() {
        override fun onLoggedOut() {
            setState(CloudState.intro())
        }

        override fun onLoggedIn() {
            setState(CloudState.personalSpace())
        }
    }

    // Observers are notified only when the state actually changes
    fun setState(state: CloudState) {
        // CloudState has no equals override, so this compares references. A new teamState for the
        // same team therefore counts as a change, while repeating a shared state such as intro()
        // does not.
        if (state != this.state) {
            this.state = state
            observers.forEach { it.onChanged() }
        }
    }
}
