/*
 * Tests the full-screen player path. An openUrl call on the player channel makes the host start
 * SoftwareDecoderActivity for request 5103 and park the reply. The first test builds that activity
 * from the captured intent, lets it play through the cache, drives it with keys and back presses,
 * and hands its result back to the host so that the parked reply is answered with the position.
 * The other tests cover a player closed with no result and ProbeThrottle's timing.
 */
package co.jalrevex.mobotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import app.cache.ProbeThrottle;
import calls.ChannelCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Job 2: openUrl starts the full-screen player, which plays, seeks, answers keys and replies. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareDecoderActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsThroughTheProxySeeksAnswersKeysAndRepliesThePosition() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("movie.mp4"), StartExample.sample(300000));
        Files.write(folder.getRoot().toPath().resolve("movie.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
        try (RangeFileServer server = new RangeFileServer(folder.getRoot().toPath())) {
            MainActivity host = StartExample.start();
            Map<String, Object> args = new HashMap<>();
            args.put("title", "Movie");
            args.put("url", server.url + "/movie.mp4");
            // The empty Referer must be dropped from the headers bundle in the intent, while
            // User-Agent is kept.
            args.put("headers", Map.of("User-Agent", "tests", "Referer", ""));
            args.put("subtitleUrl", server.url + "/movie.srt");
            args.put("positionMs", 60000);
            StartExample.Reply reply = new StartExample.Reply();
            // Sent with its own Reply so the value can be read after the player returns. While
            // this call is parked, the second openUrl below is refused with player_pending.
            host.messenger.send(MainActivity.PLAYER_CHANNEL, new ChannelCall("openUrl", args), reply);
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals("player_pending", StartExample.send(host, MainActivity.PLAYER_CHANNEL, "openUrl", args).code);
            assertEquals(5103, started.requestCode);
            assertEquals("tests", started.intent.getBundleExtra("headers").getString("User-Agent"));
            assertFalse(started.intent.getBundleExtra("headers").containsKey("Referer"));
            ActivityController<SoftwareDecoderActivity> controller =
                    Robolectric.buildActivity(SoftwareDecoderActivity.class, started.intent).setup();
            SoftwareDecoderActivity player = controller.get();
            StartExample.idle(700);
            assertNotNull(player.cache);
            assertTrue("played through the proxy", server.gets.get() > 0 && player.cache.getCachedBlock(0) != null);
            assertEquals(2, player.mediaPlayer.getSpuTracks().length);
            assertEquals(1, player.mediaPlayer.getAudioTrack());
            assertTrue(player.mediaPlayer.isPlaying());
            assertTrue("seeked to the start position", player.mediaPlayer.getTime() >= 60000L);
            assertEquals(null, player.syncState);

            // The centre key pauses, then right and left move by 10000 ms each, so the time comes
            // back to the paused value.
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            assertFalse(player.mediaPlayer.isPlaying());
            long paused = player.mediaPlayer.getTime();
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertEquals(paused + 10000L, player.mediaPlayer.getTime());
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            assertEquals(paused, player.mediaPlayer.getTime());
            StartExample.idle(600);
            // After idling, the time text shows mm:ss of the paused time over the length: 300000
            // ms is 300 s, hence "05:00". "01:" holds because playback started at 60000 ms.
            assertEquals("01:" + String.format("%02d", paused / 1000 % 60) + " / 05:00", player.timeText.getText().toString());
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            assertTrue(player.mediaPlayer.isPlaying());
            assertEquals(View.VISIBLE, player.controls.getVisibility());

            // The first back with the controls visible only hides them; the second back finishes
            // the activity with a result.
            player.onBackPressed();
            assertEquals("first back only hides the controls", View.GONE, player.controls.getVisibility());
            assertFalse(player.isFinishing());
            player.mediaPlayer.pause();
            long position = player.mediaPlayer.getTime();
            player.onBackPressed();
            assertTrue(player.isFinishing());
            // Hands the player's result to the host, which goes through onActivityResult and
            // answers the parked reply with the positionMs extra.
            shadowOf(host).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
            controller.pause().stop().destroy();
            assertEquals(position, reply.value);
            assertEquals("empty_url", StartExample.send(host, MainActivity.PLAYER_CHANNEL, "openUrl", Map.of("url", " ")).code);
        }
    }

    @Test
    public void aPlayerClosedWithoutAResultRepliesItsStartPosition() {
        MainActivity host = StartExample.start();
        StartExample.Reply reply = new StartExample.Reply();
        // Cancelled with no data, the player replies with its start position: 1500.7 comes back as
        // 1500, a whole long. The parked result is then cleared.
        host.messenger.send(MainActivity.PLAYER_CHANNEL, new ChannelCall("openUrl", Map.of("url", "http://127.0.0.1:9/a.mp4", "positionMs", 1500.7)), reply);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1500L, reply.value);
        assertEquals(null, host.pendingPlayerResult);
    }

    @Test
    public void seekThrottleStopsNearTheTargetAfterTheDeadlineAndBetweenAttempts() {
        // The asserts read the arguments as position, seekable and clock against a target of
        // 10000. The calls at 100 and 849 are 749 ms apart, under 750, so the second is refused;
        // 850 passes. At 8000, within 2000 of the target, the throttle refuses and turns itself
        // off. A first call at 45000 is past the deadline, and a zero target starts disabled.
        ProbeThrottle throttle = new ProbeThrottle(10000L, 0L);
        assertFalse("only a seekable player seeks", throttle.tryAcquire(0L, false, 100L));
        assertTrue(throttle.tryAcquire(0L, true, 100L));
        assertFalse("at most once per 750 ms", throttle.tryAcquire(0L, true, 849L));
        assertTrue(throttle.tryAcquire(7999L, true, 850L));
        assertFalse(throttle.tryAcquire(8000L, true, 2000L));
        assertFalse("near the target it stays off", throttle.enabled);

        ProbeThrottle late = new ProbeThrottle(10000L, 0L);
        assertFalse(late.tryAcquire(0L, true, 45000L));
        assertFalse(late.enabled);
        assertFalse(new ProbeThrottle(0L, 0L).enabled);
    }
}
