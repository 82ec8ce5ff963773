/*
 * Common accessor for fragments that host a PlayControlDialog.
 */
package io.vallavo.companion.play

interface PlayControlOwner {
    val playControl: PlayControlDialog
}
