/*
 * Crops near-white or transparent margins from a logo bitmap and rounds its corners. `transform`
 * first shrinks any input wider or taller than 512 px. It then samples the border every `step`
 * pixels to decide whether the edge is mostly background. If it is, it scans a sampled grid for
 * the bounding box of non-background pixels, pads that box and crops to it. `isBackgroundPixel` is
 * the single test used by both passes, and every return in `transform` goes through
 * `roundCorners`, including the early bail-outs.
 */
package com.ixdetra.tvweb

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import coil.size.Size
import coil.transform.Transformation

/**
 * Coil transformation que escanea los bordes del bitmap y detecta
 * el rectángulo no-fondo para recortar los márgenes transparentes
 * o casi blancos alrededor del logo, y redondea las esquinas del resultado.
 */
internal class LogoTrimTransformation : Transformation {
    /**
     * Coil uses this key when caching transformed results, so a change to the trimming logic needs
     * a different string to avoid reusing old output.
     */
    override val cacheKey: String = "logo-trim-v2"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Protección de memoria: redimensionar si el input es muy grande
        val maxDim = 512
        val scaled = if (input.width > maxDim || input.height > maxDim) {
            // The smaller ratio keeps the aspect ratio, e.g. 1024x768 gives min(0.5, 0.667) = 0.5
            // and a size of 512x384.
            val scale = minOf(maxDim.toFloat() / input.width, maxDim.toFloat() / input.height)
            Bitmap.createScaledBitmap(input,
                (input.width * scale).toInt().coerceAtLeast(1),
                (input.height * scale).toInt().coerceAtLeast(1), true)
        } else input
        val w = scaled.width
        val h = scaled.height
        // Anything under 8 px on a side is too small to trim meaningfully and only gets rounded.
        if (w < 8 || h < 8) return roundCorners(scaled)

        // The sampling stride grows with size, e.g. a shorter side of 384 gives step 4, while
        // anything under 192 px samples every pixel.
        val step = maxOf(1, minOf(w, h) / 96)
        var bgMuestras = 0
        var bgTotal = 0

        // Muestrear bordes
        for (x in 0 until w step step) {
            // Each column adds two samples, one from the top row and one from the bottom row, so
            // corner pixels are counted twice overall.
            bgTotal += 2
            if (isBackgroundPixel(scaled, x, 0)) bgMuestras++
            if (isBackgroundPixel(scaled, x, h - 1)) bgMuestras++
        }
        for (y in 0 until h step step) {
            bgTotal += 2
            if (isBackgroundPixel(scaled, 0, y)) bgMuestras++
            if (isBackgroundPixel(scaled, w - 1, y)) bgMuestras++
        }

        if (bgTotal == 0) return roundCorners(scaled)
        // This is an integer percentage, e.g. 180 background samples out of 200 gives 90; below 85
        // the logo is assumed to fill its frame and is left uncropped.
        val bgRatio = bgMuestras * 100 / bgTotal

        // Solo aplicar recorte si el borde tiene mucho fondo
        if (bgRatio < 85) return roundCorners(scaled)

        // Encontrar bounding box
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1

        // Only grid points are tested, so the box edges land on multiples of `step` and can miss
        // content by up to step-1 pixels.
        for (y in 0 until h step step) {
            for (x in 0 until w step step) {
                if (!isBackgroundPixel(scaled, x, y)) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }

        // If no foreground sample was found, maxX stays -1 and this returns; a box only one sample
        // wide or tall also returns here.
        if (maxX <= minX || maxY <= minY) return roundCorners(scaled)
        // Content reaching within one pixel of any edge means there is no margin to remove.
        if (minX <= 1 || minY <= 1 || maxX >= w - 2 || maxY >= h - 2) return roundCorners(scaled)

        // Añadir padding de 2px
        val padding = 2
        val cropLeft = (minX - padding).coerceAtLeast(0)
        val cropTop = (minY - padding).coerceAtLeast(0)
        // The +1 is needed because maxX is inclusive while the crop's right bound is exclusive,
        // e.g. maxX 300 gives cropRight 303.
        val cropRight = (maxX + padding + 1).coerceAtMost(w)
        val cropBottom = (maxY + padding + 1).coerceAtMost(h)

        val cropW = cropRight - cropLeft
        val cropH = cropBottom - cropTop
        if (cropW < 8 || cropH < 8) return roundCorners(scaled)

        val cropped = Bitmap.createBitmap(scaled, cropLeft, cropTop, cropW, cropH)
        return roundCorners(cropped)
    }

    private fun isBackgroundPixel(bitmap: Bitmap, x: Int, y: Int): Boolean {
        val pixel = bitmap.getPixel(x, y)
        // Alpha sits in the top byte of the packed ARGB int; below 16 the pixel is treated as
        // transparent.
        val a = pixel ushr 24 and 0xFF
        if (a < 16) return true
        val r = pixel ushr 16 and 0xFF
        val g = pixel ushr 8 and 0xFF
        val b = pixel and 0xFF
        // The pixel counts as near-white only when all three channels are at least 238.
        return r >= 238 && g >= 238 && b >= 238
    }

    /** Aplica esquinas redondeadas al bitmap */
    private fun roundCorners(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= 0 || h <= 0) return src
        // A fresh ARGB_8888 bitmap starts transparent, so the area outside the rounded rect stays
        // clear.
        val output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // The radius is 12% of the shorter side, e.g. a side of 200 gives 24.
        val radius = (minOf(w, h) * 0.12f)
        canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, paint)
        return output
    }
}
