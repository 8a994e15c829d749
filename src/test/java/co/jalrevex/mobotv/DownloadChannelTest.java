/*
 * Exercises the download channel through MainActivity's messenger from a fresh start. The first
 * test checks whether a location is available, reads free space and access, saves a file into
 * downloads and reads it back through the content resolver, resolves an old path by file name, and
 * deletes both the saved copy and the source. The second test checks the error codes of bad save
 * requests, and that unknown methods on either channel answer notImplemented.
 */
package co.jalrevex.mobotv;

import static co.jalrevex.mobotv.StartExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Job 4 and BackgroundTask mode 0: the download channel from the start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadChannelTest {
    private static final String CHANNEL = MainActivity.DOWNLOADS_CHANNEL;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static Map<String, Object> args(String... pairs) {
        // Builds the argument map from alternating key and value strings, for example ("location",
        // path) gives one entry.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void savesChecksResolvesAndDeletesDownloads() throws Exception {
        MainActivity host = StartExample.start();
        File source = folder.newFile("clip.mp4");
        Files.write(source.toPath(), StartExample.sample(1000));

        // A plain path is available only while the file exists; the same path with ".gone"
        // appended is not.
        assertEquals(true, send(host, CHANNEL, "isDownloadAvailable", args("location", source.getPath())).value);
        assertEquals(false, send(host, CHANNEL, "isDownloadAvailable", args("location", source.getPath() + ".gone")).value);
        assertTrue((Long) send(host, CHANNEL, "availableDownloadBytes", null).value > 0L);
        assertEquals(true, send(host, CHANNEL, "ensureDownloadsAccess", null).value);

        String saved = (String) send(host, CHANNEL, "saveToDownloads", args("sourcePath", source.getPath(), "fileName", "clip.mp4")).value;
        try (InputStream in = host.getContentResolver().openInputStream(Uri.parse(saved))) {
            assertArrayEquals(StartExample.sample(1000), in.readAllBytes());
        }
        // A location in another folder with the same file name resolves to the saved URI, while a
        // name that was never saved resolves to null.
        assertEquals(saved, send(host, CHANNEL, "resolveDownloadLocation", args("location", "/old/place/clip.mp4")).value);
        assertEquals(null, send(host, CHANNEL, "resolveDownloadLocation", args("location", "other.mp4")).value);
        assertEquals(true, send(host, CHANNEL, "isDownloadAvailable", args("location", saved)).value);
        assertEquals(true, send(host, CHANNEL, "deleteDownload", args("location", saved)).value);
        assertEquals(false, send(host, CHANNEL, "isDownloadAvailable", args("location", saved)).value);

        // Deleting a plain path removes the file, and deleting it again still answers true, so an
        // already missing file is not reported as an error.
        assertEquals(true, send(host, CHANNEL, "deleteDownload", args("location", source.getPath())).value);
        assertTrue(!source.exists());
        assertEquals(true, send(host, CHANNEL, "deleteDownload", args("location", source.getPath())).value);
    }

    @Test
    public void badSaveRequestsAndUnknownMethodsAreRefused() throws Exception {
        MainActivity host = StartExample.start();
        // A missing source comes back as save_failed with the exception's message. A blank
        // sourcePath is refused with its own code, invalid_file.
        StartExample.Reply missing = send(host, CHANNEL, "saveToDownloads", args("sourcePath", "/no/such.mp4", "fileName", "such.mp4"));
        assertEquals("save_failed", missing.code);
        assertEquals("Downloaded source file does not exist.", missing.message);
        assertEquals("invalid_file", send(host, CHANNEL, "saveToDownloads", args("sourcePath", " ", "fileName", "a.mp4")).code);
        assertEquals("notImplemented", send(host, CHANNEL, "openUrl", args("url", "x")).code);
        // The player channel's handler does not serve download methods.
        assertEquals("notImplemented", send(host, MainActivity.PLAYER_CHANNEL, "saveToDownloads", null).code);
    }
}
