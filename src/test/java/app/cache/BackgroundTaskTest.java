/*
 * Runs BackgroundTask directly on the test thread in two of its modes and checks what each run
 * leaves behind. The first test releases an AudioTrack, then drains the main looper so that
 * anything the run posted to the handler has run before the listener's value is read. The second
 * test starts a named app from an options object twice, first with no key and then with a key and
 * a display name.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/** Job 5, modes 1 and 2 (mode 0 runs in DownloadChannelTest). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void releasesAnAudioTrackAndCountsDown() {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        C0.d_2 dispatcher = new C0.d_2();
        C0.d_2[] told = new C0.d_2[1];
        // Sets these two statics to known values so the asserts after the run can show that it
        // changed them: 1 must become 0 and the executor must become null.
        g0.x_2.l0 = 1;
        g0.x_2.k0 = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        new BackgroundTask(track, d -> told[0] = d, new Handler(Looper.getMainLooper()), dispatcher).run();
        // Drains the main looper, so anything posted to the handler has run before told[0] is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertSame(dispatcher, told[0]);
        assertEquals(0, g0.x_2.l0);
        assertNull(g0.x_2.k0);
    }

    @Test
    public void startsANamedAppOrReportsBadOptions() throws Exception {
        u3.c_2 plugin = new u3.c_2();
        plugin.n = RuntimeEnvironment.getApplication();
        u3.i_2 options = new u3.i_2();
        options.b = "1:123:android:abc";
        x2.i_2 failed = new x2.i_2();
        new BackgroundTask(plugin, options, "first", failed).run();
        // The first options object has no api key, so the future must fail with that message,
        // unwrapped through getCause. If get does not throw, the assert after the try block still
        // requires an exceptional completion.
        try {
            failed.a.get();
        } catch (ExecutionException e) {
            assertEquals("ApiKey must be set.", e.getCause().getMessage());
        }
        assertTrue(failed.a.isCompletedExceptionally());

        // With a key and a display name set, the run completes with an app that carries the given
        // name and key. The display name can then be read back under "second" from the static map.
        options.a = "key";
        options.e = "Shown name";
        x2.i_2 done = new x2.i_2();
        new BackgroundTask(plugin, options, "second", done).run();
        u3.j_2 app = (u3.j_2) done.a.get();
        assertEquals("second", app.name);
        assertEquals("key", app.options.apiKey);
        assertEquals("Shown name", u3.c_2.p.get("second"));
    }
}
