/*
 * Stand-in for libVLC's MediaPlayer (no decoder or video output here). The first play opens the
 * media, reading its source, and reports Opening, then Buffering and Playing, or EncounteredError
 * when the source can't be read. Time runs on the uptime clock at the set rate while playing and
 * EndReached comes at the media's length. Pause, stop, time, rate, tracks, subtitle tracks and
 * delay keep the state their calls set. Events reach the listener on the main looper.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endCheck = this::checkEnd;
    public final LibVLC libVlc;
    private EventListener listener;
    private Media media;
    private VLCVideoLayout layout;
    private boolean playing;
    private boolean failed;
    private long baseTime;
    private long baseUptime;
    private float rate = 1f;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private long spuDelay;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    /**
     * Both audio output calls ignore their argument here, while libVLC applies them to its audio
     * output.
     */
    public void setAudioDigitalOutputEnabled(boolean enabled) {
    }

    public void setAudioOutputDevice(String device) {
    }

    /**
     * Only keeps the layout: no video or subtitles are drawn into it, unlike libVLC.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        failed = false;
        baseTime = 0L;
        audioTrack = -1;
        spuTrack = -1;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing || failed) return;
        if (!media.opened) {
            post(Event.Opening, 0f);
            try {
                // Reads the whole source synchronously on the calling thread before Buffering,
                // while libVLC opens media on its own threads.
                media.open();
            } catch (Exception e) {
                failed = true;
                post(Event.EncounteredError, 0f);
                return;
            }
            if (!media.slaves.isEmpty() && !media.options.contains(":sub-track=-1")) spuTrack = 2;
            post(Event.Buffering, 100f);
        }
        if (baseTime >= getLength()) baseTime = 0L;
        playing = true;
        baseUptime = SystemClock.uptimeMillis();
        post(Event.Playing, 0f);
        scheduleEnd();
    }

    public void pause() {
        if (!playing) return;
        baseTime = getTime();
        playing = false;
        handler.removeCallbacks(endCheck);
        post(Event.Paused, 0f);
    }

    public void stop() {
        if (media == null) return;
        boolean wasPlaying = playing;
        playing = false;
        baseTime = 0L;
        handler.removeCallbacks(endCheck);
        if (wasPlaying) post(Event.Stopped, 0f);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        if (!playing) return baseTime;
        long time = baseTime + (long) ((SystemClock.uptimeMillis() - baseUptime) * rate);
        return Math.min(time, getLength());
    }

    public void setTime(long time) {
        baseTime = Math.max(0L, Math.min(time, Math.max(getLength(), 0L)));
        baseUptime = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    /**
     * Length is the byte count read, so the 300000-byte sample lasts 300000 ms, where libVLC
     * reports the parsed duration.
     */
    public long getLength() {
        return media != null && media.opened ? media.stats.readBytes : 0L;
    }

    public boolean isSeekable() {
        return media != null && media.opened;
    }

    public void setRate(float rate) {
        baseTime = getTime();
        baseUptime = SystemClock.uptimeMillis();
        this.rate = rate;
        scheduleEnd();
    }

    public TrackDescription[] getAudioTracks() {
        if (media == null || !media.opened) return null;
        // Always two entries, Disable and id 1, whatever audio the media holds, while libVLC lists
        // the media's actual tracks.
        return new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(1, null)};
    }

    public TrackDescription[] getSpuTracks() {
        if (media == null || !media.opened) return null;
        List<TrackDescription> tracks = new ArrayList<>();
        tracks.add(new TrackDescription(-1, "Disable"));
        for (int i = 0; i < media.slaves.size(); i++) {
            tracks.add(new TrackDescription(i + 2, null));
        }
        return tracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!hasTrack(getAudioTracks(), id)) return false;
        audioTrack = id;
        return true;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (!hasTrack(getSpuTracks(), id)) return false;
        spuTrack = id;
        return true;
    }

    public int getVideoTrack() {
        return media != null && media.opened ? 0 : -1;
    }

    public boolean setSpuDelay(long delayMicroseconds) {
        spuDelay = delayMicroseconds;
        return media != null;
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }

    private static boolean hasTrack(TrackDescription[] tracks, int id) {
        if (tracks == null) return false;
        for (TrackDescription track : tracks) {
            if (track.id == id) return true;
        }
        return false;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (playing && rate > 0f) {
            handler.postDelayed(endCheck, (long) Math.ceil((getLength() - getTime()) / rate));
        }
    }

    private void checkEnd() {
        if (!playing || getTime() < getLength()) {
            scheduleEnd();
            return;
        }
        baseTime = getLength();
        playing = false;
        post(Event.EndReached, 0f);
    }

    private void post(int type, float buffering) {
        handler.post(() -> {
            EventListener current = listener;
            if (current != null) current.onEvent(new Event(type, buffering));
        });
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;

        public final int type;
        private final float buffering;

        public Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
