/*
 * The start example (README, "Start"): Robolectric stands in for the device and its launcher. It
 * launches HomeActivity with the launcher intent against the panel named by -Dtvweb.panel, follows
 * every activity the app starts, and for each screen prints its visible texts and writes
 * target/screen-N-Activity.png. The pairing screen waits until its code is confirmed on the panel;
 * any other screen is done once it has not changed for a few seconds.
 */
package com.ixdetra.tvweb

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), HomeActivity::class.java.name)
        var screen = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            val name = activity.javaClass.simpleName
            val png = File("target/screen-${++screen}-$name.png")
            println("== $name")
            var shown = emptyList<String>()
            var changed = System.currentTimeMillis()
            intent = null
            while (true) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
                val now = texts(activity.window.decorView)
                if (now != shown) {
                    shown = now; changed = System.currentTimeMillis()
                    now.forEach { println("   $it") }
                    if (activity is Pairing3Activity) DeviceTokenStore3.pairCode(activity)?.let {
                        println("   (confirm it: curl -X POST ${HomeActivity.panel()}/api/v1/pair/$it/confirm)")
                    }
                }
                intent = shadowOf(activity).nextStartedActivity
                if (intent != null || activity.isFinishing) break
                if (activity !is Pairing3Activity && System.currentTimeMillis() - changed > 4000) break
            }
            val root = activity.window.decorView
            if (shown.isNotEmpty()) {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("   -> $png")
            } else {
                println("   (no screen)")
            }
        }
    }
}
