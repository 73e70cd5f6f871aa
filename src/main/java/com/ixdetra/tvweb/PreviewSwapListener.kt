/*
 * Handles replacing the playing preview with a newly prepared one. When the new player reaches
 * READY, it crossfades the views over 120 ms, releases the old player after its view fades, moves
 * the new player and view into the activity's current slots and clears the pending slots. On error
 * it discards the new player and stops the whole preview.
 */
package com.ixdetra.tvweb

import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class PreviewSwapListener(
    private val activity: MainActivity,
    private val nuevoPlayer: ExoPlayer,
    private val url: String,
    private val viejaVista: PlayerView,
    private val nuevaVista: PlayerView
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state != Player.STATE_READY) return
        // Once swapped in, this player is the current preview: a later READY (after rebuffering)
        // changes nothing.
        if (activity.previewPlayer === nuevoPlayer) return
        // If another swap has replaced this player or a different URL is now pending, this result
        // is stale and is dropped.
        if (activity.previewNextPlayer !== nuevoPlayer || activity.previewPendienteUrl != url) {
            nuevoPlayer.release()
            return
        }
        // The old player is captured before `previewPlayer` is overwritten below, so the fade's
        // end action releases the right instance.
        val viejoPlayer = activity.previewPlayer
        nuevaVista.animate().alpha(1f).setDuration(120).start()
        viejaVista.animate().alpha(0f).setDuration(120).withEndAction {
            (viejaVista.parent as? FrameLayout)?.removeView(viejaVista)
            viejoPlayer?.release()
        }.start()
        // The activity's fields switch immediately, while the old view is still fading out.
        activity.previewPlayer = nuevoPlayer
        activity.previewView = nuevaVista
        activity.previewNextPlayer = null
        activity.previewNextView = null
        activity.previewPendienteUrl = ""
        activity.previewUrl = url
        activity.web.evaluateJavascript(
            "window.__spPreviewListo && window.__spPreviewListo()",
            null
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // The pending slot is cleared only if it still holds this player, so a later swap request
        // is not cancelled; only this player's own view is removed.
        if (activity.previewNextPlayer === nuevoPlayer) {
            activity.previewNextPlayer = null
            activity.previewPendienteUrl = ""
            activity.previewNextView = null
        }
        (nuevaVista.parent as? FrameLayout)?.removeView(nuevaVista)
        nuevoPlayer.release()
        activity.runOnUiThread {
            // A failed swap tears down the current preview too, not only the new player.
            activity.stopPreview()
            activity.web.evaluateJavascript(
                "window.__spPreviewFallo && window.__spPreviewFallo()",
                null
            )
        }
    }
}
