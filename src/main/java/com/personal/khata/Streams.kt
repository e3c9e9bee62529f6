package com.personal.khata

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/** Stateless media-source helpers. */
object Streams {

    fun play(context: Context, player: ExoPlayer, ch: Channel, forceHls: Boolean) {
        // Falls back to the default User-Agent when the channel doesn't provide its own.
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setUserAgent(ch.userAgent.ifEmpty { Repo.DEFAULT_UA })
        if (ch.referrer.isNotEmpty()) {
            // This Referer header is sent on every request from this factory, including segment
            // requests.
            http.setDefaultRequestProperties(mapOf("Referer" to ch.referrer))
        }
        val item = if (forceHls) {
            // Setting the HLS MIME type makes the player treat the stream as HLS even when the URL
            // has no .m3u8 extension.
            MediaItem.Builder().setUri(ch.url).setMimeType(MimeTypes.APPLICATION_M3U8).build()
        } else {
            MediaItem.fromUri(ch.url)
        }
        val source = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(DefaultDataSource.Factory(context, http))
            .createMediaSource(item)
        player.setMediaSource(source)
        player.prepare()
        player.playWhenReady = true
    }

    /** True when the URL doesn't already name an .m3u8 stream, so a retry as forced HLS is possible. */
    fun canRetryAsHls(ch: Channel) = !ch.url.contains(".m3u8", ignoreCase = true)
}
