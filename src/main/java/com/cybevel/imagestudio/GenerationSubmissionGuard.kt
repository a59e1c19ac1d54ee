package com.cybevel.imagestudio

import java.util.concurrent.atomic.AtomicBoolean

object GenerationSubmissionGuard {
    private val inFlight = AtomicBoolean(false)

    // Returns null when the submission may start, otherwise the message to show.
    fun tryStart(): String? {
        // compareAndSet checks and claims in one step, so two concurrent calls cannot both start.
        return if (inFlight.compareAndSet(false, true)) {
            null
        } else {
            "已经提交任务，请耐心等待效果图生成"
        }
    }

    /**
     * Must follow every started submission, failures included, or all later ones are refused.
     */
    fun finish() = inFlight.set(false)
}
