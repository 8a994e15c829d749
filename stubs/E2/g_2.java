/*
 * Stand-in for FirebaseApp (not served here): h creates a named app from options and a context;
 * a name already in use is refused.
 */
package E2;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class g_2 {
    private static final Map<String, g_2> apps = new HashMap<>();
    public final h_2 options;
    public final Context context;
    public final String name;

    private g_2(h_2 options, Context context, String name) {
        this.options = options;
        this.context = context;
        this.name = name;
    }

    public static g_2 h(h_2 options, Context context, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            g_2 app = new g_2(options, context, name);
            apps.put(name, app);
            return app;
        }
    }
}
