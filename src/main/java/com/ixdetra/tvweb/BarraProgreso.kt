/*
 * Draws a horizontal progress bar on a canvas: a track across the view, a filled segment up to the
 * current fraction, and a dot at its end. setAvance clamps the fraction and invalidates the view,
 * so the next onDraw uses the new value.
 */
package com.ixdetra.tvweb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Barra de progreso dibujada en Canvas: trazo fino + bolita con halo. */
private class BarraProgreso(context: Context) : View(context) {

    private val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x55FFFFFF
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
    }
    private val relleno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
    }
    private val punto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    /**
     * Progress fraction, kept within 0..1 by setAvance.
     */
    private var avance = 0f

    fun setAvance(v: Float) {
        // Clamping keeps the dot on the track; for example, 1.4 becomes 1 and the dot is drawn at
        // x1.
        avance = v.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val x0 = 10f
        val x1 = width - 10f
        canvas.drawLine(x0, cy, x1, cy, fondo)
        // Linear mapping: a width of 220 gives x0 10 and x1 210, so an avance of 0.5 puts x at
        // 110.
        val x = x0 + (x1 - x0) * avance
        canvas.drawLine(x0, cy, x, cy, relleno)
        // bolita con halo sutil
        canvas.drawCircle(x, cy, 8f, punto)
        // This smaller circle is drawn over the 8px dot, using the same paint as the filled line.
        canvas.drawCircle(x, cy, 4.5f, relleno)
    }
}
