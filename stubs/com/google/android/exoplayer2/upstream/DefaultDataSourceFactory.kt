// Stand-in for com.google.android.exoplayer:exoplayer-core (not served here): files by path or URI, HTTP with the
// given user agent.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, private val userAgent: String) : DataSource.Factory {
    private val context = context.applicationContext

    override fun createDataSource() = DataSource { player, uri ->
        if (uri.scheme == null) {
            player.setDataSource(uri.path)
        } else {
            player.setDataSource(context, uri, mapOf("User-Agent" to userAgent))
        }
    }
}
