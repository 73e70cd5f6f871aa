/*
 * Robolectric tests of MainActivity. They check the URL and token it loads, and drive the preview
 * layer and the local search directly through its Puente bridge. They wait with until on player
 * fields and on the last JavaScript evaluated in the WebView.
 */
package com.ixdetra.tvweb

import android.content.Intent
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Panel.device runs before the activity is built, so onCreate already finds a device token.
     */
    private fun main(intent: Intent = Intent()): MainActivity {
        Panel.device(app)
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
    }

    /**
     * Fetches the Puente registered as "Android" from the shadow WebView, so its methods are
     * called directly instead of through a page.
     */
    private fun MainActivity.bridge() = shadowOf(web).getJavascriptInterface("Android") as MainActivity.Puente
    private fun MainActivity.lastJs() = shadowOf(web).lastEvaluatedJavascript.orEmpty()
    private fun media(id: String) = "${Panel.server.base()}/movie/demo/demo1234/$id.mp4"

    @Test
    fun loadsTheWebAppForItsDestinoWithTheToken() {
        val ficha = main(Intent().putExtra("destino", "ficha").putExtra("tipo", "movie").putExtra("id", "101")
            .putExtra("nombre", "El Último Faro"))
        val base = Panel.server.base()
        val url = android.net.Uri.parse(shadowOf(ficha.web).lastLoadedUrl)
        assertEquals("$base/app/", url.buildUpon().clearQuery().build().toString())
        // Every extra becomes a query parameter, and with no extras the URL is just "$base/app/".
        assertEquals(mapOf("destino" to "ficha", "tipo" to "movie", "id" to "101", "nombre" to "El Último Faro"),
            url.queryParameterNames.associateWith { url.getQueryParameter(it) })
        assertEquals("Bearer ${DeviceTokenStore3.token(app)}", shadowOf(ficha.web).lastAdditionalHttpHeaders["Authorization"])
        assertEquals("$base/app/", shadowOf(main().web).lastLoadedUrl)
    }

    @Test
    fun previewStartsAndSwaps() {
        val main = main()
        main.bridge().preview(media("101"))
        until { main.lastJs().contains("__spPreviewListo") }
        val first = main.previewPlayer!!
        assertEquals(1f, main.previewView!!.alpha)
        // Evaluating an empty script replaces lastEvaluatedJavascript, so the check after the swap
        // sees a new __spPreviewListo and not the first one.
        main.web.evaluateJavascript("", null)
        main.bridge().preview(media("102"))
        // The swap counts as done once previewUrl names the new media and the old player has been
        // released.
        until { main.previewUrl == media("102") && first.isReleased }
        assertTrue(main.lastJs().contains("__spPreviewListo"))
        assertNull(main.previewNextPlayer)
        val current = main.previewPlayer!!
        assertFalse(current.isReleased)
        // A seek rebuffers the swapped-in player; back at READY it must keep playing.
        current.seekTo(0)
        until { current.playbackState == Player.STATE_READY || current.isReleased }
        assertFalse(current.isReleased)
        assertSame(current, main.previewPlayer)
    }

    @Test
    fun preloadedPreviewSwapsAtOnce() {
        val main = main()
        main.bridge().preview(media("101"))
        main.bridge().precargar(media("102"))
        main.bridge().precargarAtras(media("103"))
        until { main.previewPreloadReady && main.previewPreloadReady2 && main.previewView!!.alpha == 1f }
        val first = main.previewPlayer!!
        val preloaded = main.previewPreloadPlayer2!!
        // The test runs on the main thread, so runOnUiThread runs preview at once. Because the
        // back preload was ready, it becomes previewPlayer before the call returns, while the
        // forward preload is left alone.
        main.bridge().preview(media("103"))
        assertSame(preloaded, main.previewPlayer)
        assertNull(main.previewPreloadPlayer2)
        assertFalse(main.previewPreloadPlayer == null)
        until { first.isReleased }
        main.bridge().detenerPreview()
        // detenerPreview releases even the player that was swapped in from a preload.
        assertTrue(preloaded.isReleased)
        assertNull(main.previewPreloadPlayer)
    }

    @Test
    fun unknownPreviewFailsAndStops() {
        val main = main()
        main.bridge().preview(media("999"))
        // An id the server does not know leads to __spPreviewFallo, and the preview fields end up
        // cleared.
        until { main.lastJs().contains("__spPreviewFallo") }
        assertNull(main.previewPlayer)
        assertEquals("", main.previewUrl)
    }

    @Test
    fun localSearchThroughTheBridge() {
        val bridge = main().bridge()
        // Before anything is indexed, the store reports its index as stale.
        assertTrue(bridge.indiceViejo())
        bridge.indexar("""[{"type":"movie","id":"102","name":"Canción de Invierno","icon":"i","ext":"mkv"},
            {"type":"series","id":"201","name":"Los Años Claros","icon":"","ext":""}]""")
        assertFalse(bridge.indiceViejo())
        // The test expects the uppercase query without the accent to find "Canción de Invierno",
        // and only that item.
        val found = org.json.JSONArray(bridge.buscar("CANCION"))
        assertEquals(1, found.length())
        assertEquals("102", found.getJSONObject(0).getString("id"))
        assertEquals("mkv", found.getJSONObject(0).getString("ext"))
    }
}
