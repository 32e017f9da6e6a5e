/*
 * Draws an image as an animated gold logo: the drawable is turned into a bitmap, stretched to the
 * view size and used as an alpha mask, four blurred glow bitmaps are built from it in advance, and
 * each frame draws those glows under a sweeping gradient cut to the mask. setImageDrawable,
 * onSizeChanged and onAttachedToWindow all lead into rebuildBitmaps, which needs both a source
 * bitmap and a nonzero size before it allocates anything. onDraw uses the mask, gold buffer,
 * gradient and glow list that the rebuild leaves behind, and falls back to plain ImageView drawing
 * while any of the first three is null. onDetachedFromWindow recycles the derived bitmaps but
 * keeps the source, so a reattach can rebuild them.
 */
package com.jaldelio.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.exp

class LightLogoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    /**
     * Bitmap form of the current drawable, kept across detach as the input to every rebuild; it
     * may be the drawable's own bitmap, and nothing here recycles it.
     */
    private var sourceBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    /**
     * View-sized offscreen buffer that onDraw clears and repaints each frame before copying it to
     * the view.
     */
    private var goldBitmap: Bitmap? = null
    private var gradient: LinearGradient? = null
    /**
     * Length in pixels of the gradient, 1.6 times the view width; onDraw halves it to centre the
     * gradient on the highlight.
     */
    private var gradientSpan = 0f
    /**
     * The sweep phase counts from construction, so it depends on how long the view has existed,
     * not on when it became visible.
     */
    private val startedAt = SystemClock.elapsedRealtime()
    /**
     * Seconds per full sweep cycle, including the idle stretch where the highlight rests off an
     * edge.
     */
    private val sweepPeriod = 5.6f
    private val gradientMatrix = Matrix()
    private val gradientPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * DST_IN keeps the buffer's pixels only where the drawn bitmap has alpha, which is how the
     * mask cuts the gold to the logo shape.
     */
    private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val glowLayers = mutableListOf<GlowLayer>()
    private val glowPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * SRC_ATOP paints only over pixels the buffer already covers and leaves their alpha unchanged.
     */
    private val sheenPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // toBitmap returns null for a null drawable or one without an intrinsic size, and the
        // rebuild then drops the mask so drawing falls back.
        sourceBitmap = drawable.toBitmap()
        rebuildBitmaps()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildBitmaps()
    }

    /**
     * Called from setImageDrawable, onSizeChanged and onAttachedToWindow because any can come
     * first. It builds nothing until both a source and a size exist.
     */
    private fun rebuildBitmaps() {
        // Without a source the view goes back to the plain ImageView drawing.
        val source = sourceBitmap ?: run { maskBitmap?.recycle(); maskBitmap = null; return }
        val targetWidth = width
        val targetHeight = height
        // Before the first layout the size is zero; the call returns with the old bitmaps
        // untouched, and onSizeChanged calls again once a size exists.
        if (targetWidth <= 0 || targetHeight <= 0) {
            return
        }

        // Each rebuild allocates a fresh set of view-sized bitmaps, so the previous set is
        // recycled first rather than left holding native pixel memory.
        maskBitmap?.recycle()
        goldBitmap?.recycle()
        glowLayers.forEach { it.bitmap.recycle() }
        glowLayers.clear()
        // Stretched to the exact view size, so the aspect ratio is not kept. Its alpha is the
        // shape that clips the gold and seeds every glow.
        // At the same size the scaler may return the source itself, which is not the view's to
        // recycle, so the mask is then a copy.
        maskBitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
            .let { if (it === source) it.copy(Bitmap.Config.ARGB_8888, false) else it }
        goldBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        gradientSpan = targetWidth * 1.6f
        // The gradient's 0.50 stop sits at its centre; onDraw shifts the whole gradient so that
        // stop lands on the highlight's x position.
        gradient = LinearGradient(
            0f,
            0f,
            gradientSpan,
            0f,
            intArrayOf(0xFF8A5419.toInt(), 0xFFD9902E.toInt(), 0xFFFFCF73.toInt(), 0xFFFFF6DA.toInt(), 0xFFFFC765.toInt(), 0xFFCC7C24.toInt(), 0xFF744313.toInt()),
            floatArrayOf(0f, 0.22f, 0.40f, 0.50f, 0.60f, 0.78f, 1f),
            Shader.TileMode.CLAMP,
        )
        // Layers are built widest blur first and drawn in list order, so the tighter halos sit on
        // top of the broad ones.
        addGlowLayer(color = 0xFFFF6F16.toInt(), alpha = 126, blur = 68f)
        addGlowLayer(color = 0xFFFFA638.toInt(), alpha = 132, blur = 38f)
        addGlowLayer(color = 0xFFFFD980.toInt(), alpha = 116, blur = 18f)
        addGlowLayer(color = 0xFFFFF1CF.toInt(), alpha = 92, blur = 8f)
        // Starts the frame loop; from then on onDraw keeps it going by posting its own next
        // redraw.
        postInvalidateOnAnimation()
    }

    private fun addGlowLayer(color: Int, alpha: Int, blur: Float, offsetY: Int = 0) {
        val mask = maskBitmap ?: return
        // Padding leaves room for the blur beyond the mask edges so it is not cut off: blur 68
        // gives 170 pixels, while blur 8 gives 20 and is raised to the minimum of 24.
        val pad = (blur * 2.5f).toInt().coerceAtLeast(24)
        val bitmap = Bitmap.createBitmap(mask.width + pad * 2, mask.height + pad * 2 + abs(offsetY), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(pad.toFloat(), (pad + offsetY).toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            // SRC_IN replaces each mask pixel's colour with the given colour but keeps the mask's
            // alpha; the mask filter then blurs that alpha outward and the paint alpha scales it.
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            this.alpha = alpha
            maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawBitmap(mask, 0f, 0f, paint)
        glowLayers += GlowLayer(bitmap, pad)
    }

    override fun onDraw(canvas: Canvas) {
        val mask = maskBitmap
        val gold = goldBitmap
        val shader = gradient
        if (mask == null || gold == null || shader == null) {
            super.onDraw(canvas)
            return
        }

        // Smoothstep-eased sweep position of the highlight across the logo
        val elapsedSeconds = (SystemClock.elapsedRealtime() - startedAt) / 1000f
        // Maps the position within a cycle onto 0..1 across the window from 10% to 84% of the
        // period, which with 5.6 s is 0.56 s to about 4.70 s; clamping holds the highlight off one
        // edge before that window and off the other after it.
        val normalized = (((elapsedSeconds % sweepPeriod) / sweepPeriod) - 0.10f) / 0.74f
        val coerced = normalized.coerceIn(0f, 1f)
        val eased = coerced * coerced * (3f - (2f * coerced))
        // The highlight moves from -0.35 to 1.45 times the width; at mid-sweep, eased 0.5 with
        // width 1000 gives hotX 550.
        val hotX = (width * -0.35f) + (eased * width * 1.8f)
        // Continuing the example with span 1600, the shift is 550 - 800 = -250, which puts the
        // gradient's 0.50 stop at x 550.
        gradientMatrix.setTranslate(hotX - (gradientSpan * 0.5f), 0f)
        shader.setLocalMatrix(gradientMatrix)

        val distance = (hotX - width * 0.5f) / (width * 0.38f)
        // Gaussian falloff that is 1 with the highlight at the centre; at the starting edge
        // distance is about -2.24 and strength about 0.007, so glow alpha runs from 188 up to 255.
        val glintStrength = exp(-(distance * distance)).toFloat()
        glowPaint.alpha = (188 + 67 * glintStrength).toInt().coerceIn(0, 255)
        // Each glow is drawn at minus its padding so its mask area lines up with the view origin;
        // the padded border reaches past the view bounds.
        glowLayers.forEach { glow ->
            canvas.drawBitmap(glow.bitmap, -glow.padding.toFloat(), -glow.padding.toFloat(), glowPaint)
        }

        val layer = Canvas(gold)
        // The buffer is reused across frames, so the previous frame is cleared first.
        layer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        gradientPaint.shader = shader
        layer.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)
        // A vertical gradient laid over the gold through SRC_ATOP to shade it from top to bottom.
        sheenPaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            height.toFloat(),
            intArrayOf(0x66FFF8DF, 0x00FFD678, 0x22000000),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP,
        )
        layer.drawRect(0f, 0f, width.toFloat(), height.toFloat(), sheenPaint)
        // Applied last so the mask cuts both gradient layers together to the logo's alpha.
        layer.drawBitmap(mask, 0f, 0f, maskPaint)

        canvas.drawBitmap(gold, 0f, 0f, bitmapPaint)
        // Schedules the next frame about 33 ms later, roughly 30 redraws per second, for as long
        // as the view keeps being drawn.
        postInvalidateDelayed(33L)
    }

    private fun Drawable?.toBitmap(): Bitmap? {
        if (this == null) {
            return null
        }
        if (this is BitmapDrawable) {
            // Hands back the drawable's own bitmap rather than a copy; rebuildBitmaps copies it
            // when the scaler returns it unchanged, so it is never recycled.
            return bitmap
        }
        // A drawable without an intrinsic size cannot be drawn into a fixed-size bitmap, so it
        // gives null.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return null
        }
        return Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }
    }

    private data class GlowLayer(
        val bitmap: Bitmap,
        val padding: Int,
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching frees the bitmaps; at an unchanged size onSizeChanged does not rebuild them.
        rebuildBitmaps()
    }

    override fun onDetachedFromWindow() {
        // Frees the derived bitmaps and nulls the mask and gold buffer so onDraw falls back until
        // onAttachedToWindow rebuilds them; the source and gradient are kept.
        glowLayers.forEach { it.bitmap.recycle() }
        glowLayers.clear()
        maskBitmap?.recycle()
        maskBitmap = null
        goldBitmap?.recycle()
        goldBitmap = null
        super.onDetachedFromWindow()
    }
}
