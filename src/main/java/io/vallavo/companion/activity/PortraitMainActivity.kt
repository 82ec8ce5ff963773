package io.vallavo.companion.activity

/**
 * Activity class for the portrait mode.
 */
class PortraitMainActivity : MainActivity()
