/*
 * Test helpers: the panel stand-in (stubs/PanelServer.java), started once and set as the app's
 * panel, pairing done the way the panel's website does it, and the main looper run (its clock
 * advanced) until a condition holds.
 */
package com.ixdetra.tvweb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import stubs.PanelServer

object Panel {
    val server: PanelServer by lazy {
        PanelServer.start(0, Path.of("stubs/panel-data.txt")).also { System.setProperty("tvweb.panel", it.base()) }
    }

    fun call(method: String, path: String): String {
        val c = URL(server.base() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** A pair code confirmed on the panel; its poll answer carries the token and the session. */
    fun confirmed(): JSONObject {
        val code = JSONObject(call("POST", "/api/v1/pair")).getString("code")
        call("POST", "/api/v1/pair/$code/confirm")
        return JSONObject(call("GET", "/api/v1/pair/$code"))
    }

    /** Stores what pairing stores, or clears both stores when paired is false. */
    fun device(context: Context, paired: Boolean = true) {
        server
        DeviceTokenStore3.clear(context)
        SessionStore3.clear(context)
        if (!paired) return
        val answer = confirmed()
        DeviceTokenStore3.save(context, answer.getString("token"))
        SessionStore3.save(context, SessionStore3.fromJson(answer)!!)
    }
}

fun until(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** Every view below root, root first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(root: View): List<String> =
    views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
