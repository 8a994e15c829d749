/*
 * The host activity that the Flutter engine runs in. onCreate binds the download channel (kind 0)
 * and the player channel (kind 1) on the messenger, and answers the engine's platform-view calls by
 * creating and disposing the decoder views. It also holds the results parked while a player or a
 * storage permission request is open, and answers them when those come back.
 */
package co.jalrevex.mobotv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.FrameLayout;

import app.cache.DownloadChannelHandler;
import app.cache.VlcPlayerView;
import calls.ChannelCall;
import channels.ChannelBinding;
import io.flutter.plugin.platform.PlatformView;
import kotlin.text.StringsKt;
import messaging.Messenger;
import results.MethodResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    public static final String DOWNLOADS_CHANNEL = "com.example.player/downloads";
    public static final String PLAYER_CHANNEL = "com.example.player/player";
    public static final String PLATFORM_VIEWS_CHANNEL = "flutter/platform_views";
    public static final String DECODER_VIEW_TYPE = "com.example.player/software_decoder";

    public final Messenger messenger = new Messenger();
    public final Map<Integer, PlatformView> platformViews = new HashMap<>();
    public FrameLayout content;
    public MethodResult pendingPermissionResult;
    public MethodResult pendingPlayerResult;
    /** The positionMs the open player started from, replied when it comes back with no result. */
    public long playerStartPositionMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        setContentView(content);
        new ChannelBinding(messenger, DOWNLOADS_CHANNEL, 5).setMethodCallHandler(new DownloadChannelHandler(this, 0));
        new ChannelBinding(messenger, PLAYER_CHANNEL, 5).setMethodCallHandler(new DownloadChannelHandler(this, 1));
        new ChannelBinding(messenger, PLATFORM_VIEWS_CHANNEL, 5).setMethodCallHandler(this::onPlatformViewCall);
    }

    /** create (id, viewType, params) adds a decoder view; dispose (id) removes it. */
    public void onPlatformViewCall(ChannelCall call, MethodResult result) {
        Number id = call.argument("id");
        if ("create".equals(call.method) && DECODER_VIEW_TYPE.equals(call.argument("viewType"))) {
            Map<?, ?> params = call.argument("params");
            VlcPlayerView view = new VlcPlayerView(this, id.intValue(), messenger, params != null ? params : new HashMap<>());
            platformViews.put(id.intValue(), view);
            content.addView(view.getView());
            result.success(id.intValue());
        } else if ("dispose".equals(call.method)) {
            PlatformView view = platformViews.remove(id.intValue());
            if (view != null) {
                content.removeView(view.getView());
                view.dispose();
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /** A content URI that opens, or a file that exists. */
    public boolean isDownloadAvailable(String location) {
        if (StringsKt.isBlank(location)) return false;
        Uri uri = Uri.parse(location);
        if ("content".equals(uri.getScheme())) {
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
                return descriptor != null;
            } catch (Exception e) {
                return false;
            }
        }
        return new File(location).exists();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (requestCode == 5103) playerStartPositionMs = intent.getLongExtra("positionMs", 0L);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 5103 || pendingPlayerResult == null) return;
        MethodResult result = pendingPlayerResult;
        pendingPlayerResult = null;
        result.success(resultCode == RESULT_OK && data != null
                ? data.getLongExtra("positionMs", playerStartPositionMs)
                : playerStartPositionMs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 5104 || pendingPermissionResult == null) return;
        MethodResult result = pendingPermissionResult;
        pendingPermissionResult = null;
        result.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
