/*
 * Drives VlcPlayerView through the host activity the way the engine would. A create call on the
 * platform-views channel builds view N, and later calls go to a per-view channel named after the
 * decoder view type plus "/" plus the id. One test plays a served file through the network cache
 * from a start position and walks the playback methods until dispose. The other checks the error
 * that each bad source reports in its state map.
 */
package app.cache;

import static co.jalrevex.mobotv.StartExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calls.ChannelCall;
import co.jalrevex.mobotv.MainActivity;
import co.jalrevex.mobotv.RangeFileServer;
import co.jalrevex.mobotv.StartExample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 3: the decoder platform view and its channel, created by the host. */
@RunWith(RobolectricTestRunner.class)
public class VlcPlayerViewTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the channel name rather than asking the view for it, so it must match the name the
     * view listens on; id 7 gives ".../software_decoder/7".
     */
    private static String create(MainActivity host, int id, Map<String, Object> params) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("viewType", MainActivity.DECODER_VIEW_TYPE);
        args.put("params", params);
        send(host, MainActivity.PLATFORM_VIEWS_CHANNEL, "create", args);
        return "com.example.player/software_decoder/" + id;
    }

    private static Map<?, ?> state(MainActivity host, String channel, boolean tracks) throws Exception {
        // includeTracks decides whether the state map carries the track lists; with false they are
        // left out, as the containsKey check below shows.
        return (Map<?, ?>) send(host, channel, "state", Map.of("includeTracks", tracks)).value;
    }

    @Test
    public void answersPlaybackCallsOverItsChannelUntilDisposed() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("movie.mp4"), StartExample.sample(300000));
        try (RangeFileServer server = new RangeFileServer(folder.getRoot().toPath())) {
            MainActivity host = StartExample.start();
            Map<String, Object> params = new HashMap<>();
            params.put("url", server.url + "/movie.mp4");
            params.put("networkCache", true);
            // Start position for the initial seek. After one second of idling, state must show
            // that seek as done, with the position at or past 60000.
            params.put("positionMs", 60000);
            params.put("headers", Map.of("Referer", "http://example.test/"));
            String channel = create(host, 7, params);
            VlcPlayerView view = (VlcPlayerView) host.platformViews.get(7);
            StartExample.idle(1000);

            Map<?, ?> state = state(host, channel, true);
            assertTrue((Long) state.get("positionMs") >= 60000L);
            assertEquals(300000L, state.get("durationMs"));
            assertEquals(false, state.get("initialSeekPending"));
            assertEquals(true, state.get("playing"));
            assertEquals(false, state.get("buffering"));
            assertEquals(1, state.get("currentAudioTrackId"));
            // The file's single audio track has id 1, is already selected and carries the label
            // string shown; no subtitle tracks are listed.
            assertEquals(List.of(Map.of("id", 1, "label", "صدا 1")), state.get("audioTracks"));
            assertEquals(List.of(), state.get("subtitleTracks"));
            assertFalse(state(host, channel, false).containsKey("audioTracks"));
            assertNotNull(view.proxyCache);
            long buffered = (Long) state.get("bufferedPositionMs");
            // The buffered position must lie between the current position and the 300000 duration.
            assertTrue(buffered >= (Long) state.get("positionMs") && buffered <= 300000L);

            assertNull(send(host, channel, "pause", null).value);
            assertEquals(false, state(host, channel, false).get("playing"));
            send(host, channel, "toggle", null);
            assertEquals(true, state(host, channel, false).get("playing"));
            send(host, channel, "play", null);
            send(host, channel, "setRate", Map.of("rate", 2.0));
            send(host, channel, "seekTo", Map.of("positionMs", -5));
            StartExample.idle(500);
            // Consistent with the -5 target landing at 0 and then 500 ms of play at rate 2.0: 0 +
            // 500 × 2 = 1000.
            assertEquals(1000L, state(host, channel, false).get("positionMs"));
            send(host, channel, "toggle", null);

            assertEquals(true, send(host, channel, "setAudioTrack", Map.of("trackId", 1)).value);
            // A missing trackId is refused with an error code rather than answered false. A
            // subtitle id that no track has (4) is answered false, while -1 is refused with an
            // error code.
            assertEquals("invalid_audio_track", send(host, channel, "setAudioTrack", Map.of()).code);
            assertEquals(false, send(host, channel, "setSubtitleTrack", Map.of("trackId", 4)).value);
            assertEquals("invalid_subtitle_track", send(host, channel, "setSubtitleTrack", Map.of("trackId", -1)).code);
            assertNull(send(host, channel, "setSubtitlesEnabled", Map.of("enabled", false)).value);
            // Once subtitles are disabled, state reports -1 as the current subtitle track.
            assertEquals(-1, state(host, channel, false).get("currentSubtitleTrackId"));
            assertEquals(true, send(host, channel, "setSubtitleDelay", Map.of("seconds", 1.5)).value);
            assertEquals("notImplemented", send(host, channel, "fly", null).code);

            // After dispose the view's channel answers notImplemented. Calling onMethodCall on the
            // view directly still replies, with the player_disposed error code.
            send(host, MainActivity.PLATFORM_VIEWS_CHANNEL, "dispose", Map.of("id", 7));
            assertTrue(view.released);
            assertEquals("notImplemented", send(host, channel, "play", null).code);
            StartExample.Reply late = new StartExample.Reply();
            view.onMethodCall(new ChannelCall("state", null), late);
            assertEquals("player_disposed", late.code);
        }
    }

    @Test
    public void reportsSourceErrorsInState() throws Exception {
        MainActivity host = StartExample.start();
        // Bad sources are reported through state rather than as a failed create. A blank url and a
        // content URI that does not open show their errors at once, while a missing file path
        // fails only once playback is tried, hence the idle before playback_error is read.
        String empty = create(host, 1, Map.of("url", " "));
        assertEquals("empty_url", state(host, empty, false).get("error"));
        String missing = create(host, 2, Map.of("url", "content://media/external/downloads/404"));
        assertEquals("missing_local_file", state(host, missing, false).get("error"));
        String unreadable = create(host, 3, Map.of("url", folder.getRoot() + "/none.mp4"));
        StartExample.idle(100);
        assertEquals("playback_error", state(host, unreadable, false).get("error"));
        assertEquals(false, state(host, unreadable, false).get("playing"));
    }
}
