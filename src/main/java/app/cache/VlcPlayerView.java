/*
 * Hosts a libVLC player inside a Flutter platform view and answers commands sent over a method
 * channel owned by that view. The constructor reads the creation parameters, builds the LibVLC
 * instance and player, routes HTTP(S) sources through a RangeCacheProxy when asked, and starts
 * playback. A failure during that setup leaves the view released, with an error code that the
 * state call still reports. onMethodCall checks the disposed and released flags before
 * handleMethodCall touches the player. Each state call also picks a default audio track, advances
 * a pending start-position seek and estimates a buffered position. release tears everything down
 * once, and dispose calls it after unhooking the channel.
 */
package app.cache;

import calls.CallHandler;
import calls.ChannelCall;
import channels.ChannelBinding;
import io.flutter.plugin.platform.PlatformView;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import listeners.PlayerEventListener;
import messaging.Messenger;
import results.MethodResult;
import tasks.PositionPoller;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcPlayerView implements PlatformView, CallHandler {
    /**
     * Channel name prefix; the view id is appended so each view instance gets its own channel.
     */
    private static final String CHANNEL_PREFIX = "com.example.player/software_decoder/";

    public final Context context;
    public final VLCVideoLayout videoLayout;
    public final Map<?, ?> creationParams;
    public final ChannelBinding channel;
    public LibVLC libVlc;
    public MediaPlayer player;
    /**
     * disposed is set only by dispose and makes every later call fail. released is set by release,
     * including after a startup failure, and still lets the state call answer.
     */
    public boolean disposed;
    public boolean released;
    public boolean buffering;
    public boolean completed;
    public String error;
    public ParcelFileDescriptor contentDescriptor;
    public RangeCacheProxy proxyCache;
    public boolean networkSource;
    /**
     * Set when the view is detached while playing, so onFlutterViewAttached resumes only what it
     * paused.
     */
    public boolean wasPlaying;
    public boolean subtitlesEnabled;
    /**
     * -1 means no remembered subtitle choice, and applySubtitleTrack then falls back to the
     * player's current track or the first listed track.
     */
    public int subtitleTrackId;
    /**
     * Pending seek to the start position from the creation params; it is null once that seek is
     * done or cancelled.
     */
    public ProbeThrottle initialSeek;
    public PositionPoller positionPoller;
    /**
     * Used by the buffer estimate only when byte stats or bitrate are unavailable;
     * recordSeekPosition resets it to 0.
     */
    public float bufferPercent;
    /**
     * Baselines captured at each seek: the bytes already read and the seek target. The estimate
     * then counts only bytes read and time played since that seek.
     */
    public long readBytesAtSeek;
    public long seekBaseMs;
    public final boolean preferHardware;

    public VlcPlayerView(
            Context context,
            int viewId,
            Messenger messenger,
            Map<?, ?> creationParams) {
        this.context = context;
        this.creationParams = creationParams;
        videoLayout = new VLCVideoLayout(context);
        // Keeps the screen awake while the view exists; dispose turns this off. The focus settings
        // stop the layout and its children from taking focus.
        videoLayout.setKeepScreenOn(true);
        videoLayout.setFocusable(false);
        videoLayout.setFocusableInTouchMode(false);
        videoLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.preferHardware = Boolean.TRUE.equals(
                creationParams.get("preferHardware"));
        channel = new ChannelBinding(
                messenger,
                CHANNEL_PREFIX + viewId,
                5);
        // An empty error means no error, and state returns it as is. buffering starts true.
        error = "";
        buffering = true;
        subtitlesEnabled = Boolean.TRUE.equals(
                creationParams.get(
                        "nativeSubtitlesEnabled"));
        subtitleTrackId = -1;
        // The handler is registered even if initPlayer fails, so the state call can still report
        // the startup error.
        channel.setMethodCallHandler(this);
        // LinkageError covers a native library that fails to load or link. Both catch paths mark
        // the view released, after which state is the only call that still answers.
        try {
            initPlayer();
        } catch (RuntimeException exception) {
            error = "decoder_initialization_failed";
            buffering = false;
            release();
        } catch (LinkageError linkageError) {
            error = "decoder_initialization_failed";
            buffering = false;
            release();
        }
    }

    @Override
    public View getView() {
        return videoLayout;
    }

    @Override
    public void onFlutterViewAttached(View view) {
        // Resumes only if onFlutterViewDetached paused a playing player. Clearing the flag stops a
        // second attach from starting playback again.
        if (disposed || released || !wasPlaying) return;
        wasPlaying = false;
        player.play();
    }

    @Override
    public void dispose() {
        if (disposed) return;
        // The flag is set first so that calls arriving during teardown are refused. The
        // keep-screen-on flag is dropped and any queued start-seek poll is removed before release.
        disposed = true;
        videoLayout.setKeepScreenOn(false);
        cancelInitialSeek();
        channel.setMethodCallHandler(null);
        release();
    }

    @Override
    public void onFlutterViewDetached() {
        if (disposed || released) return;
        // isPlaying is read before pausing so that the attach handler knows whether to resume.
        wasPlaying = player.isPlaying();
        if (player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public final void onMethodCall(ChannelCall call, MethodResult result) {
        // A disposed view refuses everything. A released but not disposed view, such as after a
        // startup failure, still answers state with the stored error and buffering false.
        if (disposed) {
            result.error(null, "player_disposed", "The decoder view is closed.");
            return;
        }
        if (released) {
            if ("state".equals(call.method)) {
                result.success(MapsKt.<String, Object>mapOf(
                        new Pair<>("error", error),
                        new Pair<>("buffering", Boolean.FALSE)));
            } else {
                result.error(null, "decoder_unavailable", "The decoder could not start.");
            }
            return;
        }
        // Any RuntimeException from the player becomes a decoder_error reply and is also stored in
        // error, so later state calls report it too.
        try {
            handleMethodCall(call, result);
        } catch (RuntimeException exception) {
            this.error = "decoder_error";
            buffering = false;
            result.error(null, "decoder_error", "The decoder operation failed.");
        }
    }

    public final void handleMethodCall(ChannelCall call, MethodResult result) {
        // A null or unknown method name falls through to notImplemented.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "play":
                    player.play();
                    result.success(null);
                    return;
                case "pause":
                    player.pause();
                    result.success(null);
                    return;
                case "toggle":
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    result.success(null);
                    return;
                case "seekTo": {
                    // A user seek replaces the pending start-position seek, which would otherwise
                    // jump back to its own target. A missing or negative position becomes 0. The
                    // byte baseline is recorded before setTime so the buffer estimate restarts
                    // from this point.
                    cancelInitialSeek();
                    Number positionArg = call.argument("positionMs");
                    long value = RangesKt.coerceAtLeast(
                            positionArg != null ? positionArg.longValue() : 0L,
                            0L);
                    recordSeekPosition(value);
                    player.setTime(value);
                    result.success(null);
                    return;
                }
                case "setRate": {
                    Number rate = call.argument("rate");
                    // A missing rate resets playback to normal speed, 1.0.
                    player.setRate(rate != null ? rate.floatValue() : 1.0F);
                    result.success(null);
                    return;
                }
                case "state": {
                    Boolean arg = call.argument("includeTracks");
                    // includeTracks defaults to true. When it is set, the call also picks an audio
                    // track if none is active and appends the track lists. Each state call also
                    // advances the pending start seek, so state polling drives that seek alongside
                    // the poller.
                    boolean includeTracks = arg != null ? arg : true;
                    if (includeTracks) selectDefaultAudioTrack();
                    applyInitialSeek();
                    // Negative time or length from the player, such as before the media is parsed,
                    // is reported as 0.
                    long position = RangesKt.coerceAtLeast(player.getTime(), 0L);
                    long duration = RangesKt.coerceAtLeast(player.getLength(), 0L);
                    // Ten fixed entries are inserted in order into a LinkedHashMap, so the reply
                    // keeps this key order; the track lists are appended after them.
                    Pair[] pairs = new Pair[10];
                    pairs[0] = new Pair<>("positionMs", Long.valueOf(position));
                    pairs[1] = new Pair<>("durationMs", Long.valueOf(duration));
                    long buffered;
                    // Local sources count as fully buffered, with buffered set to max(duration,
                    // position).
                    if (!networkSource) {
                        buffered = RangesKt.coerceAtLeast(duration, position);
                    } else if (proxyCache != null) {
                        // Оценка буфера по тому, сколько прокси-кэш уже скачал вперёд.
                        RangeCacheProxy proxy = proxyCache;
                        // Default when the proxy data is incomplete: nothing is buffered ahead of
                        // the current position. The proxy is locked while its fields are read and
                        // updated.
                        buffered = position;
                        synchronized (proxy) {
                            long sourceLength = proxy.sourceLength;
                            if (duration > 0L && sourceLength > 0L && proxy.prefetchStart != -1L) {
                                // When requestCounter has changed since the last state call,
                                // the anchor is moved to the current position; otherwise the
                                // earlier anchor is kept.
                                long generation = proxy.requestCounter.get();
                                if (proxy.bufferEstimateGeneration != generation) {
                                    proxy.bufferEstimateGeneration = generation;
                                    proxy.bufferEstimateAnchorMs = position;
                                }
                                // Converts prefetched bytes to milliseconds in proportion to the
                                // file length. Example: prefetchOffset 60,000,000 of sourceLength
                                // 600,000,000 with duration 600,000 gives 60,000 ms. With the anchor
                                // at 100,000, the sum 160,000 is then clamped into [position,
                                // duration].
                                long prefetchedMs = (proxy.prefetchStart == -1L ? 0L : proxy.prefetchOffset)
                                        * duration / sourceLength;
                                buffered = RangesKt.coerceIn(proxy.bufferEstimateAnchorMs + prefetchedMs, position, duration);
                            }
                        }
                    } else {
                        // Без прокси оцениваем запас по прочитанным байтам и битрейту дорожек.
                        IMedia currentMedia = player.getMedia();
                        long bitrate;
                        Long readBytes;
                        try {
                            bitrate = sumTrackBitrate(currentMedia);
                            IMedia.Stats stats;
                            if (currentMedia != null && (stats = currentMedia.getStats()) != null) {
                                readBytes = RangesKt.coerceAtLeast(stats.readBytes, 0L);
                            } else {
                                readBytes = null;
                            }
                        } finally {
                            if (currentMedia != null) currentMedia.release();
                        }
                        // Defaults are 402,653,184 bytes (384 MiB) of forward cache and a
                        // 300-second preload target, converted to milliseconds.
                        Object cacheBytes = creationParams.get("forwardCacheBytes");
                        long cacheLimitBytes = cacheBytes instanceof Number
                                ? ((Number) cacheBytes).longValue()
                                : 402653184L;
                        Object preloadSeconds = creationParams.get("targetPreloadSeconds");
                        long targetBufferedMs = (preloadSeconds instanceof Number
                                ? ((Number) preloadSeconds).longValue()
                                : 300L) * 1000L;
                        // Caps the target at how long the cache limit lasts at this bitrate,
                        // treating bitrate as bits per second. Example: 402,653,184 bytes at
                        // 8,000,000 gives 402,653 ms, so the 300,000 ms target stands.
                        if (bitrate > 0L) {
                            targetBufferedMs = RangesKt.coerceAtMost(cacheLimitBytes * 8000L / bitrate, targetBufferedMs);
                        }
                        long aheadMs;
                        if (readBytes != null && bitrate > 0L) {
                            // Bytes read since the seek, minus the bytes already played since the
                            // seek, clamped to [0, cacheLimitBytes]. Example: 50,000,000 bytes
                            // read and 20,000 ms played at 8,000,000 bit/s uses 20,000,000 bytes.
                            // That leaves 30,000,000, which converts to 30,000 ms ahead.
                            long netCacheBytes = RangesKt.coerceIn(
                                    RangesKt.coerceAtLeast(readBytes - readBytesAtSeek, 0L)
                                            - RangesKt.coerceAtLeast(position - seekBaseMs, 0L) * bitrate / 8000L,
                                    0L, cacheLimitBytes);
                            aheadMs = RangesKt.coerceAtMost(netCacheBytes * 8000L / bitrate, targetBufferedMs);
                        } else {
                            // Without stats or bitrate, scales the target by bufferPercent clamped
                            // to 0..100; for example, 40 percent of 300,000 ms gives 120,000 ms.
                            aheadMs = (long) (RangesKt.coerceIn(bufferPercent, 0.0F, 100.0F)
                                    * ((float) targetBufferedMs) / 100.0F);
                        }
                        buffered = position + aheadMs;
                        // An unknown duration of 0 leaves buffered unclamped.
                        if (duration > 0L) buffered = RangesKt.coerceAtMost(buffered, duration);
                    }
                    pairs[2] = new Pair<>("bufferedPositionMs", Long.valueOf(buffered));
                    pairs[3] = new Pair<>("playing", Boolean.valueOf(player.isPlaying()));
                    pairs[4] = new Pair<>("completed", Boolean.valueOf(completed));
                    pairs[5] = new Pair<>("buffering", Boolean.valueOf(buffering));
                    pairs[6] = new Pair<>("error", error);
                    // True only while a start seek exists and its throttle is still enabled.
                    pairs[7] = new Pair<>("initialSeekPending", Boolean.valueOf(initialSeek != null && initialSeek.enabled));
                    pairs[8] = new Pair<>("currentAudioTrackId", Integer.valueOf(player.getAudioTrack()));
                    pairs[9] = new Pair<>("currentSubtitleTrackId", Integer.valueOf(player.getSpuTrack()));
                    LinkedHashMap<String, Object> map =
                            new LinkedHashMap<>(MapsKt.mapCapacity(pairs.length));
                    MapsKt.putAll(map, pairs);
                    if (includeTracks) {
                        Object audio;
                        MediaPlayer.TrackDescription[] audioDescriptions = player.getAudioTracks();
                        if (audioDescriptions != null) {
                            ArrayList<MediaPlayer.TrackDescription> tracks = new ArrayList<>();
                            for (MediaPlayer.TrackDescription track : audioDescriptions) {
                                // Entries with negative ids are left out of the reply.
                                if (track.id >= 0) tracks.add(track);
                            }
                            ArrayList<Map<String, Object>> audioList = new ArrayList<>(tracks.size());
                            int trackIndex = 0;
                            for (MediaPlayer.TrackDescription track : tracks) {
                                int nextIndex = trackIndex + 1;
                                // This check only fires if the counter wraps past
                                // Integer.MAX_VALUE.
                                if (trackIndex < 0) {
                                    throw new ArithmeticException("Index overflow has happened.");
                                }
                                String label = track.name;
                                // A blank or missing name gets a fallback label plus the track's
                                // 1-based position among the kept tracks.
                                if (label == null || StringsKt.isBlank(label)) {
                                    label = "صدا " + nextIndex;
                                }
                                audioList.add(MapsKt.<String, Object>mapOf(
                                        new Pair<>("id", Integer.valueOf(track.id)),
                                        new Pair<>("label", label)));
                                trackIndex = nextIndex;
                            }
                            audio = audioList;
                        } else {
                            // A null track array yields an empty list, so the key is always
                            // present when tracks are requested.
                            audio = CollectionsKt.emptyList();
                        }
                        map.put("audioTracks", audio);
                        Object subtitles;
                        MediaPlayer.TrackDescription[] spuDescriptions = player.getSpuTracks();
                        if (spuDescriptions != null) {
                            ArrayList<MediaPlayer.TrackDescription> tracks = new ArrayList<>();
                            for (MediaPlayer.TrackDescription track : spuDescriptions) {
                                // Same filtering and labelling as the audio list, using a subtitle
                                // fallback label.
                                if (track.id >= 0) tracks.add(track);
                            }
                            ArrayList<Map<String, Object>> subtitleList = new ArrayList<>(tracks.size());
                            int trackIndex = 0;
                            for (MediaPlayer.TrackDescription track : tracks) {
                                int nextIndex = trackIndex + 1;
                                if (trackIndex < 0) {
                                    throw new ArithmeticException("Index overflow has happened.");
                                }
                                String label = track.name;
                                if (label == null || StringsKt.isBlank(label)) {
                                    label = "زیرنویس " + nextIndex;
                                }
                                subtitleList.add(MapsKt.<String, Object>mapOf(
                                        new Pair<>("id", Integer.valueOf(track.id)),
                                        new Pair<>("label", label)));
                                trackIndex = nextIndex;
                            }
                            subtitles = subtitleList;
                        } else {
                            subtitles = CollectionsKt.emptyList();
                        }
                        map.put("subtitleTracks", subtitles);
                    }
                    result.success(map);
                    return;
                }
                case "setAudioTrack": {
                    Number audioTrackArg = call.argument("trackId");
                    Integer audioTrackId = audioTrackArg != null ? Integer.valueOf(audioTrackArg.intValue()) : null;
                    // Missing or negative ids are rejected before the player sees them. The reply
                    // is the boolean returned by setAudioTrack.
                    if (audioTrackId == null || audioTrackId < 0) {
                        result.error(null, "invalid_audio_track", "Audio track is invalid.");
                        return;
                    }
                    result.success(player.setAudioTrack(audioTrackId));
                    return;
                }
                case "setSubtitleTrack": {
                    Number spuTrackArg = call.argument("trackId");
                    Integer spuTrackId = spuTrackArg != null ? Integer.valueOf(spuTrackArg.intValue()) : null;
                    if (spuTrackId == null || spuTrackId < 0) {
                        result.error(null, "invalid_subtitle_track", "Subtitle track is invalid.");
                        return;
                    }
                    // Selecting a track also turns subtitles on and remembers the id, so a later
                    // setSubtitlesEnabled(true) restores this track. Both are recorded even if
                    // setSpuTrack returns false.
                    subtitlesEnabled = true;
                    subtitleTrackId = spuTrackId;
                    result.success(player.setSpuTrack(spuTrackId));
                    return;
                }
                case "setSubtitlesEnabled":
                    // A missing or non-boolean argument turns subtitles off.
                    subtitlesEnabled = Boolean.TRUE.equals(call.argument("enabled"));
                    applySubtitleTrack();
                    result.success(null);
                    return;
                case "setSubtitleDelay": {
                    Number delay = call.argument("seconds");
                    // Converts seconds to microseconds, so 1.5 becomes 1,500,000 and a missing
                    // value becomes 0.
                    long delayMicroseconds = (long) ((delay != null ? delay.doubleValue() : 0.0) * 1000000.0);
                    result.success(player.setSpuDelay(delayMicroseconds));
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public final void initPlayer() {
        // Tells libVLC to drop late frames and to skip frames when decoding falls behind.
        ArrayList<String> options = CollectionsKt.arrayListOf("--drop-late-frames", "--skip-frames");
        libVlc = new LibVLC(context, options);
        player = new MediaPlayer(libVlc);
        // Digital audio passthrough is off, and output goes to the stereo device.
        player.setAudioDigitalOutputEnabled(false);
        player.setAudioOutputDevice("stereo");
        // Attaches the layout with subtitle rendering on and no texture view. Player events go to
        // a PlayerEventListener that holds this view.
        player.attachViews(videoLayout, null, true, false);
        player.setEventListener(new PlayerEventListener(this, 2, null));
        // A missing url is treated as empty. A blank url leaves the player created but with no
        // media, error set to empty_url and buffering false. The view is not released, so calls
        // still reach the idle player.
        String url = creationParams.get("url") == null ? "" : creationParams.get("url").toString();
        if (StringsKt.isBlank(url)) {
            error = "empty_url";
            buffering = false;
            return;
        }
        Uri uri = Uri.parse(url);
        // Only http and https, compared case-insensitively, count as network sources. This choice
        // selects the buffer-estimate branch and allows the proxy.
        networkSource = StringsKt.equals(uri.getScheme(), "http", true)
                || StringsKt.equals(uri.getScheme(), "https", true);
        // Headers that are not a map are ignored.
        Map headers = creationParams.get("headers") instanceof Map ? (Map) creationParams.get("headers") : null;
        if (headers == null) headers = MapsKt.emptyMap();
        boolean useNetworkCache = networkSource && Boolean.TRUE.equals(creationParams.get("networkCache"));
        Object objectBytes = creationParams.get("forwardCacheBytes");
        // Defaults are 384 MiB forward and 128 MiB backward. The proxy gets their sum as its total
        // size, plus the forward size on its own.
        long forwardBytes = objectBytes instanceof Number ? ((Number) objectBytes).longValue() : 402653184L;
        objectBytes = creationParams.get("backwardCacheBytes");
        long backwardBytes = (objectBytes instanceof Number ? ((Number) objectBytes).longValue() : 134217728L);
        Uri mediaUri = uri;
        if (useNetworkCache) {
            Object proxyResult;
            // Any Throwable from the proxy constructor is caught, and playback falls back to the
            // original URI. proxyCache is set only when construction succeeds.
            try {
                RangeCacheProxy createdProxy = new RangeCacheProxy(
                        url,
                        headers,
                        context.getCacheDir(),
                        forwardBytes + backwardBytes,
                        forwardBytes);
                proxyResult = createdProxy;
                proxyCache = createdProxy;
            } catch (Throwable throwable) {
                proxyResult = ResultKt.createFailure(throwable);
            }
            RangeCacheProxy proxy = proxyResult instanceof Result.Failure ? null : (RangeCacheProxy) proxyResult;
            if (proxy != null) {
                mediaUri = Uri.parse(proxy.proxyUrl);
                if (mediaUri == null) mediaUri = uri;
            }
        }
        Media media;
        try {
            // Content URIs are opened through the ContentResolver and played from the file
            // descriptor, which stays open in contentDescriptor until release. Other schemes use
            // mediaUri, which is the proxy URL when a proxy was created.
            if (StringsKt.equals(uri.getScheme(), "content", true)) {
                contentDescriptor =
                        context.getContentResolver()
                                .openFileDescriptor(uri, "r");
                if (contentDescriptor == null) {
                    error = "missing_local_file";
                    buffering = false;
                    return;
                }
                media = new Media(libVlc, contentDescriptor.getFileDescriptor());
            } else media = new Media(libVlc, mediaUri);
        } catch (Exception exception) {
            this.error = "missing_local_file";
            buffering = false;
            return;
        }
        try {
            // Proxy playback gets a 10,000 ms network cache and a prefetch buffer of forwardBytes
            // clamped to 1..25,165,824 bytes (24 MiB). Fast seeking is turned off.
            List<String> cacheOptions = useNetworkCache
                    ? CollectionsKt.listOf(
                            ":network-caching=10000",
                            ":prefetch-buffer-size="
                                    + RangesKt.coerceIn(forwardBytes, 1L, 25165824L),
                            ":no-input-fast-seek")
                    : CollectionsKt.<String>emptyList();
            for (String option : cacheOptions) {
                media.addOption(option);
            }
            // Hardware decoding is enabled, and preferHardware decides whether it is forced.
            media.setHWDecoderEnabled(true, preferHardware);
            if (!subtitlesEnabled) {
                // When subtitles start disabled, they are turned off on the media itself, so no
                // track is selected at start.
                media.addOption(":sub-track=-1");
            }
            Map.Entry userAgent = null;
            // Header names match case-insensitively, the first match wins, and blank values are
            // skipped. Only User-Agent and Referer reach libVLC as media options; the full map
            // goes to the proxy when one is used.
            for (Object item : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (StringsKt.equals((String) entry.getKey(), "User-Agent", true)) {
                    userAgent = entry;
                    break;
                }
            }
            if (userAgent != null) {
                String userAgentValue = (String) userAgent.getValue();
                if (userAgentValue != null && !StringsKt.isBlank(userAgentValue)) {
                    media.addOption(":http-user-agent=" + userAgentValue);
                }
            }

            // Set Referer header as an option
            Map.Entry referer = null;
            for (Object item : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (StringsKt.equals((String) entry.getKey(), "Referer", true)) {
                    referer = entry;
                    break;
                }
            }
            if (referer != null) {
                String refererValue = (String) referer.getValue();
                if (refererValue != null && !StringsKt.isBlank(refererValue)) {
                    media.addOption(":http-referrer=" + refererValue);
                }
            }

            player.setMedia(media);
        } finally {
            // The player keeps its own reference after setMedia, so the local one is released
            // here, even if adding options throws.
            media.release();
        }
        player.play();
        // A positive positionMs creates a throttle holding the target and the current uptime, and
        // the first poll is queued 250 ms later. A zero or missing value starts from the
        // beginning.
        Object initialSeekMs = creationParams.get("positionMs");
        long startPositionMs = (initialSeekMs instanceof Number ? ((Number) initialSeekMs).longValue()
                : 0L);
        if (startPositionMs > 0L) {
            initialSeek = new ProbeThrottle(startPositionMs, SystemClock.uptimeMillis());
            schedulePoll(250L);
        }
    }

    public final void applySubtitleTrack() {
        if (!subtitlesEnabled) {
            player.setSpuTrack(-1);
            return;
        }

        // Preference order: the remembered id, then the player's current subtitle track, then the
        // first listed track with a non-negative id. If none is available, nothing changes.
        Integer trackId = subtitleTrackId < 0 ? null : Integer.valueOf(subtitleTrackId);
        if (trackId == null) trackId = player.getSpuTrack();
        if (trackId < 0) trackId = null;
        if (trackId == null) {
            MediaPlayer.TrackDescription[] tracks = player.getSpuTracks();
            if (tracks != null) {
                int length = tracks.length;
                int i = 0;
                MediaPlayer.TrackDescription selectedTrack;
                while (true) {
                    if (i >= length) {
                        selectedTrack = null;
                        break;
                    }
                    MediaPlayer.TrackDescription track = tracks[i];
                    if (track.id >= 0) {
                        selectedTrack = track;
                        break;
                    }
                    ++i;
                }
                if (selectedTrack != null) trackId = selectedTrack.id;
            }
            if (trackId == null) return;
        }

        int selectedTrackId = trackId.intValue();
        // The id is remembered only if the player accepted it.
        if (player.setSpuTrack(selectedTrackId)) {
            subtitleTrackId = selectedTrackId;
        }
    }

    public final void selectDefaultAudioTrack() {
        // Если VLC ещё не выбрал аудиодорожку, берём первую с корректным id.
        if (player.getAudioTrack() >= 0) return;
        MediaPlayer.TrackDescription[] tracks = player.getAudioTracks();
        if (tracks != null) {
            MediaPlayer.TrackDescription audioTrack = null;
            int length = tracks.length;
            for (int i = 0; i < length; ++i) {
                MediaPlayer.TrackDescription currentTrack = tracks[i];
                if (currentTrack.id < 0) continue;
                audioTrack = currentTrack;
                break;
            }
            if (audioTrack != null) player.setAudioTrack(audioTrack.id);
        }
    }

    public final void schedulePoll(long delayMs) {
        ProbeThrottle seek = initialSeek;
        // Does nothing once the throttle is gone or disabled, or once the view is closed. Any
        // queued poller is removed first, so at most one is pending on the layout.
        if (disposed || released || seek == null || !seek.enabled) return;
        if (positionPoller != null) videoLayout.removeCallbacks(positionPoller);
        positionPoller = new PositionPoller(this, 2);
        videoLayout.postDelayed(positionPoller, delayMs);
    }

    public final void applyInitialSeek() {
        ProbeThrottle seek = initialSeek;
        if (seek == null) return;
        long current = RangesKt.coerceAtLeast(player.getTime(), 0L);
        boolean seekable = player.isSeekable();
        // tryAcquire takes the current time, seekability and uptime and decides whether to seek
        // now. If it disables itself, the start seek ends here. When a seek is due, the target
        // stored in targetPositionMs is recorded as the seek baseline and then applied.
        boolean due = seek.tryAcquire(current, seekable, SystemClock.uptimeMillis());
        if (!seek.enabled) {
            cancelInitialSeek();
            return;
        }
        if (due) {
            long targetPositionMs = seek.targetPositionMs;
            recordSeekPosition(targetPositionMs);
            player.setTime(targetPositionMs);
        }
    }

    public final void recordSeekPosition(long positionMs) {
        // Запоминаем, сколько байтов было считано к моменту перемотки.
        IMedia currentMedia = player.getMedia();
        // The reference from getMedia is released in finally. With no media or no stats, the byte
        // baseline is 0.
        try {
            IMedia.Stats stats;
            if (currentMedia != null && (stats = currentMedia.getStats()) != null) {
                readBytesAtSeek = RangesKt.coerceAtLeast(stats.readBytes, 0L);
            } else {
                readBytesAtSeek = 0L;
            }
        } finally {
            if (currentMedia != null) currentMedia.release();
        }
        seekBaseMs = RangesKt.coerceAtLeast(positionMs, 0L);
        // Сбрасываем процент буферизации.
        bufferPercent = 0f;
    }

    public final void cancelInitialSeek() {
        // The throttle is disabled before being dropped, so any code still holding it sees it off.
        // The queued poller is also removed from the layout.
        if (initialSeek != null) initialSeek.enabled = false;
        initialSeek = null;
        if (positionPoller != null) videoLayout.removeCallbacks(positionPoller);
        positionPoller = null;
    }

    public final long sumTrackBitrate(IMedia media) {
        // No media gives 0, which makes the state estimate fall back to bufferPercent.
        if (media == null) return 0L;
        long bitrate = 0L;
        int trackCount = media.getTrackCount();
        for (int index = 0; index < trackCount; ++index) {
            IMedia.Track mediaTrack = media.getTrack(index);
            if (mediaTrack == null) continue;
            // Учитываем только выбранные аудио- (0) и видеодорожку (1).
            boolean audioOrVideo = mediaTrack.type == 0
                            && mediaTrack.id == player.getAudioTrack()
                    || mediaTrack.type == 1 && mediaTrack.id == player.getVideoTrack();
            if (!audioOrVideo) continue;
            // Negative bitrates count as 0, so the result is the summed bitrate of the selected
            // audio and video tracks.
            bitrate += (long) Math.max(mediaTrack.bitrate, 0);
        }
        return bitrate;
    }

    public final void release() {
        // Runs only once; later calls return at once. Each teardown step has its own try, so one
        // failure does not skip the rest, and the caught errors are discarded.
        if (released) return;
        released = true;
        cancelInitialSeek();
        if (player != null) {
            try {
                // The listener is removed first so no player events reach this view during stop
                // and release.
                player.setEventListener(null);
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            try {
                player.stop();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            try {
                player.detachViews();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            try {
                player.release();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
        // LibVLC is released after the player that was built from it.
        if (libVlc != null) {
            try {
                libVlc.release();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
        try {
            if (proxyCache != null) proxyCache.close();
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        proxyCache = null;
        try {
            if (contentDescriptor != null) contentDescriptor.close();
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        contentDescriptor = null;
    }
}
