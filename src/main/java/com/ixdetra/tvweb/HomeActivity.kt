/*
 * Builds a TV home screen in code and fills it with a home payload fetched on a background thread.
 * onCreate first sends the user to pairing if either the session or the device token is missing,
 * then lays out a fixed left rail and a scrolling content column. The response body returns to the
 * UI thread, where pintar renders a hero banner and horizontal poster rows once, guarded by
 * cargado, and error offers retry options instead. primerFoco records which view should take focus
 * after rendering and on resume. Selecting a hero or card opens MainActivity with detail extras,
 * while rail items route to MainActivity or TvActivity.
 */
package com.ixdetra.tvweb

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.ImageRequest

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : Activity() {
    /**
     * One client with a 15-second whole-call timeout is shared by the home request and, through
     * imageLoader, by every image request.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Built on first use, which comes only after a payload renders; crossfade is off here and
     * again on each request.
     */
    private val imageLoader by lazy {
        ImageLoader.Builder(this)
            .okHttpClient(http)
            .crossfade(false)
            .build()
    }
    /**
     * These are assigned in onCreate and construir; on the early-return path to pairing they stay
     * uninitialised.
     */
    private lateinit var root: FrameLayout
    private lateinit var rail: LinearLayout
    private lateinit var contenido: LinearLayout
    private lateinit var estado: TextView
    /**
     * View to focus first: the hero when one exists, otherwise the first card of the first row;
     * null until content is rendered.
     */
    private var primerFoco: View? = null
    /**
     * Set once a payload parses, so any later pintar call returns immediately.
     */
    private var cargado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin sesión o sin token del dispositivo se vuelve al emparejamiento
        if (SessionStore3.load(this) == null || DeviceTokenStore3.token(this) == null) {
            startActivity(Intent(this, Pairing3Activity::class.java))
            // finish plus return keep the rest of onCreate from building the UI or starting the
            // request.
            finish(); return
        }
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        root = FrameLayout(this).apply { setBackgroundColor(0xFF05080D.toInt()) }
        setContentView(root)
        // Order matters: cargar's callback writes into estado and contenido, so construir must
        // create them first.
        construir(); cargar()
    }

    /**
     * Converts dp to pixels and truncates; with density 2.0, dp(132) gives 264 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun construir() {
        rail = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(20), dp(10), dp(20))
            setBackgroundColor(0xCC071018.toInt())
        }
        // The rail is 132 dp wide at the left edge, and the scroll view gets a matching 132 dp
        // left margin so the two never overlap.
        root.addView(rail, FrameLayout.LayoutParams(dp(132), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; clipChildren = false }
        contenido = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(46), dp(24), dp(46), dp(50))
        }
        scroll.addView(contenido)
        root.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = dp(132) })

        contenido.addView(TextView(this).apply {
            text = "IXDETRA"; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
            letterSpacing = 0.18f; typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(4), 0, 0, dp(18))
        })
        // estado is the single status line: pintar hides it, error rewrites its text.
        estado = TextView(this).apply {
            text = "Cargando contenido…"; setTextColor(0xFF9FB3C8.toInt()); textSize = 16f
            setPadding(dp(4), dp(26), 0, 0)
        }
        contenido.addView(estado)

        // The third argument is the key handed to navegar; "tv" is the only key that opens
        // TvActivity, and every other one goes to MainActivity as the destino extra.
        agregarRail("◉", "Cuenta", "cuenta")
        agregarRail("⌕", "Buscar", "buscar")
        agregarRail("★", "Favoritos", "favoritos")
        agregarRail("▣", "Películas", "pelicula")
        agregarRail("▤", "Series", "serie")
        agregarRail("▶", "TV", "tv")
        agregarRail("◆", "Deportes", "deportes")
        agregarRail("◷", "Continuar", "continuar")
    }

    private fun agregarRail(icono: String, label: String, destino: String) {
        val item = TextView(this).apply {
            text = "$icono  $label"; setTextColor(0xFFDCE8F2.toInt()); textSize = 14f
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(12), dp(8), dp(12))
            isFocusable = true; isFocusableInTouchMode = true
            background = GradientDrawable().apply { cornerRadius = dp(9).toFloat(); setColor(Color.TRANSPARENT) }
            // On focus a new rounded background with translucent white fill replaces the old one
            // and the text turns pure white; losing focus restores both.
            setOnFocusChangeListener { view, focus ->
                view.background = GradientDrawable().apply {
                    cornerRadius = dp(9).toFloat(); setColor(if (focus) 0x33FFFFFF else Color.TRANSPARENT)
                }
                (view as TextView).setTextColor(if (focus) 0xFFFFFFFF.toInt() else 0xFFDCE8F2.toInt())
            }
            setOnClickListener { navegar(destino) }
        }
        rail.addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) })
    }

    private fun cargar() {
        // Returns without a request if the token is no longer available.
        val token = DeviceTokenStore3.token(this) ?: return
        // execute blocks, so the call runs on its own thread and all view work goes back through
        // runOnUiThread.
        Thread {
            // Exceptions such as timeouts and any non-2xx status both collapse to an empty string,
            // so the UI thread only sees a body or nothing.
            val body = runCatching {
                val request = Request.Builder()
                    .url("${panel()}/api/v1/home")
                    .header("Authorization", "Bearer $token")
                    .build()
                http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string().orEmpty() else ""
                }
            }.getOrDefault("")
            // A blank body, including a successful but empty response, takes the error path.
            runOnUiThread { if (body.isNotBlank()) pintar(body) else error("No se pudo cargar el inicio.") }
        }.start()
    }

    private fun pintar(body: String) {
        if (cargado) return
        // Text that is not valid JSON returns here with cargado still false; a body without "data"
        // continues with an empty object, hiding the status and adding no rows.
        val data = runCatching { JSONObject(body).optJSONObject("data") ?: JSONObject() }.getOrNull() ?: return
        cargado = true
        estado.visibility = View.GONE
        // Only the first hero element is shown; a missing array or a non-object element skips the
        // banner.
        data.optJSONArray("hero")?.optJSONObject(0)?.let { contenido.addView(heroView(it)) }
        agregarFila("Películas", data.optJSONArray("movies"), "movie")
        agregarFila("Series", data.optJSONArray("series"), "series")
        // Posted after the rows' own posts, so focus is requested once their first cards are laid
        // out and one of them may have claimed the slot.
        contenido.post { primerFoco?.requestFocus() }
    }

    private fun heroView(o: JSONObject): View {
        val hero = FrameLayout(this).apply {
            isFocusable = true; isFocusableInTouchMode = true
            // A transparent 2 dp stroke is kept so focus only changes the stroke to 3 dp white
            // without swapping the drawable.
            foreground = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setStroke(dp(2), Color.TRANSPARENT) }
        }
        val bg = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // Sized to 1200 by 620 dp in pixels so the loader decodes at that size rather than the
        // source size.
        imageLoader.enqueue(
            ImageRequest.Builder(bg.context).data(o.optString("img")).target(bg)
                .size(dp(1200), dp(620))
                .crossfade(false)
                .build()
        )
        hero.addView(bg, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        hero.addView(View(this).apply {
            // Fades from a nearly opaque copy of the background colour at the bottom to a faint
            // one at the top, so the white text over the image stays readable.
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xF205080D.toInt(), 0x2205080D))
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM
            setPadding(dp(30), dp(18), dp(30), dp(26))
        }
        info.addView(TextView(this).apply {
            // A blank or missing "t" falls back to the brand name.
            text = o.optString("t").ifBlank { "IxdeTra" }
            setTextColor(0xFFFFFFFF.toInt()); textSize = 31f; typeface = Typeface.DEFAULT_BOLD; maxLines = 2
        })
        info.addView(TextView(this).apply {
            val kind = o.optString("kind").replaceFirstChar { it.uppercase() }
            val year = o.optInt("year", 0).takeIf { it > 0 }?.toString().orEmpty()
            val rating = o.optDouble("rating", 0.0).takeIf { it > 0.0 }?.let { "★ $it" }.orEmpty()
            // Zero or missing values are dropped so no empty separators appear: kind "series",
            // year 0 and rating 7.5 give "Series  ·  ★ 7.5".
            text = listOf(kind, year, rating).filter { it.isNotBlank() }.joinToString("  ·  ")
            setTextColor(0xFFCBD8E4.toInt()); textSize = 13f; setPadding(0, dp(6), 0, 0)
        })
        // This label is neither focusable nor clickable; activating the hero itself opens the
        // detail.
        info.addView(TextView(this).apply {
            text = "▶  Reproducir"; setTextColor(0xFF041014.toInt()); textSize = 13f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(dp(20), dp(8), dp(20), dp(8))
            background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0xFFFFFFFF.toInt()) }
        }, LinearLayout.LayoutParams(dp(160), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        hero.addView(info, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        hero.setOnFocusChangeListener { v, focus -> (v.foreground as? GradientDrawable)?.setStroke(dp(if (focus) 3 else 2), if (focus) Color.WHITE else Color.TRANSPARENT) }
        // The hero forwards its own "kind" value unchanged, whereas cards derive theirs from the
        // row type.
        hero.setOnClickListener { abrirFicha(o.optString("kind"), o.optString("id"), o.optString("t"), o.optString("img")) }
        // Layout params are set on the view so the plain addView in pintar uses the 300 dp height
        // and bottom margin.
        hero.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)).apply { bottomMargin = dp(24) }
        // The hero is added before any row, so when present it always takes the first-focus slot.
        if (primerFoco == null) primerFoco = hero
        return hero
    }

    private fun agregarFila(titulo: String, arr: JSONArray?, tipo: String) {
        // A null or empty array adds neither the header nor the row.
        if (arr == null || arr.length() == 0) return
        contenido.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(4), 0, dp(10))
            addView(View(this@HomeActivity).apply { setBackgroundColor(Color.WHITE) },
                LinearLayout.LayoutParams(dp(3), dp(18)).apply { rightMargin = dp(9) })
            addView(TextView(this@HomeActivity).apply {
                text = titulo; setTextColor(0xFFFFFFFF.toInt()); textSize = 18f; typeface = Typeface.DEFAULT_BOLD
            })
        })

        val items = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, so adapter positions index only objects.
            arr.optJSONObject(i)?.let { items += it }
        }
        val recycler = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity, RecyclerView.HORIZONTAL, false)
            adapter = TarjetaAdapter(items, tipo)
            itemAnimator = null
            setHasFixedSize(true)
            // The list itself never takes focus and hands it to its cards, so the D-pad moves card
            // to card.
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            clipChildren = false
            setPadding(0, dp(8), 0, dp(8)); setBackgroundColor(Color.TRANSPARENT)
        }
        contenido.addView(recycler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(274)).apply {
            bottomMargin = dp(14)
        })
        // After the first layout the first card becomes primerFoco, but only if no hero or earlier
        // row claimed it; with no laid-out child the current value is kept.
        if (primerFoco == null) recycler.post { if (primerFoco == null) primerFoco = recycler.getChildAt(0) }
        // Precarga los primeros carteles de la fila
        items.take(6).forEach { item ->
            val url = item.optString("img")
            // Requests without a target only warm the loader at the same 360 by 500 dp size the
            // card binding asks for; blank URLs are skipped.
            if (url.isNotBlank()) imageLoader.enqueue(ImageRequest.Builder(this).data(url).size(dp(360), dp(500)).build())
        }
    }

    /**
     * Binds a fixed list of JSON objects to cards built entirely in code; tipo is shared by every
     * card in the row.
     */
    private inner class TarjetaAdapter(private val items: List<JSONObject>, private val tipo: String) :
        RecyclerView.Adapter<TarjetaAdapter.VH>() {
        inner class VH(val card: LinearLayout, val foto: ImageView, val nombre: TextView) : RecyclerView.ViewHolder(card)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val card = LinearLayout(this@HomeActivity).apply {
                orientation = LinearLayout.VERTICAL; isFocusable = true; isFocusableInTouchMode = true
                setPadding(dp(5), dp(5), dp(5), dp(8))
                background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xCC0A151D.toInt()) }
            }
            val foto = ImageView(this@HomeActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            card.addView(foto, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(205)))
            val nombre = TextView(this@HomeActivity).apply {
                setTextColor(0xFFFFFFFF.toInt()); textSize = 11.5f; maxLines = 2
                setPadding(dp(6), dp(6), dp(6), 0)
            }
            card.addView(nombre, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Fits the 274 dp row: 274 minus 8 dp top and 8 dp bottom padding leaves 258 dp for a
            // 252 dp card.
            card.layoutParams = RecyclerView.LayoutParams(dp(154), dp(252)).apply { rightMargin = dp(14) }
            return VH(card, foto, nombre)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val o = items[position]
            // Rebinding a recycled holder issues a fresh request for the new item's image into the
            // same ImageView.
            imageLoader.enqueue(
                ImageRequest.Builder(holder.foto.context).data(o.optString("img")).target(holder.foto)
                    .size(dp(360), dp(500))
                    .crossfade(false)
                    .build()
            )
            holder.nombre.text = o.optString("n")
            // Listeners are replaced on every bind so a recycled card always styles and opens the
            // item now at its position.
            holder.card.setOnFocusChangeListener { view, focus ->
                view.background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    // Focused cards get an opaque teal fill with a 2 dp white border; unfocused
                    // cards return to the translucent fill without a border.
                    setColor(if (focus) 0xFF15343D.toInt() else 0xCC0A151D.toInt())
                    if (focus) setStroke(dp(2), Color.WHITE)
                }
            }
            // A "series" row opens items as series; every other row opens them as movie.
            holder.card.setOnClickListener { abrirFicha(if (tipo == "series") "series" else "movie", o.optString("id"), o.optString("n"), o.optString("img")) }
        }
        override fun getItemCount() = items.size
    }

    private fun abrirFicha(tipo: String, id: String, nombre: String, cartel: String) {
        // Items without an id open nothing.
        if (id.isBlank()) return
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("destino", "ficha"); putExtra("tipo", tipo); putExtra("id", id)
            // The extension is fixed to "mp4" for every detail launch.
            putExtra("nombre", nombre); putExtra("cartel", cartel); putExtra("extension", "mp4")
        })
    }
    private fun navegar(destino: String) {
        if (destino == "tv") startActivity(Intent(this, TvActivity::class.java))
        else startActivity(Intent(this, MainActivity::class.java).apply { putExtra("destino", destino) })
    }
    /**
     * Replaces the loading text and appends two buttons: Reintentar recreates the activity,
     * rerunning the session checks and the fetch, and the second opens MainActivity without a
     * destino extra.
     */
    private fun error(texto: String) {
        estado.text = texto
        val reintentar = TextView(this).apply {
            text = "Reintentar"; setTextColor(0xFF000000.toInt()); textSize = 15f; gravity = Gravity.CENTER
            setPadding(dp(22), dp(12), dp(22), dp(12)); isFocusable = true
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xFFFFFFFF.toInt()) }
            setOnClickListener { recreate() }
        }
        contenido.addView(reintentar, LinearLayout.LayoutParams(dp(180), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        contenido.addView(TextView(this).apply {
            text = "Usar inicio anterior"; setTextColor(0xFFDCE8F2.toInt()); textSize = 14f; gravity = Gravity.CENTER
            setPadding(dp(22), dp(12), dp(22), dp(12)); isFocusable = true
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xCC0A151D.toInt()) }
            setOnClickListener { startActivity(Intent(this@HomeActivity, MainActivity::class.java)) }
        }, LinearLayout.LayoutParams(dp(200), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        // Focus goes to Reintentar so the remote can act on it right away.
        reintentar.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Restores focus on return from another screen only when nothing in the window currently
        // holds it.
        if (primerFoco != null && currentFocus == null) primerFoco?.requestFocus()
    }

    companion object {
        /** The panel's base URL, the one setting every panel call reads: system property tvweb.panel. */
        fun panel(): String = System.getProperty("tvweb.panel", "https://panel.media.example")!!.trimEnd('/')
    }
}
