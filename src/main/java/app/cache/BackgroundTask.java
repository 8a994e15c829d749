/*
 * Runs one of three jobs off the calling thread, chosen by which constructor set mode. Mode 0
 * copies a finished download into the public Downloads/Cinebox folder and posts the location or
 * the error back to the UI thread. Mode 1 flushes and releases an AudioTrack, notifies a listener
 * through a Handler, and updates a shared release counter. Mode 2 builds app options, creates a
 * named app and blocks until a pool task finishes with it, then reports the outcome through
 * completion.
 */
package app.cache;

import android.content.ContentValues;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import co.jalrevex.mobotv.MainActivity;

import e2.u_2;

import g0.x_2;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public final class BackgroundTask implements Runnable {

   /**
    * The four Object fields mean different things in each mode; run casts them by mode, so they
    * only make sense together with the constructor that set that mode.
    */
   public final Object   callback;
   public final Object   host;
   public final int      mode;      // 0 = downloads save, 1 = AudioTrack release, 2 = Firebase app init
   public final Object   payload;
   public final Object   target;

   public BackgroundTask(AudioTrack track, b3.d_2 listener, Handler handler,
                  C0.d_2 eventDispatcher) {
      mode = 1;
      payload = track;
      target = listener;
      host = handler;
      callback = eventDispatcher;
   }

   public BackgroundTask(String sourcePath, MainActivity activity,
                  String fileName, results.MethodResult result) {
      mode = 0;
      payload = sourcePath;
      host = activity;
      target = fileName;
      callback = result;
   }

   public BackgroundTask(u3.c_2 auth, u3.i_2 result,
           String name, x2.i_2 task) {
      mode = 2;
      target = auth;
      host = result;
      payload = name;
      callback = task;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            String sourcePath = (String) this.payload;
            MainActivity activity = (MainActivity) this.host;
            String fileName = (String) this.target;
            results.MethodResult result = (results.MethodResult) this.callback;
            try {
               File sourceFile = new File(sourcePath);
               // isFile is false both for a missing path and for a directory, and both end in the
               // outer catch.
               if (!sourceFile.isFile()) {
                  throw new IllegalArgumentException("Downloaded source file does not exist.");
               }
               String savedLocation;
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                  // Below Android Q the copy writes straight to a file under the public Download
                  // directory, creating the Cinebox folder when it does not exist.
                  File downloadsDir = new File(Environment.getExternalStoragePublicDirectory("Download"), "Cinebox");
                  if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                     throw new IllegalStateException("Could not create the Downloads directory.");
                  }
                  File targetFile = new File(downloadsDir, fileName);
                  kotlin.io.FilesKt.copyTo(sourceFile, targetFile, false, 8192);
                  savedLocation = targetFile.getAbsolutePath();
               } else {
                  ContentValues values = new ContentValues();
                  values.put("_display_name", fileName);
                  String mimeType = URLConnection.guessContentTypeFromName(fileName);
                  // The MIME type is guessed from the file extension; a name such as clip.xyz with
                  // no known type is stored as application/octet-stream.
                  values.put("mime_type", mimeType != null ? mimeType : "application/octet-stream");
                  values.put("relative_path", "Download/Cinebox");
                  // is_pending 1 keeps the new entry hidden from other apps while it is written;
                  // it is set back to 0 only after the copy succeeds.
                  values.put("is_pending", 1);
                  Uri outputUri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                  if (outputUri == null) {
                     throw new IllegalStateException("Could not create the Downloads file.");
                  }
                  try {
                     // Both streams are closed through closeFinally in finally blocks, the input before
                     // the output, with any throwable raised inside passed along.
                     OutputStream outputs = activity.getContentResolver().openOutputStream(outputUri, "w");
                     Throwable outputError = null;
                     try {
                        if (outputs == null) {
                           throw new IllegalArgumentException("Could not open the Downloads file.");
                        }
                        FileInputStream inputs = new FileInputStream(sourceFile);
                        Throwable inputError = null;
                        try {
                           kotlin.io.ByteStreamsKt.copyTo(inputs, outputs, 8192);
                        } catch (Throwable t) {
                           inputError = t;
                           throw t;
                        } finally {
                           kotlin.io.CloseableKt.closeFinally(inputs, inputError);
                        }
                     } catch (Throwable t) {
                        outputError = t;
                        throw t;
                     } finally {
                        kotlin.io.CloseableKt.closeFinally(outputs, outputError);
                     }

                     values.clear();
                     values.put("is_pending", 0);
                     // Clearing is_pending makes the finished file visible; an exception here also
                     // reaches the cleanup below.
                     activity.getContentResolver().update(outputUri, values, null, null);
                     savedLocation = outputUri.toString();
                  } catch (Exception e) {
                     // Remove the half-written MediaStore entry before reporting the failure
                     activity.getContentResolver().delete(outputUri, null, null);
                     throw e;
                  }
               }

               // The reply always goes back on the UI thread: ReplyTask with code 3 carries the saved
               // location, and code 4 carries any exception from any earlier step, including a
               // missing source or a folder that could not be made.
               activity.runOnUiThread(new ReplyTask(result, 3, savedLocation));
            } catch (Exception e) {
               activity.runOnUiThread(new ReplyTask(result, 4, e));
            }
            return;
         }
         case 1: {
            AudioTrack track = (AudioTrack) this.payload;
            b3.d_2 listener = (b3.d_2) this.target;
            Handler handler = (Handler) this.host;
            C0.d_2 eventDispatcher = (C0.d_2) this.callback;
            try {
               track.flush();
               track.release();
            } finally {
               // The finally block runs even if flush or release throws. The listener is skipped
               // when it is null or when the handler's looper thread has ended.
               if (listener != null && handler.getLooper().getThread().isAlive()) {
                  handler.post(
                          new ReplyTask(listener, 18, eventDispatcher));
               }
               // x_2.l0 counts the releases still running, guarded by x_2.j0; when the last one
               // ends, the executor x_2.k0 is shut down and cleared.
               synchronized (x_2.j0) {
                  x_2.l0--;
                  if (x_2.l0 == 0) {
                     x_2.k0.shutdown();
                     x_2.k0 = null;
                  }
               }
            }
            return;
         }
         default: {
            u3.i_2 rawOptions = (u3.i_2) this.host;

            x2.i_2 completion = (x2.i_2) this.callback;

            u3.c_2 auth = (u3.c_2) this.target;

            E2.h_2 options;
            String appName;

            try {
               String apiKey = rawOptions.a;
               u_2.d(apiKey, "ApiKey must be set.");
               String appId = rawOptions.b;
               u_2.d(appId, "ApplicationId must be set.");

               options = new E2.h_2(
                       appId,
                       apiKey,
                       rawOptions.f,
                       rawOptions.i,
                       rawOptions.c,
                       rawOptions.g,
                       rawOptions.d);

               try {
                  Looper.prepare();
               } catch (Exception e) {
                  // a looper may already exist on this thread
               }

               // appName is read inside the try, so any exception raised while building options
               // reaches completion.a and stops the job before the app is created.
               appName = rawOptions.e;

            } catch (Exception exception) {
               completion.a(exception);
               return;
            }

            String name = (String) this.payload;
            try {
               if (appName != null) {
                  // A non-null appName is stored in u3.c_2.p under this app's name before the app
                  // is created.
                  u3.c_2.p.put(name, appName);
               }

               // The app is created from the options, the context held in auth.n and the given
               // name; the pool task then finishes it through taskSource.
               E2.g_2 firebaseApp = E2.g_2.h(options, auth.n, name);
               x2.i_2 taskSource = new x2.i_2();
               FlutterFirebasePlugin.cachedThreadPool.execute(new PluginTask(auth, firebaseApp, taskSource, 6));

               // Block until the pool task completes the source
               u3.j_2 finishedApp = (u3.j_2) l2.a_2.k(taskSource.a);
               completion.b(finishedApp);
            } catch (Exception exception2) {
               // Failures while creating the app or waiting for the pool task are reported through
               // completion.a as well.
               completion.a(exception2);
            }
            return;
         }
      }
   }
}
