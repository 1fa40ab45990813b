// Stand-in for com.google.android.exoplayer:exoplayer-core (not served here): a single media file or stream.
package com.google.android.exoplayer2.source

import android.media.MediaPlayer
import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

class ProgressiveMediaSource private constructor(private val dataSourceFactory: DataSource.Factory, val uri: Uri) : MediaSource {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ProgressiveMediaSource(dataSourceFactory, uri)
    }

    /**
     * Not in ExoPlayer: loads the URI into a MediaPlayer.
     */
    override fun open(player: MediaPlayer) {
        dataSourceFactory.createDataSource().open(player, uri)
    }
}
