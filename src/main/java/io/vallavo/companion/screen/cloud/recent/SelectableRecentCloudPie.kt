/*
 * Pairs a recent pie with its select-mode and selection flags for display.
 */
package io.vallavo.companion.screen.cloud.recent

import app.cloud.pie.RecentPie

data class SelectableRecentCloudPie(
    val recentCloudPie: RecentPie,
    var selectModeEnabled: Boolean = false,
    var selected: Boolean = false
)
