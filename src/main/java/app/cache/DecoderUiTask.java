/*
 * Runs work for a SoftwareDecoderActivity, chosen by kind. Kind 0 hides the player controls. Any
 * other kind clears probeRunnable, runs a probe, and asks for another probe 350 ms later only
 * while the probe throttle exists and is enabled, so this loop ends once ProbeThrottle turns
 * probing off.
 */
package app.cache;

import co.jalrevex.mobotv.SoftwareDecoderActivity;

public final class DecoderUiTask implements Runnable {

    public final int kind;
    public final SoftwareDecoderActivity contextActivity;

    public DecoderUiTask(SoftwareDecoderActivity contextActivity, int kind) {
        this.kind = kind;
        this.contextActivity = contextActivity;
    }

    @Override
    public final void run() {

        if (kind != 0) {
            contextActivity.probeRunnable = null;
            contextActivity.runProbe();
            ProbeThrottle throttle = contextActivity.probeThrottle;
            if (throttle != null && throttle.enabled) {
                contextActivity.scheduleProbe(350L);
            }
        } else {
            contextActivity.setControlsVisible(false);
        }
    }
}
