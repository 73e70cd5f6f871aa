/*
 * Drives the visible preview player: on READY it makes the view opaque and calls the page's
 * `__spPreviewListo` hook. On error it stops the preview and calls `__spPreviewFallo`.
 */
package com.ixdetra.tvweb

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/** Listener de la preview: muestra la vista cuando está lista y avisa a la web si falla */
internal class PreviewStartListener(
    private val playerView: PlayerView,
    private val activity: MainActivity
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // The view is shown only once the player is ready.
            playerView.alpha = 1f
            // Each JS hook is guarded with `&&`, so nothing happens if the page has not defined
            // the function.
            activity.web.evaluateJavascript(
                "window.__spPreviewListo && window.__spPreviewListo()",
                null
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Stopping the preview and calling into the WebView are posted to the UI thread.
        activity.runOnUiThread {
            activity.stopPreview()
            activity.web.evaluateJavascript(
                "window.__spPreviewFallo && window.__spPreviewFallo()",
                null
            )
        }
    }
}
