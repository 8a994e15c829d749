/*
 * Polls a player's position, chosen by kind. Kind 1 shows a SoftwareDecoderActivity's time on its
 * seek bar and time text and polls again 500 ms later until the activity is released. Any other
 * kind clears a VlcPlayerView's positionPoller, advances its start-position seek and asks for
 * another poll 350 ms later while that seek is still pending.
 */
package tasks;

import app.cache.VlcPlayerView;
import co.jalrevex.mobotv.SoftwareDecoderActivity;
import kotlin.ranges.RangesKt;

public final class PositionPoller implements Runnable {

    public final int kind;
    public final Object target;

    public PositionPoller(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            SoftwareDecoderActivity activity = (SoftwareDecoderActivity) target;
            if (activity.released || activity.mediaPlayer == null) return;
            long time = RangesKt.coerceAtLeast(activity.mediaPlayer.getTime(), 0L);
            long length = RangesKt.coerceAtLeast(activity.mediaPlayer.getLength(), 0L);
            activity.seekBar.setMax((int) (length / 1000L));
            activity.seekBar.setProgress((int) (time / 1000L));
            activity.timeText.setText(SoftwareDecoderActivity.formatTime(activity, time) + " / "
                    + SoftwareDecoderActivity.formatTime(activity, length));
            activity.seekBar.postDelayed(this, 500L);
        } else {
            VlcPlayerView view = (VlcPlayerView) target;
            view.positionPoller = null;
            view.applyInitialSeek();
            // schedulePoll itself posts nothing once the start seek is done or the view is closed.
            view.schedulePoll(350L);
        }
    }
}
