/*
 * Stand-in for the Firebase core Flutter plugin (not served here): its shared thread pool.
 */
package io.flutter.plugins.firebase.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlutterFirebasePlugin {
    public static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
}
