package com.jaldelio.receiver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated backdrop for the idle / waiting screen: the bundled `waiting_bg` photo, slowly
 * zoomed and drifted, under a breathing warm haze and two counter-sweeping light beams,
 * finished with a vignette and top/bottom scrims.
 *
 * All motion is time-based off [android.os.SystemClock.elapsedRealtime], so it stays
 * frame-rate independent.
 */
class AmbientBackdropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var photo: Bitmap? = null

    private val photoPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val glowPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val beamPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val topPaint = Paint()
    private val bottomPaint = Paint()
    private val centerPaint = Paint()
    private val hazePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val gradePaint = Paint().apply { color = 0x3D060A12 } // translucent blue-black grade over the photo
    private val warmBeamPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val coolBeamPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val centerRect = RectF()
    private val hazeRect = RectF()
    private val scratchRect = RectF()
    private val matrix = Matrix()
    /**
     * Animation time is measured from construction, so every phase below starts at zero when the
     * view is created.
     */
    private val start = SystemClock.elapsedRealtime()

    private val topScrim = RectF()
    private val bottomScrim = RectF()
    private var glow: Bitmap? = null
    private var beam: Bitmap? = null
    private var lastDraw = 0L

    init {
        glow = makeGlow(256)
        beam = makeBeam(512)
        // SRC_IN keeps each bitmap's alpha and replaces its colour, so the white glow and beam
        // bitmaps take on these tints.
        hazePaint.colorFilter = PorterDuffColorFilter(0xFFFFAE5E.toInt(), PorterDuff.Mode.SRC_IN)
        warmBeamPaint.colorFilter = PorterDuffColorFilter(0xFFFFC179.toInt(), PorterDuff.Mode.SRC_IN)
        coolBeamPaint.colorFilter = PorterDuffColorFilter(0xFF8FD4FF.toInt(), PorterDuff.Mode.SRC_IN)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        topScrim.set(0f, 0f, w.toFloat(), h * 0.30f)
        bottomScrim.set(0f, h * 0.50f, w.toFloat(), h.toFloat())
        topPaint.shader = LinearGradient(0f, 0f, 0f, topScrim.bottom, 0x4D000000, 0x00000000, Shader.TileMode.CLAMP)
        bottomPaint.shader = LinearGradient(0f, bottomScrim.top, 0f, bottomScrim.bottom, 0x00000000, 0xCC000000.toInt(), Shader.TileMode.CLAMP)
        centerRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // Clear out to 52% of the radius, then darkening to about 65% black at the rim. For a
        // 1920x1080 view the radius is 1536 px and the clear core reaches about 799 px.
        centerPaint.shader = RadialGradient(
            w / 2f, h * 0.48f, maxOf(w, h) * 0.80f,
            intArrayOf(0x00000000, 0x00000000, 0x4D000000, 0xA6000000.toInt()),
            floatArrayOf(0f, 0.52f, 0.80f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The photo is decoded only while none is held, so later size changes reuse the first
        // decode.
        if (photo == null) loadPhoto(w, h)
    }

    private fun loadPhoto(viewW: Int, viewH: Int) {
        // If the decode fails, photo stays null and onDraw falls back to a solid fill.
        photo = runCatching {
            // Halve the decode size until it fits the panel (at least 1920x1080), so the
            // image is never decoded at full resolution.
            val decodeOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This bounds-only pass returns no bitmap and fills only outWidth and outHeight.
            BitmapFactory.decodeResource(resources, R.drawable.waiting_bg, decodeOptions)
            var sample = 1
            // Example: a 4000x3000 image on a 1920x1080 view gives 4000 > 1920, then 2000 > 1920,
            // then 1000 and 750 fit, so sample = 4.
            while (decodeOptions.outWidth / sample > maxOf(viewW, 1920) || decodeOptions.outHeight / sample > maxOf(viewH, 1080)) sample *= 2
            val decode = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeResource(resources, R.drawable.waiting_bg, decode)
        }.getOrNull()
    }

    /** Soft radial light pool, drawn once and tinted at draw time. */
    private fun makeGlow(size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha runs from 0x66 at the centre to 0x22 at 45% of the radius, then to fully
            // transparent at the edge.
            shader = RadialGradient(size / 2f, size / 2f, size / 2f, intArrayOf(0x66FFFFFF, 0x22FFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, glowPaint)
        return bitmap
    }

    /**
     * One light beam: a vertical band that is brightest in the middle and fades out
     * toward both side edges. It is tinted and rotated at draw time.
     */
    private fun makeBeam(size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val gradient = Paint().apply {
            shader = LinearGradient(
                0f, 0f, size.toFloat(), 0f,
                intArrayOf(0x00FFFFFF, 0x14FFFFFF, 0x00FFFFFF),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // The peak alpha is only 0x14, and the draw-time paint alpha scales it further, so the
        // beams stay faint.
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), gradient)
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val now = SystemClock.elapsedRealtime()
        val t = (now - start) / 1000f

        // --- Photo: slow Ken-Burns zoom + drift, centre-cropped to fill the screen;
        // a solid fill if it could not be loaded.
        photo?.let { p ->
            val zoom = 1.06f + 0.022f * sin(t / 9f)
            // Using the larger ratio makes the image cover the view. Zoom is at least 1.038, which
            // leaves at least 1.9% overflow per side. Drift is at most 1.2% of w and 1.0% of h, so
            // no edge is ever exposed.
            val fit = maxOf(w / p.width, h / p.height) * zoom
            val dx = 0.012f * w * sin(t / 11f)
            val dy = 0.010f * h * cos(t / 13f)
            matrix.setScale(fit, fit)
            matrix.postTranslate((w - p.width * fit) / 2f + dx, (h - p.height * fit) / 2f + dy)
            canvas.drawBitmap(p, matrix, photoPaint)
        } ?: canvas.drawColor(0xFF07101C.toInt())
        // The grade is also applied over the solid fallback.
        canvas.drawRect(0f, 0f, w, h, gradePaint)

        // --- Breathing warm haze just above the centre.
        glow?.let { g ->
            val pulse = 0.5f + 0.5f * sin(t / 2.6f)
            val scale = 0.52f * w
            hazeRect.set(w * 0.5f - scale, h * 0.42f - scale * 0.62f, w * 0.5f + scale, h * 0.42f + scale * 0.62f)
            // The haze alpha swings between 22 and 42.
            hazePaint.alpha = (22 + 20 * pulse).toInt()
            canvas.drawBitmap(g, null, hazeRect, hazePaint)
        }

        // --- A warm diagonal beam sweeps left to right every 13 s.
        beam?.let { b ->
            val beamWidth = w * 0.62f; val beamHeight = h * 1.90f
            // phase runs from 0 to 1 over 13 s. x goes from -beamWidth to w + beamWidth, so each
            // sweep starts and ends fully off screen.
            val phase = (t % 13f) / 13f
            val x = -beamWidth + (w + beamWidth * 2f) * phase
            scratchRect.set(x, (h - beamHeight) / 2f, x + beamWidth, (h + beamHeight) / 2f)
            canvas.save()
            // The rotation is about the beam's own centre. The 1.9x height keeps the tilted band
            // spanning top to bottom.
            canvas.rotate(-18f, x + beamWidth / 2f, h / 2f)
            warmBeamPaint.alpha = 72
            canvas.drawBitmap(b, null, scratchRect, warmBeamPaint)
            canvas.restore()
        }
        // --- A second cooler beam, counter-sweeping, for depth — slower and fainter.
        beam?.let { b ->
            val beamWidth = w * 0.40f; val beamHeight = h * 1.90f
            // Inverting the phase makes this beam travel right to left, with a 19 s period.
            val phase = 1f - (t % 19f) / 19f
            val x = -beamWidth + (beamWidth * 2f + w) * phase
            scratchRect.set(x, (h - beamHeight) / 2f, x + beamWidth, (h + beamHeight) / 2f)
            canvas.save(); canvas.rotate(14f, x + beamWidth / 2f, h / 2f)
            coolBeamPaint.alpha = 48
            canvas.drawBitmap(b, null, scratchRect, coolBeamPaint)
            canvas.restore()
        }

        // The vignette and scrims are drawn last, so they also darken the haze and beams.
        canvas.drawRect(centerRect, centerPaint)
        canvas.drawRect(topScrim, topPaint)
        canvas.drawRect(bottomScrim, bottomPaint)

        // Keep animating while shown, at most about every 33 ms.
        if (isShown) {
            val since = now - lastDraw
            // lastDraw advances only on the immediate path. A frame that comes too early waits out
            // the rest of the 33 ms, capping the loop at about 30 fps.
            if (since >= 33L) { lastDraw = now; postInvalidateOnAnimation() } else postInvalidateDelayed(33L - since)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching frees the bitmaps, so a view attached again rebuilds them; the photo is
        // decoded here when the size is unchanged, else in onSizeChanged.
        if (glow == null) glow = makeGlow(256)
        if (beam == null) beam = makeBeam(512)
        if (photo == null && width > 0 && height > 0) loadPhoto(width, height)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        photo?.recycle()
        glow?.recycle()
        beam?.recycle()
        // Null bitmaps are built again in onAttachedToWindow, the photo also in onSizeChanged.
        photo = null
        glow = null
        beam = null
    }
}
