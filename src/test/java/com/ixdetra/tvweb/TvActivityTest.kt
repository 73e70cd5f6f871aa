package com.ixdetra.tvweb

import android.graphics.Bitmap
import android.graphics.Color
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import coil.size.Size
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class TvActivityTest {
    @Test
    fun listsVisibleChannelsInSessionOrderAndPlaysTheClickedOne() {
        Panel.device(RuntimeEnvironment.getApplication())
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val root = tv.window.decorView
        val rail = views(root).filterIsInstance<RecyclerView>().single()
        until { rail.childCount == 4 }
        assertEquals(listOf("3  Deportes Uno", "5  Infantil", "1  Noticias 24", "2  Cine Clásico"),
            views(rail).filterIsInstance<android.widget.TextView>().map { it.text.toString() })
        val player = views(root).filterIsInstance<PlayerView>().single().player!!
        fun playing() = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals("${Panel.server.base()}/live/demo/demo1234/13.ts", playing())
        (rail.getChildAt(2) as android.view.ViewGroup).getChildAt(0).performClick()
        assertEquals("${Panel.server.base()}/live/demo/demo1234/11.ts", playing())
        assertEquals("1  Noticias 24", texts(root).first())
    }

    @Test
    fun refusedChannelListIsShown() {
        val app = RuntimeEnvironment.getApplication()
        Panel.device(app)
        SessionStore3.save(app, SessionStore3.load(app)!!.copy(password = "wrong"))
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        until { "No se pudieron cargar los canales." in texts(tv.window.decorView) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun logoTrimCropsWhiteMarginAndKeepsFullBleedLogos() {
        val logo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 30 until 130) for (y in 30 until 90) logo.setPixel(x, y, Color.rgb(40, 90, 160))
        val trim = LogoTrimTransformation()
        val cropped = runBlocking { trim.transform(logo, Size.ORIGINAL) }
        assertEquals(104 to 64, cropped.width to cropped.height)
        val full = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val kept = runBlocking { trim.transform(full, Size.ORIGINAL) }
        assertEquals(160 to 120, kept.width to kept.height)
    }
}
