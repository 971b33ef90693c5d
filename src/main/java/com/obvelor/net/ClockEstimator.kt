package com.obvelor.net

import kotlin.math.abs

/**
 * Estimates the guest's clock offset relative to the host from NTP-style
 * probes. Maintains a windowed min-RTT sample selection plus a light EWMA
 * so [offsetNs] is stable once the network quiets down.
 */
class ClockEstimator(private val window: Int = 40) {
    /** Guest estimate of host monotonic minus guest monotonic, in nanoseconds. */
    @Volatile var offsetNs: Long? = null
        private set

    /** Half the RTT of the best recent sample — the error bound on [offsetNs]. */
    @Volatile var errorBoundNs: Long = Long.MAX_VALUE
        private set

    private class Sample(val offset: Long, val rtt: Long)

    private val samples = ArrayDeque<Sample>()

    /** Feed one probe: t1 guest send, t2 host recv, t3 host send, t4 guest recv. */
    @Synchronized
    fun add(t1: Long, t2: Long, t3: Long, t4: Long) {
        /**
         * Example: t1=0, t2=400, t3=500, t4=1000 gives rtt 900 and offset ((400)+(500-1000))/2 =
         * -50.
         */
        val rtt = (t4 - t1) - (t3 - t2)
        if (rtt < 0) return // negative RTT; skip the sample
        val offset = ((t2 - t1) + (t3 - t4)) / 2
        samples.addLast(Sample(offset, rtt))
        while (samples.size > window) samples.removeFirst()
        // Keep the lowest-RTT quarter (at least 3) of recent samples.
        val best = samples.sortedBy { it.rtt }.take(maxOf(3, samples.size / 4))
        /**
         * For an even count this picks the upper middle element.
         */
        val medianOffset = best.map { it.offset }.sorted()[best.size / 2]
        errorBoundNs = best.first().rtt / 2
        val current = offsetNs
        /**
         * 2_000_000 ns is 2 ms; smaller moves are smoothed, larger ones replace the estimate.
         */
        offsetNs = if (current == null || abs(medianOffset - current) > 2_000_000)
            medianOffset // large jump or first sample: take it directly
        else
            current + (medianOffset - current) / 5 // EWMA: alpha = 0.2
    }

    @Synchronized
    fun reset() {
        samples.clear()
        offsetNs = null
        errorBoundNs = Long.MAX_VALUE
    }
}
