// Stand-in for com.google.android.exoplayer:exoplayer-core (not served here): what a player plays.
package com.google.android.exoplayer2.source

import android.media.MediaPlayer

interface MediaSource {
    /** Sets this source as the data source of the player. */
    fun open(player: MediaPlayer)
}
