// Stand-in for com.google.android.exoplayer:exoplayer-core (not served here): buffering settings the player keeps.
package com.google.android.exoplayer2

interface LoadControl

/**
 * The flag is only stored here, while ExoPlayer's load control uses it to decide how much to
 * buffer.
 */
class DefaultLoadControl private constructor(val prioritizeTimeOverSizeThresholds: Boolean) : LoadControl {
    class Builder {
        private var prioritizeTimeOverSizeThresholds = true

        fun setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSizeThresholds: Boolean): Builder {
            this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds
            return this
        }

        fun createDefaultLoadControl() = DefaultLoadControl(prioritizeTimeOverSizeThresholds)
    }
}
