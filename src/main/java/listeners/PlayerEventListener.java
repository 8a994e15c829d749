/*
 * Receives libVLC player events, chosen by kind. Kind 1 drives a SoftwareDecoderActivity: the
 * loader shows while opening or buffering, playing hides it, clears the status and picks an audio
 * track, and an error or the end shows a message or the controls. Any other kind updates a
 * VlcPlayerView's buffering, completed, error and buffer percent, which its state call reports.
 */
package listeners;

import android.view.View;

import app.cache.VlcPlayerView;
import co.jalrevex.mobotv.SoftwareDecoderActivity;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerEventListener implements MediaPlayer.EventListener {

    public final int kind;
    public final Object target;
    public final View loader;

    public PlayerEventListener(Object target, int kind, View loader) {
        this.kind = kind;
        this.target = target;
        this.loader = loader;
    }

    @Override
    public final void onEvent(MediaPlayer.Event event) {
        if (kind == 1) {
            SoftwareDecoderActivity activity = (SoftwareDecoderActivity) target;
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    loader.setVisibility(View.VISIBLE);
                    break;
                case MediaPlayer.Event.Buffering:
                    loader.setVisibility(event.getBuffering() < 100f ? View.VISIBLE : View.GONE);
                    break;
                case MediaPlayer.Event.Playing:
                    loader.setVisibility(View.GONE);
                    activity.status.setText("");
                    activity.ensureAudioTrack();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    loader.setVisibility(View.GONE);
                    activity.status.setText("پخش این ویدیو ممکن نیست.");
                    break;
                case MediaPlayer.Event.EndReached:
                    activity.setControlsVisible(true);
                    break;
                default:
                    break;
            }
            return;
        }
        VlcPlayerView view = (VlcPlayerView) target;
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                view.buffering = true;
                break;
            case MediaPlayer.Event.Buffering:
                view.bufferPercent = event.getBuffering();
                view.buffering = event.getBuffering() < 100f;
                break;
            case MediaPlayer.Event.Playing:
                view.buffering = false;
                view.completed = false;
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                view.buffering = false;
                break;
            case MediaPlayer.Event.EndReached:
                view.buffering = false;
                view.completed = true;
                break;
            case MediaPlayer.Event.EncounteredError:
                view.buffering = false;
                view.error = "playback_error";
                break;
            default:
                break;
        }
    }
}
