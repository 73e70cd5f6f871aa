/*
 * Mirrors the first preload listener for the second preload slot. It sets `previewPreloadReady2`
 * when its player reaches READY. On error it resets the second slot's URL, readiness, view and
 * player reference.
 */
package com.ixdetra.tvweb

import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Listener del segundo reproductor de precarga de la preview */
internal class PreviewPreloadAtrasListener(
    private val activity: MainActivity,
    private val player: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY && activity.previewPreloadPlayer2 === player) {
            activity.previewPreloadReady2 = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // State is cleared only if this player still owns the second slot, so a newer preload
        // started afterwards is left intact.
        if (activity.previewPreloadPlayer2 === player) {
            activity.previewPreloadPlayer2 = null
            activity.previewPreloadUrl2 = ""
            activity.previewPreloadReady2 = false
            activity.previewPreloadView2?.let { (it.parent as? FrameLayout)?.removeView(it) }
            activity.previewPreloadView2 = null
        }
        // Release happens whether or not the player still owned the slot.
        player.release()
    }
}
