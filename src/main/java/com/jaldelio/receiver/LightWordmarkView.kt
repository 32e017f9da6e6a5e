/*
 * Draws text with an animated gold sweep over a glow bitmap built in advance. onSizeChanged draws
 * the text layout into a padded bitmap in several shadow passes and creates a horizontal gradient
 * 1.6 times the view width. Each onDraw finds an eased highlight position on a 5.6 s cycle, fades
 * the glow with a Gaussian of the highlight's distance from the centre, and draws the layout with
 * the gradient shifted so its centre stop sits on the highlight. Both passes change the view's own
 * text paint, so each sets shader, colour and shadow before drawing.
 */
package com.jaldelio.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.exp

class LightWordmarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {
    private val start = SystemClock.elapsedRealtime()
    private val sweepPeriod = 5.6f
    private var sweepShader: LinearGradient? = null
    private var shaderSpan = 0f
    private var glow: Bitmap? = null
    private var glowPad = 0
    private val shaderMatrix = Matrix()
    private val glowPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size skips the rebuild and keeps the previous glow and shader.
        if (w <= 0 || h <= 0) return
        // layout can still be null at this point, in which case buildGlow leaves glow null and
        // onDraw draws the text without it.
        buildGlow(w, h)
        shaderSpan = w * 1.6f
        sweepShader = LinearGradient(
            0f,
            0f,
            shaderSpan,
            0f,
            intArrayOf(0xFF8A5A1E.toInt(), 0xFFE8A63C.toInt(), 0xFFFFD98A.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFD27A.toInt(), 0xFFD98E2A.toInt(), 0xFF7C4A15.toInt()),
            floatArrayOf(0f, 0.22f, 0.42f, 0.50f, 0.58f, 0.78f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    private fun buildGlow(w: Int, h: Int) {
        glow?.recycle()
        glow = null
        // Padding grows with the text height but is never below 88 pixels, leaving room for the
        // widest shadow radius of 84.
        val pad = h.coerceAtLeast(88)
        val bmp = Bitmap.createBitmap(w + pad * 2, h + pad * 2, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.translate(pad.toFloat(), pad.toFloat())
        val laid = layout ?: run {
            bmp.recycle()
            return
        }
        // These passes change the view's own text paint; onDraw sets shader, colour and shadow
        // again before its text draw.
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        // The first pass adds a dark drop shadow 18 pixels down; the next three add centred halos
        // from widest to narrowest, and each pass also draws the text itself.
        paint.setShadowLayer(26f, 0f, 18f, 0xC6000000.toInt())
        laid.draw(c)
        paint.setShadowLayer(84f, 0f, 0f, 0x99FF7A1E.toInt())
        laid.draw(c)
        paint.setShadowLayer(52f, 0f, 0f, 0xE6FF9E38.toInt())
        laid.draw(c)
        paint.setShadowLayer(24f, 0f, 0f, 0xFFFFE8B4.toInt())
        laid.draw(c)
        // A final plain pass leaves solid text on top of the halos and clears the shadow from the
        // shared paint.
        paint.clearShadowLayer()
        paint.color = 0xFFFFFFFF.toInt()
        laid.draw(c)
        glow = bmp
        glowPad = pad
    }

    override fun onDraw(canvas: Canvas) {
        val l = layout ?: return
        val w = width.toFloat()

        // Smoothstep-eased sweep position of the highlight across the text
        val elapsedSeconds = (SystemClock.elapsedRealtime() - start) / 1000f
        val t = (((elapsedSeconds % sweepPeriod) / sweepPeriod) - 0.10f) / 0.74f
        val clamped = t.coerceIn(0f, 1f)
        val eased = clamped * clamped * (3f - (2f * clamped))
        // The highlight moves from -0.35 to 1.45 times the width; with w 500 at mid-sweep, eased
        // 0.5 gives hotX 275.
        val hotX = (-0.35f * w) + (eased * w * 1.8f)
        val d = (hotX - w * 0.5f) / (w * 0.40f)
        val glint = exp(-(d * d)).toFloat()
        val g = glow
        if (g != null) {
            // Glint is 1 with the highlight centred, giving alpha 255; far off the text it nears 0
            // and alpha settles near 200.
            glowPaint.alpha = (200 + 55 * glint).toInt().coerceIn(0, 255)
            canvas.drawBitmap(g, (-glowPad).toFloat(), (-glowPad).toFloat(), glowPaint)
        }

        val shader = sweepShader
        if (shader != null) {
            // Shifts the gradient by half of shaderSpan less than hotX, which puts its 0.50 stop
            // on the highlight.
            shaderMatrix.setTranslate(hotX - (shaderSpan * 0.5f), 0f)
            shader.setLocalMatrix(shaderMatrix)
            paint.clearShadowLayer()
            paint.color = 0xFFFFFFFF.toInt()
            paint.shader = shader
            // Drawing the layout directly with the shader set stands in for TextView's own
            // drawing; the shader is cleared afterwards so later uses of the paint are unaffected.
            l.draw(canvas)
            paint.shader = null
        } else {
            super.onDraw(canvas)
        }
        // Requests the next frame, so the sweep keeps running while the view is drawn.
        postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // With glow null, later frames draw the text without a glow.
        glow?.recycle()
        glow = null
    }
}
