// Stand-in for com.google.android.exoplayer:exoplayer-core (not served here): how media bytes are reached.
package com.google.android.exoplayer2.upstream

import android.media.MediaPlayer
import android.net.Uri

fun interface DataSource {
    fun open(player: MediaPlayer, uri: Uri)

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
