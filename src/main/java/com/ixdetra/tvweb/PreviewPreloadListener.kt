/*
 * Watches the activity's first preview preload player. It flags the preload as ready once that
 * player reaches READY. On error it clears the activity's preload fields, detaches the preload
 * view and releases the player.
 */
package com.ixdetra.tvweb

import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Listener del reproductor de precarga de la preview */
internal class PreviewPreloadListener(
    private val activity: MainActivity,
    private val player: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // The identity check stops a listener left on a replaced player from marking the current
        // preload ready.
        if (state == Player.STATE_READY && activity.previewPreloadPlayer === player) {
            activity.previewPreloadReady = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (activity.previewPreloadPlayer === player) {
            activity.previewPreloadPlayer = null
            activity.previewPreloadUrl = ""
            activity.previewPreloadReady = false
            activity.previewPreloadView?.let { (it.parent as? FrameLayout)?.removeView(it) }
            activity.previewPreloadView = null
        }
        // The player is released even when it is stale; a stale player's view was already removed
        // when it was replaced, and the current preload's view stays.
        player.release()
    }
}
