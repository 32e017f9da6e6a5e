/*
 * Tiles its children by a stream count: one fills the view, two sit side by side, and three or
 * four share a 2×2 grid. setStreamCount stores the count and requests layout. onMeasure and
 * onLayout each rebuild the same cells from the current size: measure sets children visible or
 * GONE and sizes them exactly, and layout places them.
 */
package com.jaldelio.receiver

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class CastGridLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    private val gap = 0
    private var streamCount = 0

    fun setStreamCount(n: Int) {
        if (streamCount == n) return
        streamCount = n
        requestLayout()
    }

    fun getStreamCount(): Int = streamCount

    private fun cells(w: Int, h: Int): List<Rect> = when {
        streamCount <= 0 -> emptyList()
        streamCount == 1 -> listOf(Rect(0, 0, w, h))
        streamCount == 2 -> {
            // Halving floors, so the right cell takes the odd pixel: w=1921 gives cw=960, with
            // cells 0..960 and 960..1921. The floor of 1 px still applies when w is 0.
            val cw = ((w - gap) / 2).coerceAtLeast(1)
            listOf(Rect(0, 0, cw, h), Rect(cw + gap, 0, w, h))
        }
        else -> {
            val cw = ((w - gap) / 2).coerceAtLeast(1)
            val ch = ((h - gap) / 2).coerceAtLeast(1)
            val all = listOf(
                Rect(0, 0, cw, ch), Rect(cw + gap, 0, w, ch),
                Rect(0, ch + gap, cw, h), Rect(cw + gap, ch + gap, w, h),
            )
            // Any count above four still yields four cells, so a fifth child and later ones stay
            // GONE.
            if (streamCount == 3) all.take(3) else all // 3 → 2×2 with one empty slot
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)

        val slots = cells(w, h)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Child i takes cell i only while i is below both the count and the number of cells.
            if (i < streamCount && i < slots.size) {
                child.visibility = VISIBLE
                val cell = slots[i]
                child.measure(
                    MeasureSpec.makeMeasureSpec(cell.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell.height(), MeasureSpec.EXACTLY),
                )
            } else {
                child.visibility = GONE
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        // Cells are rebuilt from the layout bounds rather than kept from onMeasure.
        val slots = cells(w, h)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (i < streamCount && i < slots.size) {
                val cell = slots[i]
                child.layout(cell.left, cell.top, cell.right, cell.bottom)
            }
        }
    }
}
