/*
 * Plays a video URL from the launching intent full screen with libVLC, draws its own
 * remote-control overlay in code, and hands back the last playback position as the activity
 * result. onCreate builds the views, the player and the Media, and may route http(s) streams
 * through a RangeCacheProxy built from the intent's headers. Before play it adds network options,
 * User-Agent, Referer and a subtitle slave. A requested start position is applied by a delayed
 * sync task posted on the video layout that consults a ProbeThrottle until it goes inactive. Key
 * events drive seeking, pausing and control visibility, and onDestroy releases the player, then
 * the cache proxy, then libVLC.
 */
package co.jalrevex.mobotv;

import listeners.PlayerEventListener;

import tasks.PositionPoller;

import app.cache.DecoderUiTask;
import app.cache.ProbeThrottle;
import app.cache.RangeCacheProxy;

import kotlin.Result;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

import kotlin.ResultKt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.SystemClock;
import kotlin.ranges.RangesKt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class SoftwareDecoderActivity extends Activity {
    public static final int STABLE = 0;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;
    public VLCVideoLayout videoLayout;
    public LinearLayout controls;
    public TextView status;
    public SeekBar seekBar;
    public TextView timeText;
    /**
     * Starts true because the controls bar is added visible in onCreate; back handling reads it to
     * decide between hiding the bar and leaving.
     */
    public boolean controlsVisible = true;
    public long startPositionMs;
    /**
     * Set first in onDestroy so that scheduleSeekSync posts nothing once teardown has begun.
     */
    public boolean released;
    public RangeCacheProxy cache;
    /**
     * The one outstanding delayed sync callback on videoLayout, kept so it can be removed before a
     * new one is posted or when syncing stops.
     */
    public DecoderUiTask pendingSync;
    /**
     * Non-null only while a start-position seek is still being driven; cleared by runSeekSync once
     * it reports inactive, or by cancelSeekSync.
     */
    public ProbeThrottle syncState;
    public final DecoderUiTask hideControlsRunnable = new DecoderUiTask(this, 0);
    public final PositionPoller progressUpdater = new PositionPoller(this, 1);

    /**
     * The hours field is dropped under one hour. For example, a totalSeconds of 3725 gives 1 hour,
     * 2 minutes and 5 seconds, printed as "1:02:05", while 125 prints as "02:05".
     */
    public static final String formatTime(SoftwareDecoderActivity activity, long timeMs) {
        long totalSeconds = RangesKt.coerceAtLeast(timeMs, 0L) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Seek step for a D-pad press: 10 seconds, growing to 30 and then 60 while the key is held.
     */
    public static final long seekStep(int repeatCount) {
        return repeatCount < 5 ? 10000L : repeatCount < 15 ? 30000L : 60000L;
    }

    /**
     * Passes the current time, seekability and uptime to the throttle. enabled is read only after
     * that call, so a throttle that retires itself during the call makes this method drop the
     * state and its pending callback instead of seeking.
     */
    public final void runSeekSync() {
        ProbeThrottle state = syncState;
        if (state == null) {
            return;
        }
        boolean shouldSeek = state.tryAcquire(
                RangesKt.coerceAtLeast(mediaPlayer.getTime(), 0L),
                mediaPlayer.isSeekable(),
                SystemClock.uptimeMillis()
        );
        if (!state.enabled) {
            syncState = null;
            if (pendingSync != null) {
                videoLayout.removeCallbacks(pendingSync);
            }
            pendingSync = null;
            return;
        }
        if (shouldSeek) {
            mediaPlayer.setTime(state.targetPositionMs);
        }
    }

    /**
     * Marks the state inactive before dropping it, so any holder of the same ProbeThrottle also
     * sees it as finished. It also removes the queued sync callback.
     */
    public final void cancelSeekSync() {
        if (syncState != null) {
            syncState.enabled = false;
        }
        syncState = null;
        if (pendingSync != null) {
            videoLayout.removeCallbacks(pendingSync);
        }
        pendingSync = null;
    }

    /**
     * Does nothing when a track is already selected (id 0 or more) or when the player reports no
     * track list.
     */
    public final void ensureAudioTrack() {
        if (mediaPlayer.getAudioTrack() >= 0) {
            return;
        }
        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
        if (audioTracks == null) {
            return;
        }
        // Picks the first real track; negative ids stand for "disabled".
        for (MediaPlayer.TrackDescription track : audioTracks) {
            if (track.id >= 0) {
                mediaPlayer.setAudioTrack(track.id);
                return;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback and hides the status and navigation bars in sticky
        // immersive mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoLayout = new VLCVideoLayout(this);
        root.addView(videoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ProgressBar loader = new ProgressBar(this);
        final FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(
                dpToPx(72),
                dpToPx(72),
                Gravity.CENTER
        );
        root.addView(loader, loaderParams);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(22);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dpToPx(32), dpToPx(16), dpToPx(32), dpToPx(16));
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dpToPx(48), dpToPx(20), dpToPx(48), dpToPx(28));
        // Controls sit in a vertical bar pinned to the bottom of the frame over the video, with a
        // translucent background.
        controls.setBackgroundColor(0xB8000000);

        final TextView title = new TextView(this);
        final String intentTitle = getIntent().getStringExtra("title");
        title.setText(intentTitle != null ? intentTitle : "StreamBox");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setMaxLines(1);
        controls.addView(title);

        seekBar = new SeekBar(this);
        // The seek bar only displays progress; the D-pad left and right keys are handled in
        // dispatchKeyEvent instead.
        seekBar.setFocusable(false);
        seekBar.setClickable(false);
        controls.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timeText = new TextView(this);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(18);
        timeText.setGravity(Gravity.CENTER);
        timeText.setText("00:00 / 00:00");
        controls.addView(timeText);

        root.addView(
                controls,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM
                )
        );

        setContentView(root);

        // These libVLC options let it drop or skip frames that arrive late, trading smoothness for
        // keeping up.
        final ArrayList<String> options = CollectionsKt.arrayListOf(new String[]{"--drop-late-frames", "--skip-frames"});
        libVlc = new LibVLC(this, options);
        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setAudioDigitalOutputEnabled(false);
        mediaPlayer.setAudioOutputDevice("stereo");
        // The video layout must exist before attachViews, which is why the view tree is built
        // first.
        mediaPlayer.attachViews(videoLayout, null, true, false);
        mediaPlayer.setEventListener(new PlayerEventListener(this, 1, loader));

        startPositionMs = getIntent().getLongExtra("positionMs", 0L);
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = "";
        }
        // A missing or blank URL shows a message in the status view and creates no Media, though
        // the progress updater is still posted below.
        if (StringsKt.isBlank(url)) {
            status.setText("لینک پخش در دسترس نیست.");
        } else {
            Uri uri = Uri.parse(url);
            boolean isRemote = StringsKt.equals(uri.getScheme(), "http", true) || StringsKt.equals(uri.getScheme(), "https", true);
            BaseBundle rawHeaders = getIntent().getBundleExtra("headers");
            Map<String, String> headers;
            Iterable<String> headerKeys;
            // Copies the headers bundle into an insertion-ordered map, turning null values into
            // empty strings, so it can be handed to the proxy.
            if (rawHeaders != null && (headerKeys = rawHeaders.keySet()) != null) {
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(headerKeys, 10));
                if (capacity < 16) {
                    capacity = 16;
                }

                LinkedHashMap<String, String> result = new LinkedHashMap<>(capacity);

                for (String key : headerKeys) {
                    String value = rawHeaders.getString(key);
                    if (value == null) {
                        value = "";
                    }

                    result.put(key, value);
                }

                headers = result;
            } else {
                headers = MapsKt.emptyMap();
            }

            // Remote streams are played through a local caching proxy when it can be started.
            if (isRemote) {
                Object proxyResult;

                // Any Throwable from building the proxy is caught. The cache field is then left
                // null and the original URI is kept, so playback goes straight to the remote
                // server.
                try {
                    RangeCacheProxy proxy = new
                            RangeCacheProxy(url, headers, getCacheDir(), 536870912L, 402653184L);
                    proxyResult = proxy;
                    this.cache = proxy;
                } catch (Throwable error) {
                    proxyResult = ResultKt.createFailure(error);
                }

                RangeCacheProxy proxy = (RangeCacheProxy) (proxyResult instanceof Result.Failure ? null : proxyResult);
                if (proxy != null) {
                    Uri proxyUri = Uri.parse(proxy.proxyUrl);
                    if (proxyUri != null) {
                        uri = proxyUri;
                    }
                }
            }

            Media media = new Media(libVlc, uri);

            // These buffering and seek options are chosen from the original scheme, so they still
            // apply when the URI was swapped for the proxy's.
            List<String> mediaOptions = isRemote ? CollectionsKt.listOf(new String[]{
                    ":network-caching=10000",
                    ":prefetch-buffer-size=" + RangesKt.coerceIn(402653184L, 1L, 25165824L),
                    ":no-input-fast-seek"
            }) : CollectionsKt.<String>emptyList();
            for (String option : mediaOptions) {
                media.addOption(option);
            }

            media.setHWDecoderEnabled(true, false);
            // User-Agent and Referer are also given to libVLC as its own http options; a blank
            // value counts as absent.
            if (rawHeaders != null) {
                String userAgent = rawHeaders.getString("User-Agent");
                if (userAgent != null) {
                    userAgent = StringsKt.isBlank(userAgent) ? null : userAgent;
                    if (userAgent != null) {
                        media.addOption(":http-user-agent=" + userAgent);
                    }
                }
            }

            if (rawHeaders != null) {
                String referer = rawHeaders.getString("Referer");
                if (referer != null) {
                    referer = StringsKt.isBlank(referer) ? null : referer;
                    if (referer != null) {
                        media.addOption(":http-referrer=" + referer);
                    }
                }
            }

            String subtitleUrl = getIntent().getStringExtra("subtitleUrl");
            if (subtitleUrl == null) {
                subtitleUrl = "";
            }

            if (!StringsKt.isBlank(subtitleUrl)) {
                media.addSlave(new IMedia.Slave(0, 4, subtitleUrl));
            }

            mediaPlayer.setMedia(media);
            // Only this activity's handle on the media is released here, after it has been handed
            // to the player.
            media.release();
            mediaPlayer.play();
            // A positive start position is not set directly. A throttle records the target and the
            // start time, and the first sync runs 250 ms after play.
            if (startPositionMs > 0L) {
                syncState = new ProbeThrottle(startPositionMs, SystemClock.uptimeMillis());
                scheduleSeekSync(250L);
            }
        }

        seekBar.post(progressUpdater);
    }

    @Override
    public final void onStop() {
        // During a configuration change playback keeps running; otherwise leaving the screen
        // pauses it.
        if (!isChangingConfigurations() && mediaPlayer != null) {
            mediaPlayer.pause();
        }

        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Order matters: sync and progress callbacks go first, then the player is stopped,
        // detached and released before the proxy it may read through is closed and the LibVLC
        // instance it was built on is released.
        released = true;
        cancelSeekSync();
        seekBar.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.detachViews();
            mediaPlayer.release();
        }

        if (cache != null) {
            cache.close();
        }

        cache = null;
        if (libVlc != null) {
            libVlc.release();
        }

        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // The first back press while playing only hides the controls; a second press, or any press
        // while paused, finishes with the position result.
        if (controlsVisible && mediaPlayer != null && mediaPlayer.isPlaying()) {
            setControlsVisible(false);
        } else {
            finishWithResult();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; every other action is passed to the default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (controlsVisible && mediaPlayer.isPlaying()) {
                    setControlsVisible(false);
                } else {
                    finishWithResult();
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setControlsVisible(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right both derive their step from the key's repeat count, with left
                // negated, so holding the key keeps seeking in one direction.
                seekBy(-seekStep(event.getRepeatCount()));
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekBy(seekStep(event.getRepeatCount()));
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggling play or pause also shows the controls, which restarts the auto-hide
                // timer only when playback is running.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.play();
                }

                setControlsVisible(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                mediaPlayer.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mediaPlayer.pause();
                setControlsVisible(true);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    public final void scheduleSeekSync(long delayMs) {
        ProbeThrottle state = syncState;
        // Nothing is posted after teardown or once the throttle is gone or inactive. Any earlier
        // callback is removed first, so at most one sync is queued.
        if (released || state == null || !state.enabled) {
            return;
        }
        if (pendingSync != null) {
            videoLayout.removeCallbacks(pendingSync);
        }
        pendingSync = new DecoderUiTask(this, 1);
        videoLayout.postDelayed(pendingSync, delayMs);
    }

    public final void seekBy(long deltaMs) {
        // A manual seek ends any pending start-position sync so that it cannot pull playback back
        // to the saved target.
        cancelSeekSync();
        long length = mediaPlayer.getLength();
        // A length of zero or less is treated as unknown, so only the lower bound of 0 limits the
        // new time.
        long max = length > 0L ? length : Long.MAX_VALUE;
        mediaPlayer.setTime(RangesKt.coerceIn(mediaPlayer.getTime() + deltaMs, 0L, max));
        setControlsVisible(true);
    }

    public final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Any earlier hide is cancelled on every call, so each key press restarts the 4000 ms
        // window. Pressing up at 0 s and again at 3 s hides the bar at 7 s, and while paused the
        // bar stays up.
        controls.removeCallbacks(hideControlsRunnable);
        if (visible && mediaPlayer.isPlaying()) {
            controls.postDelayed(hideControlsRunnable, 4000L);
        }
    }

    public final void finishWithResult() {
        // RESULT_OK carries the position under the same "positionMs" key that onCreate reads, so
        // the caller can resume from it; with no player the position is 0.
        long position = mediaPlayer == null ? 0L : RangesKt.coerceAtLeast(mediaPlayer.getTime(), 0L);
        setResult(RESULT_OK, new Intent().putExtra("positionMs", position));
        finish();
    }

    /**
     * The result is truncated toward zero: at density 2.0, 72 dp gives 144 px, and at density 1.5,
     * 3 dp gives 4 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
