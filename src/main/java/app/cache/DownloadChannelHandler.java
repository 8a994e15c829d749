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

public final class DownloadChannelHandler implements q3.n_2 {
    /**
     * Chooses the method set in p: 0 for the download calls, any other value for openUrl alone.
     */
    public final int kind;
    public final MainActivity activity;

    public DownloadChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void p(q3.a_2 methodCall, p3.i_2 methodResult) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                String method = (String) methodCall.o;
                if (method != null) {
                    // The switch on hashCode only narrows the choice; each case still checks
                    // equals because different names can share a hash, and a mismatch breaks out
                    // to the c() reply at the end.
                    switch (method.hashCode()) {
                        case -831723753:
                            if (method.equals("isDownloadAvailable")) {
                                String location = (String) methodCall.a("location");
                                methodResult.b(Boolean.valueOf(mainActivity.isDownloadAvailable(location != null ? location : "")));
                                return;
                            }
                            break;
                        case -625158317:
                            if (method.equals("deleteDownload")) {
                                String location = (String) methodCall.a("location");
                                if (location == null) {
                                    location = "";
                                }
                                // A location rejected by the p0 check reports true without
                                // touching any storage.
                                boolean deleted = true;
                                if (!W3.n_2.p0(location)) {
                                    try {
                                        Uri parse = Uri.parse(location);
                                        if (Q3.g_2.a(parse.getScheme(), "content")) {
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
                                methodResult.b(Boolean.valueOf(deleted));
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
                                    methodResult.b(Long.valueOf(Math.min(new StatFs(mainActivity.getFilesDir().getAbsolutePath()).getAvailableBytes(), new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes())));
                                    return;
                                } catch (Exception e) {
                                    methodResult.a(null, "storage_unavailable", "Storage is unavailable.");
                                    return;
                                }
                            }
                            break;
                        case 1428858385:
                            if (method.equals("ensureDownloadsAccess")) {
                                // Permission is only requested below API 29 and when C1.a_2.d
                                // returns nonzero; from API 29 on, or when that check returns 0,
                                // the call answers true at once.
                                if (Build.VERSION.SDK_INT < 29 && C1.a_2.d(mainActivity) != 0) {
                                    if (mainActivity.pendingPermissionResult != null) {
                                        methodResult.a(null, "permission_pending", "A storage permission request is already open.");
                                        return;
                                    }
                                    // This call is not answered here: its result is parked on the
                                    // activity while the WRITE_EXTERNAL_STORAGE request is open,
                                    // and a second call meanwhile gets permission_pending.
                                    mainActivity.pendingPermissionResult = methodResult;
                                    C1.a_2.r(mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                                    return;
                                }
                                methodResult.b(Boolean.TRUE);
                                return;
                            }
                            break;
                        case 2024307443:
                            if (method.equals("saveToDownloads")) {
                                String sourcePath = (String) methodCall.a("sourcePath");
                                if (sourcePath == null) {
                                    sourcePath = "";
                                }
                                String fileName = (String) methodCall.a("fileName");
                                if (fileName == null) {
                                    fileName = "";
                                }
                                if (!W3.n_2.p0(sourcePath) && !W3.n_2.p0(fileName)) {
                                    // The copy runs on a new thread through BackgroundTask mode 0,
                                    // which replies on the UI thread; this thread returns without
                                    // replying.
                                    new Thread(new BackgroundTask(sourcePath, mainActivity, fileName, methodResult)).start();
                                    return;
                                }
                                methodResult.a(null, "invalid_file", "Source path or file name is empty.");
                                return;
                            }
                            break;
                        case 2147168873: {
                            if (!method.equals("resolveDownloadLocation")) break;
                            String requested = (String) methodCall.a("location");
                            if (requested == null) {
                                requested = "";
                            }
                            // A location that is already available comes back unchanged; otherwise
                            // only API 29 and above try a MediaStore lookup, and older versions
                            // reply null.
                            if (mainActivity.isDownloadAvailable(requested)) {
                                methodResult.b(requested);
                                return;
                            } else if (Build.VERSION.SDK_INT >= 29) {
                                // Look the file up in MediaStore Downloads by display name
                                String afterSlash = W3.n_2.s0(requested, '/', requested);
                                String displayName = W3.n_2.s0(afterSlash, '\\', afterSlash);
                                if (!W3.n_2.p0(displayName)) {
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
                                            // The cursor is handed to a.a_2.k together with any
                                            // throwable caught while reading it, and that
                                            // throwable is rethrown rather than turned into a
                                            // reply.
                                            a.a_2.k(cursor, cursorError);
                                        }
                                        if (found != null) {
                                            methodResult.b(found);
                                            return;
                                        }
                                    }
                                }
                                // Reached when the name fails the p0 check, the query returns no
                                // cursor, or no row matches.
                                methodResult.b(null);
                                return;
                            } else {
                                methodResult.b(null);
                                return;
                            }
                        }
                        default:
                            break;
                    }
                }
                // Names that match no case, and a null name, all end here.
                methodResult.c();
                return;
            }
            default: {
                // Any kind other than 0 recognises only openUrl; every other name goes to c().
                if (!Q3.g_2.a((String) methodCall.o, "openUrl")) {
                    methodResult.c();
                } else {
                    String title = (String) methodCall.a("title");
                    if (title == null) {
                        title = "Cinebox";
                    }
                    String url = (String) methodCall.a("url");
                    if (url == null) {
                        url = "";
                    }
                    if (W3.n_2.p0(url)) {
                        methodResult.a(null, "empty_url", "Player URL is empty.");
                    } else {
                        Bundle bundle = new Bundle();
                        Map headers = (Map) methodCall.a("headers");
                        // Headers are copied into a Bundle as string extras, dropping any entry
                        // whose key or value fails the p0 check; a null map is replaced by
                        // G3.q_2.n.
                        Iterator it = (headers == null ? G3.q_2.n : headers).entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry next = (Map.Entry) it.next();
                            String key = (String) next.getKey();
                            String value = (String) next.getValue();
                            if (!W3.n_2.p0(key) && !W3.n_2.p0(value)) {
                                bundle.putString(key, value);
                            }
                        }
                        try {
                            // Only one player may be open; a second openUrl while a result is
                            // parked gets player_pending and leaves the first one alone.
                            if (mainActivity.pendingPlayerResult != null) {
                                methodResult.a(null, "player_pending", "A player is already open.");
                            } else {
                                mainActivity.pendingPlayerResult = methodResult;
                                Intent intent = new Intent(mainActivity, SoftwareDecoderActivity.class).putExtra("title", title).putExtra("url", url).putExtra("headers", bundle);
                                String subtitleUrl = (String) methodCall.a("subtitleUrl");
                                intent.putExtra("subtitleUrl", subtitleUrl != null ? subtitleUrl : "");
                                Number position = (Number) methodCall.a("positionMs");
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
                            methodResult.a(null, "no_player", e.getMessage());
                        }
                    }
                }
                return;
            }
        }
    }
}
