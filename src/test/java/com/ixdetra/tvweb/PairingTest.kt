/*
 * Robolectric tests of pairing. An unpaired HomeActivity hands over to Pairing3Activity. A code
 * confirmed on the panel stores the token and session and opens HomeActivity. An unreachable panel
 * is shown and retried until a code arrives.
 */
package com.ixdetra.tvweb

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun unpairedLaunchOpensPairing() {
        Panel.device(app, paired = false)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        assertEquals(Pairing3Activity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun confirmedCodeStoresTokenAndSessionAndOpensHome() {
        Panel.device(app, paired = false)
        val pairing = Robolectric.buildActivity(Pairing3Activity::class.java).setup().get()
        until { DeviceTokenStore3.pairCode(app) != null }
        val code = DeviceTokenStore3.pairCode(app)!!
        assertTrue(code in texts(pairing.window.decorView))
        // Advancing the main looper by 7 seconds covers more than two ESPERA_MS waits, and polls
        // for an unconfirmed code must start nothing.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertNull(shadowOf(pairing).nextStartedActivity)
        // Confirms the shown code on the panel, so the next poll returns the token and session.
        Panel.call("POST", "/api/v1/pair/$code/confirm")
        var next: Intent? = null
        until { next = shadowOf(pairing).nextStartedActivity; next != null }
        assertEquals(HomeActivity::class.java.name, next!!.component?.className)
        assertNotNull(DeviceTokenStore3.token(app))
        assertEquals(Panel.server.base(), SessionStore3.load(app)!!.server)
        // The stored session keeps the hidden live categories from the panel's answer.
        assertEquals(setOf("3"), SessionStore3.load(app)!!.hidden["live"])
    }

    @Test
    fun unreachablePanelIsShownAndRetried() {
        Panel.device(app, paired = false)
        val panel = System.getProperty("tvweb.panel")
        // The tvweb.panel property is pointed at port 9 on the loopback address, so the first code
        // request fails and the error text appears.
        System.setProperty("tvweb.panel", "http://127.0.0.1:9")
        val pairing = try {
            Robolectric.buildActivity(Pairing3Activity::class.java).setup().get().also { p ->
                until { texts(p.window.decorView).any { it.startsWith("No se pudo contactar") } }
            }
        } finally {
            // The property is restored in finally, so the scheduled retry and later tests reach
            // the real panel again.
            System.setProperty("tvweb.panel", panel)
        }
        // After the property is restored, the retry obtains a code and the screen shows it.
        until { DeviceTokenStore3.pairCode(app) != null }
        assertTrue(DeviceTokenStore3.pairCode(app)!! in texts(pairing.window.decorView))
    }
}
