/*
 * Live TV: a full-screen player and, over its bottom edge, a horizontal rail of channel cards fed
 * by CanalAdapter. The channels come from the stored session's server (get_live_streams) on a
 * background thread; categories the session hides for "live" are left out and the rest follow its
 * "live" category order, unlisted categories last, each by channel number. The first channel plays
 * once the list arrives, and a card plays its own channel when clicked.
 */
package com.ixdetra.tvweb

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.ImageRequest

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

class TvActivity : Activity() {
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Images load through the same OkHttpClient as the channel list, so logo requests share its
     * 15-second call timeout.
     */
    private val imageLoader by lazy { ImageLoader.Builder(this).okHttpClient(http).crossfade(false).build() }
    private lateinit var sesion: Session3
    private lateinit var player: ExoPlayer
    private lateinit var estado: TextView
    /**
     * The adapter builds each card with tarjeta, and only the channel argument is used.
     */
    private val adapter = CanalAdapter { canal, _ -> tarjeta(canal) }
    /** The channel being played, so a playback error can name it. */
    private var actual: CanalInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stored session the activity finishes before any view or player exists. That is
        // why onDestroy checks whether player was ever initialised.
        sesion = SessionStore3.load(this) ?: return finish()
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // estado is assigned further down, but errors only follow reproducir, which runs
                // after onCreate has set it.
                estado.text = "No se pudo reproducir ${actual?.nombre.orEmpty()}"
            }
        })
        val root = FrameLayout(this)
        root.addView(PlayerView(this).apply { useController = false; this.player = this@TvActivity.player },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        estado = TextView(this).apply {
            text = "Cargando canales…"; setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
            setShadowLayer(4f, 0f, 0f, Color.BLACK); setPadding(dp(40), dp(24), dp(40), 0)
        }
        root.addView(estado, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // With clipChildren and clipToPadding off, cards may draw outside their own bounds and
        // into the rail's 40dp side padding instead of being cut at the edge.
        val rail = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@TvActivity, RecyclerView.HORIZONTAL, false)
            adapter = this@TvActivity.adapter
            itemAnimator = null
            clipChildren = false
            setPadding(dp(40), dp(10), dp(40), dp(10)); clipToPadding = false
            setBackgroundColor(0xCC05080D.toInt())
        }
        root.addView(rail, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        cargar()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Every failure ends as an empty list and the same message. That includes a malformed server
     * URL, a network error, a non-success status, a missing body or a body that is not a JSON
     * array.
     */
    private fun cargar() {
        Thread {
            val canales = runCatching {
                // A trailing slash on the server is trimmed before the path is added, so a server
                // ending in "/" does not produce a double slash.
                val url = "${sesion.server.trimEnd('/')}/player_api.php".toHttpUrl().newBuilder()
                    .addQueryParameter("username", sesion.username)
                    .addQueryParameter("password", sesion.password)
                    .addQueryParameter("action", "get_live_streams").build()
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) ordenar(JSONArray(response.body!!.string())) else emptyList()
                }
            }.getOrDefault(emptyList())
            runOnUiThread {
                // The answer can arrive after onDestroy has released the player, so a destroyed
                // activity ignores it.
                if (isDestroyed) return@runOnUiThread
                if (canales.isEmpty()) {
                    estado.text = "No se pudieron cargar los canales."
                } else {
                    adapter.actualizar(canales)
                    // The list is already sorted, so the first card and the first channel played
                    // are the same.
                    reproducir(canales[0])
                }
            }
        }.start()
    }

    /**
     * Missing fields become 0 or "" and array entries that are not objects are dropped. For
     * example, with order ["5","2"], channels in category 2 (num 7), 9 (num 1) and 5 (num 3) get
     * keys 1, 2 (unlisted, so orden.size) and 0. They sort as 5/3, 2/7, 9/1.
     */
    private fun ordenar(arr: JSONArray): List<CanalInfo> {
        val ocultas = sesion.hidden["live"].orEmpty()
        val orden = sesion.order["live"].orEmpty()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            CanalInfo(it.optInt("stream_id"), it.optString("name"), it.optInt("num"),
                it.optString("stream_icon"), it.optString("category_id"))
        }.filter { it.categoria !in ocultas }
            .sortedWith(compareBy({ orden.indexOf(it.categoria).let { i -> if (i < 0) orden.size else i } }, { it.num }))
    }

    /**
     * Each call replaces whatever was playing: setMediaItem swaps the item, and prepare and play
     * start it at once.
     */
    private fun reproducir(canal: CanalInfo) {
        actual = canal
        estado.text = "${canal.num}  ${canal.nombre}"
        val s = sesion
        // The stream URL carries the session's username and password as path segments, followed by
        // the channel id with a .ts extension.
        player.setMediaItem(MediaItem.fromUri("${s.server.trimEnd('/')}/live/${s.username}/${s.password}/${canal.id}.ts"))
        player.prepare()
        player.play()
    }

    private fun tarjeta(canal: CanalInfo): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            isFocusable = true; isFocusableInTouchMode = true
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xCC0A151D.toInt()) }
            // Every focus change installs a new drawable. A focused card gets an opaque fill and a
            // 2dp white stroke, and an unfocused one returns to the translucent fill with no
            // stroke.
            setOnFocusChangeListener { view, focus ->
                view.background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(if (focus) 0xFF15343D.toInt() else 0xCC0A151D.toInt())
                    if (focus) setStroke(dp(2), Color.WHITE)
                }
            }
            setOnClickListener { reproducir(canal) }
        }
        val logo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // A height of 0 with weight 1 gives the logo whatever height the label below leaves free.
        card.addView(logo, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // A card without a logo URL keeps an empty ImageView, and only the label shows.
        if (canal.logo.isNotBlank()) {
            imageLoader.enqueue(
                ImageRequest.Builder(this).data(canal.logo).target(logo)
                    .transformations(LogoTrimTransformation())
                    .crossfade(false)
                    .build()
            )
        }
        card.addView(TextView(this).apply {
            text = "${canal.num}  ${canal.nombre}"; setTextColor(0xFFFFFFFF.toInt()); textSize = 12f
            typeface = Typeface.DEFAULT_BOLD; maxLines = 1; gravity = Gravity.CENTER
            setPadding(0, dp(4), 0, 0)
        })
        return card
    }

    override fun onDestroy() {
        // player stays uninitialised when onCreate finished early for lack of a session.
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }
}
