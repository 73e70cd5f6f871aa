/*
 * Robolectric tests of HomeActivity. Each test calls Panel.device(app), builds the activity
 * through home(), and then checks the texts shown, the item counts of the rows, the images loaded,
 * or the intent that a click starts.
 */
package com.ixdetra.tvweb

import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * home() waits until no shown text starts with "Cargando", so the checks run once loading has
     * ended, whether it succeeded or failed.
     */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        until { texts(home.window.decorView).none { it.startsWith("Cargando") } }
        return home
    }

    @Test
    fun paintsHeroAndRowsWithImages() {
        Panel.device(app)
        val root = home().window.decorView
        val rows = views(root).filterIsInstance<RecyclerView>()
        // Two RecyclerViews are expected, in this order, with 3 and 2 items.
        assertEquals(listOf(3, 2), rows.map { it.adapter!!.itemCount })
        assertTrue(texts(root).containsAll(listOf("El Último Faro", "Movie  ·  2021  ·  ★ 7.8", "Películas", "Series")))
        // The expected count, 6, is one image for the hero plus one for each card in the two rows.
        until { views(root).filterIsInstance<ImageView>().count { it.drawable != null } == 1 + 3 + 2 }
    }

    @Test
    fun unauthorisedAnswerShowsErrorAndItsButtons() {
        Panel.device(app)
        // Replacing the device token with "not-a-token" makes the home request fail, so the error
        // text and its two buttons must appear.
        DeviceTokenStore3.save(app, "not-a-token")
        val home = home()
        val shown = texts(home.window.decorView)
        assertTrue(shown.containsAll(listOf("No se pudo cargar el inicio.", "Reintentar", "Usar inicio anterior")))
        views(home.window.decorView).first { it is android.widget.TextView && it.text == "Usar inicio anterior" }.performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The fallback button opens MainActivity with no destino extra.
        assertEquals(null, next.getStringExtra("destino"))
    }

    @Test
    fun railAndCardsOpenTheirScreens() {
        Panel.device(app)
        val home = home()
        val root = home.window.decorView
        fun click(text: String): Intent {
            val view = views(root).first { it is android.widget.TextView && it.text.endsWith(text) }
            (view.takeIf { it.isClickable } ?: view.parent as android.view.View).performClick()
            return shadowOf(home).nextStartedActivity
        }
        // Labels are matched on their ending, and the two spaces before TV and Películas match how
        // those entries are labelled.
        assertEquals(TvActivity::class.java.name, click("  TV").component?.className)
        assertEquals("pelicula", click("  Películas").getStringExtra("destino"))
        val ficha = click("Los Años Claros")
        assertEquals(listOf("ficha", "series", "201", "mp4"),
            listOf("destino", "tipo", "id", "extension").map { ficha.getStringExtra(it) })
    }
}
