/*
 * Hosts the panel's web app in the WebView `web`, loaded for the destino and extras this activity
 * was started with and authorised with the device token. Behind the page, which is transparent,
 * sits the preview layer. The page drives it, and the local search index, only through the
 * JavaScript bridge Puente: one visible preview player (previewPlayer), one swap in progress
 * (previewNext...), and two players prepared ahead (previewPreload... for the next item and
 * previewPreload...2 for the previous one). The Preview*Listener classes read and write these
 * fields; all player and view work runs on the UI thread.
 */
package com.ixdetra.tvweb

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import org.json.JSONArray

class MainActivity : Activity() {
    lateinit var web: WebView
    private lateinit var capa: FrameLayout
    private val busqueda by lazy { LocalSearchStore(this) }

    var previewPlayer: ExoPlayer? = null
    var previewView: PlayerView? = null
    var previewUrl = ""
    var previewNextPlayer: ExoPlayer? = null
    var previewNextView: PlayerView? = null
    var previewPendienteUrl = ""
    var previewPreloadPlayer: ExoPlayer? = null
    var previewPreloadView: PlayerView? = null
    var previewPreloadUrl = ""
    var previewPreloadReady = false
    var previewPreloadPlayer2: ExoPlayer? = null
    var previewPreloadView2: PlayerView? = null
    var previewPreloadUrl2 = ""
    var previewPreloadReady2 = false
    /** The preload listeners, removed when a preloaded player becomes the swap's new player. */
    private var preloadListener: Player.Listener? = null
    private var preloadListener2: Player.Listener? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        val root = FrameLayout(this)
        capa = FrameLayout(this)
        root.addView(capa, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = WebViewClient()
            addJavascriptInterface(Puente(), "Android")
        }
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        val headers = DeviceTokenStore3.token(this)?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
        web.loadUrl(direccion(), headers)
    }

    /** {panel}/app/ with every extra received (destino first) as a URL parameter. */
    private fun direccion(): String {
        val uri = Uri.parse("${HomeActivity.panel()}/app/").buildUpon()
        val extras = intent.extras
        extras?.keySet()?.sortedBy { it != "destino" }?.forEach { key ->
            extras.get(key)?.let { uri.appendQueryParameter(key, it.toString()) }
        }
        return uri.build().toString()
    }

    /** A player prepared for [url] and its view, added to the preview layer fully transparent. */
    private fun nuevoReproductor(url: String): Pair<ExoPlayer, PlayerView> {
        val player = ExoPlayer.Builder(this).build()
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        val vista = PlayerView(this).apply { useController = false; alpha = 0f; this.player = player }
        capa.addView(vista, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return player to vista
    }

    private fun quitar(player: ExoPlayer?, vista: View?) {
        vista?.let { capa.removeView(it) }
        player?.release()
    }

    fun preview(url: String) {
        if (url.isBlank()) return
        val actual = previewView
        if (previewPlayer == null || actual == null) {
            val (player, vista) = nuevoReproductor(url)
            previewPlayer = player; previewView = vista; previewUrl = url
            player.addListener(PreviewStartListener(vista, this))
            player.playWhenReady = true
            return
        }
        if (url == previewUrl && previewNextPlayer == null) return
        // A swap still in progress is abandoned for the new one.
        quitar(previewNextPlayer, previewNextView)
        var listo = false
        val nuevo: Pair<ExoPlayer, PlayerView> = when {
            previewPreloadPlayer != null && url == previewPreloadUrl -> {
                val p = previewPreloadPlayer!!
                preloadListener?.let { p.removeListener(it) }
                listo = previewPreloadReady
                (p to previewPreloadView!!).also {
                    previewPreloadPlayer = null; previewPreloadView = null
                    previewPreloadUrl = ""; previewPreloadReady = false
                }
            }
            previewPreloadPlayer2 != null && url == previewPreloadUrl2 -> {
                val p = previewPreloadPlayer2!!
                preloadListener2?.let { p.removeListener(it) }
                listo = previewPreloadReady2
                (p to previewPreloadView2!!).also {
                    previewPreloadPlayer2 = null; previewPreloadView2 = null
                    previewPreloadUrl2 = ""; previewPreloadReady2 = false
                }
            }
            else -> nuevoReproductor(url)
        }
        val (player, vista) = nuevo
        previewNextPlayer = player; previewNextView = vista; previewPendienteUrl = url
        val listener = PreviewSwapListener(this, player, url, actual, vista)
        player.addListener(listener)
        player.playWhenReady = true
        if (listo) listener.onPlaybackStateChanged(Player.STATE_READY)
    }

    fun precargar(url: String) {
        if (url.isBlank() || url == previewPreloadUrl) return
        quitar(previewPreloadPlayer, previewPreloadView)
        val (player, vista) = nuevoReproductor(url)
        previewPreloadPlayer = player; previewPreloadView = vista
        previewPreloadUrl = url; previewPreloadReady = false
        preloadListener = PreviewPreloadListener(this, player).also { player.addListener(it) }
    }

    fun precargarAtras(url: String) {
        if (url.isBlank() || url == previewPreloadUrl2) return
        quitar(previewPreloadPlayer2, previewPreloadView2)
        val (player, vista) = nuevoReproductor(url)
        previewPreloadPlayer2 = player; previewPreloadView2 = vista
        previewPreloadUrl2 = url; previewPreloadReady2 = false
        preloadListener2 = PreviewPreloadAtrasListener(this, player).also { player.addListener(it) }
    }

    /** Releases every preview player, removes their views and clears all the preview fields. */
    fun stopPreview() {
        quitar(previewPlayer, previewView)
        quitar(previewNextPlayer, previewNextView)
        quitar(previewPreloadPlayer, previewPreloadView)
        quitar(previewPreloadPlayer2, previewPreloadView2)
        previewPlayer = null; previewView = null; previewUrl = ""
        previewNextPlayer = null; previewNextView = null; previewPendienteUrl = ""
        previewPreloadPlayer = null; previewPreloadView = null; previewPreloadUrl = ""; previewPreloadReady = false
        previewPreloadPlayer2 = null; previewPreloadView2 = null; previewPreloadUrl2 = ""; previewPreloadReady2 = false
        preloadListener = null; preloadListener2 = null
    }

    override fun onDestroy() {
        stopPreview()
        web.destroy()
        super.onDestroy()
    }

    /** What the page calls as window.Android; calls arrive on the bridge's own thread. */
    inner class Puente {
        @JavascriptInterface fun preview(url: String) = runOnUiThread { this@MainActivity.preview(url) }
        @JavascriptInterface fun precargar(url: String) = runOnUiThread { this@MainActivity.precargar(url) }
        @JavascriptInterface fun precargarAtras(url: String) = runOnUiThread { this@MainActivity.precargarAtras(url) }
        @JavascriptInterface fun detenerPreview() = runOnUiThread { stopPreview() }

        /** Replaces the search index with a JSON array of {type, id, name, icon, ext}. */
        @JavascriptInterface fun indexar(json: String) {
            val arr = JSONArray(json)
            busqueda.replace((0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                LocalSearchStore.Item(it.optString("type"), it.optString("id"), it.optString("name"),
                    it.optString("icon"), it.optString("ext"))
            })
        }

        @JavascriptInterface fun indiceViejo(): Boolean = busqueda.isStale()
        @JavascriptInterface fun buscar(query: String): String = busqueda.search(query).toString()
    }
}
