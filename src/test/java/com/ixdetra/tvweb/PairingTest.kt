package com.ixdetra.tvweb

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
}
