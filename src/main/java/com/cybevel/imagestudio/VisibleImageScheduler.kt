/*
 * Runs queued image loads one at a time, starting each only when enough of its target view shows
 * inside the scroll view. Both enqueue and every scroll event call pump, which starts the first
 * unstarted visible entry in queue order. A load's done callback goes through activity.ui to clear
 * the busy flag and pump again. Once the scroll view detaches, no further load starts.
 */
package com.cybevel.imagestudio

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import kotlin.math.max
import kotlin.math.min

/** Loads queued images one at a time, starting only those visible inside the scroll view. */
class VisibleImageScheduler(
    private val activity: MainActivity,
    private val scrollView: ScrollView
) {
    /**
     * started marks an entry as taken so its load never runs twice; entries stay in the list after
     * they start.
     */
    private data class Entry(
        val target: View,
        val load: (done: () -> Unit) -> Unit,
        var started: Boolean = false
    )

    private val entries = mutableListOf<Entry>()
    /**
     * Set while a load runs, so at most one load is in flight.
     */
    private var loading = false
    /**
     * Cleared on detach and never set back, so reattaching does not resume loading.
     */
    private var active = true
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { pump() }

    init {
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        scrollView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit

            override fun onViewDetachedFromWindow(view: View) {
                active = false
                if (scrollView.viewTreeObserver.isAlive) {
                    scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                }
            }
        })
    }

    fun enqueue(target: View, load: (done: () -> Unit) -> Unit) {
        entries += Entry(target, load)
        // The visibility check is posted, so it runs after enqueue returns rather than inside it.
        scrollView.post { pump() }
    }

    private fun pump() {
        if (!active || loading) return
        val next = entries.firstOrNull { !it.started && visible(it.target) } ?: return
        next.started = true
        loading = true
        // If a load never calls done, loading stays true and no later entry starts.
        next.load {
            activity.ui {
                loading = false
                pump()
            }
        }
    }

    private fun visible(view: View): Boolean {
        if (!view.isShown) return false
        val scroll = Rect()
        val item = Rect()
        if (!scrollView.getGlobalVisibleRect(scroll) || !view.getGlobalVisibleRect(item)) return false
        // Overlap of the two rects; a scroll view spanning 100 to 900 and an item spanning 850 to
        // 1200 gives 900 - 850 = 50.
        val visibleHeight = min(scroll.bottom, item.bottom) - max(scroll.top, item.top)
        return visibleHeight >= activity.dp(24)
    }
}
