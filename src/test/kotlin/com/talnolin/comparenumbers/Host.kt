package com.talnolin.comparenumbers

import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The host's part: Robolectric's media player plays the app's raw sounds once it knows them. */
object Host {
    fun registerSounds() {
        for (id in listOf(R.raw.music, R.raw.click)) {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.talnolin.comparenumbers/$id"),
                ShadowMediaPlayer.MediaInfo(1000, 0)
            )
        }
    }
}
