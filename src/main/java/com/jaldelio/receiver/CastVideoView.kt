package com.jaldelio.receiver

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

/**
 * TextureView that hands its [Surface] to [onSurfaceReady] / [onSurfaceGone] and
 * scales the video to fit or fill the view with a [Matrix], keeping its aspect ratio.
 */
class CastVideoView(context: Context) : TextureView(context) {

    private var surface: Surface? = null
    private var videoW = 0
    private var videoH = 0
    private var fillMode = false

    var onSurfaceReady: ((Surface) -> Unit)? = null
    var onSurfaceGone: ((Surface) -> Unit)? = null

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                // Any earlier Surface is released before a new one is created for the new texture.
                surface?.release()
                val s = Surface(st)
                // surface is assigned only after the callback, so currentSurface() inside the
                // callback does not yet return s.
                onSurfaceReady?.invoke(s)
                surface = s
                updateTransform()
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
                updateTransform()
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // The consumer is told before release, so it can stop rendering into the Surface
                // first.
                surface?.let { onSurfaceGone?.invoke(it) }
                surface?.release()
                surface = null
                return true // the SurfaceTexture may be released now
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
        }

        // Posted so the transform uses the final size after the layout pass finishes.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> post { updateTransform() } }
    }

    fun setVideoSize(w: Int, h: Int) {
        videoW = w
        videoH = h
        post { updateTransform() }
    }

    /** true = crop-to-fill, keeping aspect (no squish), overflow clipped;
     *  false = full-frame aspect fit. */
    fun setFillMode(fill: Boolean) {
        fillMode = fill
        post { updateTransform() }
    }

    fun currentSurface(): Surface? = surface

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { updateTransform() }
    }

    private fun updateTransform() {
        val vw = width.toFloat()
        val vh = height.toFloat()
        // The transform is skipped until both the view and video sizes are known.
        if (vw <= 0f || vh <= 0f || videoW <= 0 || videoH <= 0) return

        // Fit (black bars) or fill (crop) — either way keep the stream's aspect.
        val scale = if (fillMode) maxOf(vw / videoW, vh / videoH)
        else minOf(vw / videoW, vh / videoH)
        val contentW = videoW * scale
        val contentH = videoH * scale

        val matrix = Matrix()
        // By default the texture is stretched to the view, so this rescales about the centre.
        // Example: a 1080x1920 video in a 1920x1080 view fits at scale 0.5625, giving sx ≈ 0.316
        // and sy = 1. Fill uses 1.778, giving sx = 1 and sy ≈ 3.16, so the overflow is cropped.
        matrix.setScale(contentW / vw, contentH / vh, vw / 2f, vh / 2f)
        setTransform(matrix)
    }
}
