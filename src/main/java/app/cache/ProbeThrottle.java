/*
 * Decides whether a new probe may start: a probe is allowed only after the previous one failed, at
 * most once per 750 ms, and only until 45 seconds after construction. Once the requested position
 * comes near the end of the content or that deadline passes, enabled is cleared and every later
 * call returns false.
 */
package app.cache;

public final class ProbeThrottle {
    public Long lastAttemptMs;
    public boolean enabled;
    public final long minIntervalMs = 750;
    public final long deadlineMs;
    public final long contentLength;

    public ProbeThrottle(long contentLength, long nowMs) {
        this.contentLength = contentLength;
        this.deadlineMs = nowMs + 45000;
        this.enabled = contentLength > 0;
    }

    public final boolean tryAcquire(long toByte, boolean probeFailed, long nowMs) {
        if (!enabled) return false; // probing permanently off

        // No known length, or already within the last 2000 bytes: stop probing for good.
        if (!(contentLength > 0 && (toByte <= 0 || toByte < contentLength - 2000L))) {
            // With contentLength 10000, a toByte of 7999 passes and 8000 switches probing off; a
            // toByte of zero or below always passes this check.
            enabled = false;
            return false;
        }

        // Deadline passed: stop probing for good.
        if (nowMs >= deadlineMs) {
            enabled = false;
            return false;
        }
        
        if (!probeFailed) return false;
        // A null lastAttemptMs means no probe has been granted yet, so the first failed probe is
        // never held back by the interval.
        if (lastAttemptMs != null && (nowMs - lastAttemptMs) < minIntervalMs) return false;
        
        lastAttemptMs = nowMs;
        return true;
    }
}
