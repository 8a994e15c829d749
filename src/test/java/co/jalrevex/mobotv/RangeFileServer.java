/*
 * A local HTTP server of the tests' own: serves the files under a folder for GET and HEAD, with
 * single "bytes=a-b" or "bytes=a-" ranges, and counts the GET requests it answers.
 */
package co.jalrevex.mobotv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangeFileServer implements AutoCloseable {
    /**
     * Matches one range only, such as "bytes=0-9" or "bytes=500-". Anything else fails matches(),
     * and the whole file goes out with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    public final AtomicInteger gets = new AtomicInteger();
    public final String url;
    private final HttpServer server;
    private final Path root;

    public RangeFileServer(Path root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, and url is built from the bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The request path minus its leading slash is resolved under root, so "/movie.mp4" maps to
        // root/movie.mp4.
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // Counted before the existence check, so GETs answered 404 count too, and HEAD requests
        // never count.
        if (!head) gets.incrementAndGet();
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher match = range == null ? null : RANGE.matcher(range);
        if (match != null && match.matches()) {
            int start = Integer.parseInt(match.group(1));
            // An end past the body is clamped to the last byte: on a 300000-byte file,
            // "bytes=0-999999" sends bytes 0-299999, and "bytes=70000-" runs to 299999.
            int end = match.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(match.group(2)), body.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            body = Arrays.copyOfRange(body, start, end + 1);
            status = 206;
        }
        exchange.getResponseHeaders().add("Content-Type", "video/mp4");
        // For HEAD, -1 is passed below to mean no body, so the length header is set by hand.
        if (head) exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
