/*
 * Tests RangeCacheProxy in front of a RangeFileServer that serves a sample body from a temporary
 * folder, with a fresh cache folder for each test. Each request goes to the proxy's local URL
 * through HttpURLConnection, and the bytes are compared with slices of the body. The server's GET
 * counter shows whether the proxy went upstream, and counting .bin files under the cache root
 * shows which blocks stayed on disk. The prefetch test polls until a background fill reaches a
 * later block.
 */
package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.jalrevex.mobotv.RangeFileServer;
import co.jalrevex.mobotv.StartExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** Job 1: the range-cache proxy in front of a local server with a 300000-byte, five-block body. */
public class RangeCacheProxyTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] body = StartExample.sample(300000);
    private RangeFileServer server;
    private File cacheRoot;

    @Before
    public void serve() throws IOException {
        Files.write(folder.getRoot().toPath().resolve("movie.mp4"), body);
        server = new RangeFileServer(folder.getRoot().toPath());
        cacheRoot = folder.newFolder("cache");
    }

    @After
    public void stop() {
        server.close();
    }

    private RangeCacheProxy proxy(long budget, long forwardThresholdBytes) {
        // The extra upstream header asks for "bytes=5-", yet the whole-body read below still
        // matches the body from byte 0.
        return new RangeCacheProxy(server.url + "/movie.mp4", Collections.singletonMap("Range", "bytes=5-"), cacheRoot, budget, forwardThresholdBytes);
    }

    private static HttpURLConnection request(RangeCacheProxy proxy, String method, String range) throws IOException {
        // Only prepares the request; the connection opens on the first getResponseCode or
        // getInputStream call.
        HttpURLConnection connection = (HttpURLConnection) new URL(proxy.proxyUrl).openConnection();
        connection.setRequestMethod(method);
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private int blockFiles() {
        int count = 0;
        // Counts .bin files inside each directory one level below the cache root.
        for (File dir : cacheRoot.listFiles()) count += dir.list((d, name) -> name.endsWith(".bin")).length;
        return count;
    }

    @Test
    public void servesRangesHeadAndErrorsAndReusesCachedBlocks() throws Exception {
        try (RangeCacheProxy proxy = proxy(10_000_000L, 0L)) {
            HttpURLConnection whole = request(proxy, "GET", null);
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(body, read(whole));
            // Snapshot taken after the full read. Every later range in this test falls in blocks
            // that read already fetched, so the counter must not move.
            int upstreamGets = server.gets.get();

            HttpURLConnection part = request(proxy, "GET", "bytes=70000-140000");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 70000-140000/300000", part.getHeaderField("Content-Range"));
            // Range ends are inclusive: "bytes=70000-140000" is 70001 bytes, so the slice ends at
            // the exclusive index 140001.
            assertArrayEquals(Arrays.copyOfRange(body, 70000, 140001), read(part));

            HttpURLConnection open = request(proxy, "GET", "bytes=299990-");
            assertEquals(206, open.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(body, 299990, 300000), read(open));
            assertEquals("cached blocks are not asked for again", upstreamGets, server.gets.get());

            // Byte 300000 lies past the last byte, 299999, so the proxy must answer 416 rather
            // than an empty body.
            assertEquals(416, request(proxy, "GET", "bytes=300000-").getResponseCode());
            HttpURLConnection head = request(proxy, "HEAD", null);
            assertEquals(200, head.getResponseCode());
            assertEquals(300000L, head.getContentLengthLong());
            assertEquals(405, request(proxy, "POST", null).getResponseCode());

            // Closed here and again by the try-with-resources; after this the proxy must refuse
            // the connection, which surfaces as an IOException.
            proxy.close();
            try {
                request(proxy, "GET", null).getResponseCode();
                fail("a closed proxy still answered");
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void aSecondProxyOnTheSameRootLeavesAnOpenOnesBlocks() throws Exception {
        // A second proxy opened on the same cache root must not disturb the first. While the
        // second is open, the first still returns correct bytes for a range it already read and
        // for a new one.
        try (RangeCacheProxy first = proxy(10_000_000L, 0L)) {
            assertArrayEquals(Arrays.copyOf(body, 10), read(request(first, "GET", "bytes=0-9")));
            try (RangeCacheProxy second = proxy(10_000_000L, 0L)) {
                assertArrayEquals(Arrays.copyOf(body, 10), read(request(first, "GET", "bytes=0-9")));
                assertArrayEquals(Arrays.copyOfRange(body, 70000, 70010), read(request(first, "GET", "bytes=70000-70009")));
            }
        }
    }

    @Test
    public void budgetEvictsOldestBlocks() throws Exception {
        // The 100000-byte budget leaves room for only one of the body's blocks after a full read.
        // Block 0 is evicted, so reading it again costs exactly one more upstream GET.
        try (RangeCacheProxy proxy = proxy(100_000L, 0L)) {
            assertArrayEquals(body, read(request(proxy, "GET", null)));
            assertEquals(1, blockFiles());
            int upstreamGets = server.gets.get();
            assertArrayEquals(Arrays.copyOf(body, 10), read(request(proxy, "GET", "bytes=0-9")));
            assertEquals("evicted block 0 is fetched again", upstreamGets + 1, server.gets.get());
        }
    }

    @Test
    public void prefetchFillsBlocksAheadOfARequest() throws Exception {
        // With a 200000-byte forward threshold, a 10-byte read from offset 0 sets off a background
        // fill. The loop waits up to 10 seconds for block 3, then checks that the fill started at
        // 0 and advanced by more than 0 and at most 200000 bytes.
        try (RangeCacheProxy proxy = proxy(10_000_000L, 200_000L)) {
            assertArrayEquals(Arrays.copyOf(body, 10), read(request(proxy, "GET", "bytes=0-9")));
            for (long end = System.currentTimeMillis() + 10000; proxy.getCachedBlock(3) == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            assertNotNull(proxy.getCachedBlock(3));
            assertEquals(0L, proxy.prefetchStart);
            assertTrue(proxy.prefetchOffset > 0L && proxy.prefetchOffset <= 200_000L);
        }
    }
}
