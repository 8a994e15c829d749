/*
 * Handles named method calls from the activity's channel. Kind 0 serves download storage calls:
 * checking, resolving and deleting a location, reporting free space, requesting legacy storage
 * permission, and copying a file into Downloads on a background thread. Any other kind serves only
 * openUrl, which starts SoftwareDecoderActivity for a result. The activity's
 * pendingPermissionResult and pendingPlayerResult hold a call's result while its outside request
 * is open, so only one permission request and one player run at a time.
 */
package app.cache;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import co.jalrevex.mobotv.MainActivity;
import co.jalrevex.mobotv.SoftwareDecoderActivity;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public final class DownloadChannelHandler implements calls.CallHandler {
    /**
     * Chooses the method set in onMethodCall: 0 for the download calls, any other value for openUrl alone.
     */
    public final int kind;
    public final MainActivity activity;

    public DownloadChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(calls.ChannelCall methodCall, results.MethodResult methodResult) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                String method = methodCall.method;
                if (method != null) {
                    // The switch on hashCode only narrows the choice; each case still checks
                    // equals because different names can share a hash, and a mismatch breaks out
                    // to the notImplemented() reply at the end.
                    switch (method.hashCode()) {
                        case -831723753:
                            if (method.equals("isDownloadAvailable")) {
                                String location = methodCall.argument("location");
                                methodResult.success(Boolean.valueOf(mainActivity.isDownloadAvailable(location != null ? location : "")));
                                return;
                            }
                            break;
                        case -625158317:
                            if (method.equals("deleteDownload")) {
                                String location = methodCall.argument("location");
                                if (location == null) {
                                    location = "";
                                }
                                // A location rejected by the isBlank check reports true without
                                // touching any storage.
                                boolean deleted = true;
                                if (!kotlin.text.StringsKt.isBlank(location)) {
                                    try {
                                        Uri parse = Uri.parse(location);
                                        if (kotlin.jvm.internal.Intrinsics.areEqual(parse.getScheme(), "content")) {
                                            // Any row count of zero or more reports true, so a
                                            // content URI that matched no rows still counts as
                                            // deleted.
                                            if (mainActivity.getContentResolver().delete(parse, null, null) >= 0) {
                                                deleted = true;
                                            } else {
                                                deleted = false;
                                            }
                                        } else {
                                            File file = new File(location);
                                            // A plain path that no longer exists counts as
                                            // deleted, so deleting the same file twice reports
                                            // true both times.
                                            if (!file.exists() || file.delete()) {
                                                deleted = true;
                                            } else {
                                                deleted = false;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception from parsing, the resolver or the file
                                        // system becomes a false reply rather than an error code.
                                        deleted = false;
                                    }
                                }
                                methodResult.success(Boolean.valueOf(deleted));
                                return;
                            }
                            break;
                        case -215920518:
                            if (method.equals("availableDownloadBytes")) {
                                try {
                                    // Replies with the smaller of the free bytes in the app's
                                    // files directory and on external storage; with 5 GB and 2 GB
                                    // free it reports 2 GB. Any exception from StatFs gives
                                    // storage_unavailable.
                                    methodResult.success(Long.valueOf(Math.min(new StatFs(mainActivity.getFilesDir().getAbsolutePath()).getAvailableBytes(), new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes())));
                                    return;
                                } catch (Exception e) {
                                    methodResult.error(null, "storage_unavailable", "Storage is unavailable.");
                                    return;
                                }
                            }
                            break;
                        case 1428858385:
                            if (method.equals("ensureDownloadsAccess")) {
                                // Permission is only requested below API 29 and when checkSelfPermission
                                // returns nonzero; from API 29 on, or when that check returns 0,
                                // the call answers true at once.
                                if (Build.VERSION.SDK_INT < 29 && mainActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                    if (mainActivity.pendingPermissionResult != null) {
                                        methodResult.error(null, "permission_pending", "A storage permission request is already open.");
                                        return;
                                    }
                                    // This call is not answered here: its result is parked on the
                                    // activity while the WRITE_EXTERNAL_STORAGE request is open,
                                    // and a second call meanwhile gets permission_pending.
                                    mainActivity.pendingPermissionResult = methodResult;
                                    mainActivity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 5104);
                                    return;
                                }
                                methodResult.success(Boolean.TRUE);
                                return;
                            }
                            break;
                        case 2024307443:
                            if (method.equals("saveToDownloads")) {
                                String sourcePath = methodCall.argument("sourcePath");
                                if (sourcePath == null) {
                                    sourcePath = "";
                                }
                                String fileName = methodCall.argument("fileName");
                                if (fileName == null) {
                                    fileName = "";
                                }
                                if (!kotlin.text.StringsKt.isBlank(sourcePath) && !kotlin.text.StringsKt.isBlank(fileName)) {
                                    // The copy runs on a new thread through BackgroundTask mode 0,
                                    // which replies on the UI thread; this thread returns without
                                    // replying.
                                    new Thread(new BackgroundTask(sourcePath, mainActivity, fileName, methodResult)).start();
                                    return;
                                }
                                methodResult.error(null, "invalid_file", "Source path or file name is empty.");
                                return;
                            }
                            break;
                        case 2147168873: {
                            if (!method.equals("resolveDownloadLocation")) break;
                            String requested = methodCall.argument("location");
                            if (requested == null) {
                                requested = "";
                            }
                            // A location that is already available comes back unchanged; otherwise
                            // only API 29 and above try a MediaStore lookup, and older versions
                            // reply null.
                            if (mainActivity.isDownloadAvailable(requested)) {
                                methodResult.success(requested);
                                return;
                            } else if (Build.VERSION.SDK_INT >= 29) {
                                // Look the file up in MediaStore Downloads by display name
                                String afterSlash = kotlin.text.StringsKt.substringAfterLast(requested, '/', requested);
                                String displayName = kotlin.text.StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
                                if (!kotlin.text.StringsKt.isBlank(displayName)) {
                                    Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                                    // Matches Downloads rows by exact display name, newest
                                    // date_added first, so when two entries share a name such as
                                    // movie.mp4 the most recently added one's content URI is
                                    // returned.
                                    Cursor cursor = mainActivity.getContentResolver().query(uri, new String[]{"_id"}, "_display_name = ?", new String[]{displayName}, "date_added DESC");
                                    if (cursor != null) {
                                        String found = null;
                                        Throwable cursorError = null;
                                        try {
                                            if (cursor.moveToFirst()) {
                                                found = ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndexOrThrow("_id"))).toString();
                                            }
                                        } catch (Throwable t) {
                                            cursorError = t;
                                            throw t;
                                        } finally {
                                            // The cursor is handed to closeFinally together with any
                                            // throwable caught while reading it, and that
                                            // throwable is rethrown rather than turned into a
                                            // reply.
                                            kotlin.io.CloseableKt.closeFinally(cursor, cursorError);
                                        }
                                        if (found != null) {
                                            methodResult.success(found);
                                            return;
                                        }
                                    }
                                }
                                // Reached when the name fails the isBlank check, the query returns no
                                // cursor, or no row matches.
                                methodResult.success(null);
                                return;
                            } else {
                                methodResult.success(null);
                                return;
                            }
                        }
                        default:
                            break;
                    }
                }
                // Names that match no case, and a null name, all end here.
                methodResult.notImplemented();
                return;
            }
            default: {
                // Any kind other than 0 recognises only openUrl; every other name goes to notImplemented().
                if (!kotlin.jvm.internal.Intrinsics.areEqual(methodCall.method, "openUrl")) {
                    methodResult.notImplemented();
                } else {
                    String title = methodCall.argument("title");
                    if (title == null) {
                        title = "Cinebox";
                    }
                    String url = methodCall.argument("url");
                    if (url == null) {
                        url = "";
                    }
                    if (kotlin.text.StringsKt.isBlank(url)) {
                        methodResult.error(null, "empty_url", "Player URL is empty.");
                    } else {
                        Bundle bundle = new Bundle();
                        Map headers = methodCall.argument("headers");
                        // Headers are copied into a Bundle as string extras, dropping any entry
                        // whose key or value fails the isBlank check; a null map is replaced by
                        // an empty map.
                        Iterator it = (headers == null ? kotlin.collections.MapsKt.emptyMap() : headers).entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry next = (Map.Entry) it.next();
                            String key = (String) next.getKey();
                            String value = (String) next.getValue();
                            if (!kotlin.text.StringsKt.isBlank(key) && !kotlin.text.StringsKt.isBlank(value)) {
                                bundle.putString(key, value);
                            }
                        }
                        try {
                            // Only one player may be open; a second openUrl while a result is
                            // parked gets player_pending and leaves the first one alone.
                            if (mainActivity.pendingPlayerResult != null) {
                                methodResult.error(null, "player_pending", "A player is already open.");
                            } else {
                                mainActivity.pendingPlayerResult = methodResult;
                                Intent intent = new Intent(mainActivity, SoftwareDecoderActivity.class).putExtra("title", title).putExtra("url", url).putExtra("headers", bundle);
                                String subtitleUrl = methodCall.argument("subtitleUrl");
                                intent.putExtra("subtitleUrl", subtitleUrl != null ? subtitleUrl : "");
                                Number position = methodCall.argument("positionMs");
                                if (position == null) {
                                    // A missing position starts at 0; any Number is narrowed with
                                    // longValue, so 1500.7 becomes 1500.
                                    position = 0;
                                }
                                // Request code 5103 is the code the activity receives back in its
                                // activity result for this launch.
                                mainActivity.startActivityForResult(intent.putExtra("positionMs", position.longValue()), 5103);
                            }
                        } catch (Exception e) {
                            // Clearing the parked result lets a later openUrl start a player after
                            // a launch failed; the reply carries the exception's message under
                            // no_player.
                            mainActivity.pendingPlayerResult = null;
                            methodResult.error(null, "no_player", e.getMessage());
                        }
                    }
                }
                return;
            }
        }
    }
}
