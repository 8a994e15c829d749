/*
 * Runs work for a SoftwareDecoderActivity, chosen by kind. Kind 0 hides the player controls. Any
 * other kind clears pendingSync, runs a seek sync, and asks for another sync 350 ms later only
 * while the sync throttle exists and is enabled, so this loop ends once ProbeThrottle turns
 * it off.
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
            contextActivity.pendingSync = null;
            contextActivity.runSeekSync();
            ProbeThrottle throttle = contextActivity.syncState;
            if (throttle != null && throttle.enabled) {
                contextActivity.scheduleSeekSync(350L);
            }
        } else {
            contextActivity.setControlsVisible(false);
        }
    }
}
