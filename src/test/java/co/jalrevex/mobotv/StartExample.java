/*
 * The start: does the Dart side's part. It starts MainActivity under Robolectric, sends the method
 * calls given in a file (-Dcalls=FILE; a line "channel method {json arguments}", "idle MS" to let
 * time pass, # for comments), runs the loopers and prints each reply. $SERVER in a line stands for
 * a local range-capable HTTP server of the working folder's files, where
 * target/sample.mp4 is a 300000-byte sample it writes. For openUrl it lets the started
 * SoftwareDecoderActivity play for a second, presses back and hands the result back, so the reply
 * comes. The tests send their calls through send too.
 */
package co.jalrevex.mobotv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import calls.ChannelCall;
import media.MediaStoreProvider;
import results.MethodResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** One reply to a call, as the Dart side would see it. */
    public static final class Reply implements MethodResult {
        public boolean done;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(Object details, String code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "(no reply)" : code == null ? "success " + value : "error " + code + (message == null ? "" : ": " + message);
        }
    }

    /** Starts MainActivity on a host with a MediaStore and the machine's free space. */
    public static MainActivity start() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (File dir : new File[]{host.getFilesDir(), Environment.getExternalStorageDirectory()}) {
            int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / 4096);
            ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
        }
        return host;
    }

    /** Sends one call, lets a started player run and come back, and waits for the reply. */
    public static Reply send(MainActivity host, String channel, String method, Map<String, Object> arguments) throws Exception {
        Reply reply = new Reply();
        host.messenger.send(channel, new ChannelCall(method, arguments), reply);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started != null) {
            ActivityController<SoftwareDecoderActivity> player =
                    Robolectric.buildActivity(SoftwareDecoderActivity.class, started.intent).setup();
            idle(1000);
            SoftwareDecoderActivity decoder = player.get();
            decoder.onBackPressed();
            if (!decoder.isFinishing()) decoder.onBackPressed();
            shadowOf(host).receiveResult(started.intent, shadowOf(decoder).getResultCode(), shadowOf(decoder).getResultIntent());
            player.pause().stop().destroy();
        }
        for (long end = System.currentTimeMillis() + 15000; !reply.done && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Bytes that stand for a media file: byte i is i * 31 + i / 65536. */
    public static byte[] sample(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 65536);
        return bytes;
    }

    public static Map<String, Object> map(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, value(json.get(key)));
        }
        return map;
    }

    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) return map((JSONObject) json);
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    @Test
    public void run() throws Exception {
        MainActivity host = start();
        Files.write(Paths.get("target/sample.mp4"), sample(300000));
        try (RangeFileServer server = new RangeFileServer(Paths.get("."))) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/start-calls.txt")))) {
                line = line.trim().replace("$SERVER", server.url);
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+", 3);
                System.out.println("> " + line);
                if (parts[0].equals("idle")) {
                    idle(Long.parseLong(parts[1]));
                    continue;
                }
                Map<String, Object> arguments = parts.length > 2 ? map(new JSONObject(parts[2])) : null;
                System.out.println("< " + send(host, parts[0], parts[1], arguments));
            }
        }
    }
}
