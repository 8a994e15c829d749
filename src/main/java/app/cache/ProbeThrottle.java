/*
 * Decides whether the start-position seek may be tried again: a seek is allowed only while the
 * player is seekable, at most once per 750 ms, and only until 45 seconds after construction. Once
 * the playback position comes near the target or that deadline passes, enabled is cleared and
 * every later call returns false.
 */
package app.cache;

public final class ProbeThrottle {
    public Long lastAttemptMs;
    public boolean enabled;
    public final long minIntervalMs = 750;
    public final long deadlineMs;
    public final long targetPositionMs;

    public ProbeThrottle(long targetPositionMs, long nowMs) {
        this.targetPositionMs = targetPositionMs;
        this.deadlineMs = nowMs + 45000;
        this.enabled = targetPositionMs > 0;
    }

    public final boolean tryAcquire(long positionMs, boolean seekable, long nowMs) {
        if (!enabled) return false; // seeking permanently off

        // No target, or already within the last 2000 ms before it: stop seeking for good.
        if (!(targetPositionMs > 0 && (positionMs <= 0 || positionMs < targetPositionMs - 2000L))) {
            // With targetPositionMs 10000, a positionMs of 7999 passes and 8000 switches seeking
            // off; a positionMs of zero or below always passes this check.
            enabled = false;
            return false;
        }

        // Deadline passed: stop seeking for good.
        if (nowMs >= deadlineMs) {
            enabled = false;
            return false;
        }
        
        if (!seekable) return false;
        // A null lastAttemptMs means no seek has been granted yet, so the first seekable call is
        // never held back by the interval.
        if (lastAttemptMs != null && (nowMs - lastAttemptMs) < minIntervalMs) return false;
        
        lastAttemptMs = nowMs;
        return true;
    }
}
