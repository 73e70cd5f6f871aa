/*
 * Pairs the device with the panel. It reuses the pair code saved in DeviceTokenStore3 or asks the
 * panel for a new one, shows it, and polls the panel every few seconds until the code has been
 * confirmed there. The confirmed answer carries the device token and the session, which are stored
 * before HomeActivity opens. Requests run on their own thread and return through runOnUiThread;
 * while the panel cannot be reached the screen says so and keeps trying.
 */
package com.ixdetra.tvweb

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class Pairing3Activity : Activity() {
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var codigo: TextView
    private lateinit var estado: TextView
    /** Cleared in onDestroy so no late answer or scheduled poll runs on a closed screen. */
    private var activo = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(0xFF05080D.toInt())
        }
        caja.addView(TextView(this).apply {
            text = "Vincular este dispositivo"; setTextColor(0xFFFFFFFF.toInt()); textSize = 26f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        })
        caja.addView(TextView(this).apply {
            text = "Entra en ${HomeActivity.panel()} desde tu móvil o tu ordenador y escribe este código:"
            setTextColor(0xFFCBD8E4.toInt()); textSize = 15f; gravity = Gravity.CENTER
            setPadding(dp(40), dp(14), dp(40), dp(18))
        })
        codigo = TextView(this).apply {
            text = "······"; setTextColor(0xFFFFFFFF.toInt()); textSize = 44f
            letterSpacing = 0.3f; typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER
        }
        caja.addView(codigo)
        estado = TextView(this).apply {
            text = "Pidiendo un código…"; setTextColor(0xFF9FB3C8.toInt()); textSize = 14f
            gravity = Gravity.CENTER; setPadding(0, dp(22), 0, 0)
        }
        caja.addView(estado)
        setContentView(FrameLayout(this).apply {
            addView(caja, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        })
        DeviceTokenStore3.pairCode(this)?.let { mostrar(it) } ?: pedirCodigo()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun pedirCodigo() {
        Thread {
            val code = runCatching {
                val request = Request.Builder().url("${HomeActivity.panel()}/api/v1/pair")
                    .post("{}".toRequestBody("application/json".toMediaType())).build()
                http.newCall(request).execute().use { JSONObject(it.body!!.string()).optString("code") }
            }.getOrNull()
            runOnUiThread {
                if (!activo) return@runOnUiThread
                if (code.isNullOrBlank()) {
                    sinPanel { pedirCodigo() }
                } else {
                    DeviceTokenStore3.savePairCode(this, code)
                    mostrar(code)
                }
            }
        }.start()
    }

    private fun mostrar(code: String) {
        codigo.text = code
        estado.text = "Esperando la confirmación en el panel…"
        sondear(code)
    }

    private fun sondear(code: String) {
        Thread {
            // null when the panel could not be reached; otherwise the HTTP status and the body.
            val answer = runCatching {
                val request = Request.Builder().url("${HomeActivity.panel()}/api/v1/pair/$code").build()
                http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
            }.getOrNull()
            runOnUiThread {
                if (!activo) return@runOnUiThread
                val root = answer?.let { runCatching { JSONObject(it.second) }.getOrNull() }
                val token = root?.optString("token").orEmpty()
                val session = root?.let { SessionStore3.fromJson(it) }
                when {
                    answer == null -> sinPanel { sondear(code) }
                    // The panel no longer knows this code: ask for a new one.
                    answer.first == 404 -> pedirCodigo()
                    token.isNotBlank() && session != null -> {
                        DeviceTokenStore3.save(this, token)
                        SessionStore3.save(this, session)
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                    else -> {
                        estado.text = "Esperando la confirmación en el panel…"
                        handler.postDelayed({ sondear(code) }, ESPERA_MS)
                    }
                }
            }
        }.start()
    }

    private fun sinPanel(reintento: () -> Unit) {
        estado.text = "No se pudo contactar con el panel. Reintentando…"
        handler.postDelayed(reintento, ESPERA_MS)
    }

    override fun onDestroy() {
        activo = false
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val ESPERA_MS = 3000L
    }
}
