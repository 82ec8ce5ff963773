/*
 * Creates a MediaPlayer with its audio routing set: on Lollipop and later from usage and content
 * type through AudioAttributes, otherwise from the legacy stream type, with the other parameters
 * ignored.
 */
package app.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build

object MediaPlayerHelper {
    fun createMediaPlayer(usage: Int, contentType: Int, legacyStreamType: Int) =
        MediaPlayer().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(contentType)
                        .build()
                )
            } else {
                setAudioStreamType(legacyStreamType)
            }
        }
}
