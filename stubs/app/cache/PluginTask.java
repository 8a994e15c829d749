/*
 * Stand-in for the Firebase core Flutter plugin's pool task (not served here): kind 6 finishes a
 * created app, completing the source with the app's reply, or with the failure.
 */
package app.cache;

public final class PluginTask implements Runnable {
    public final u3.c_2 plugin;
    public final E2.g_2 app;
    public final x2.i_2 source;
    public final int kind;

    public PluginTask(u3.c_2 plugin, E2.g_2 app, x2.i_2 source, int kind) {
        this.plugin = plugin;
        this.app = app;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            source.b(new u3.j_2(app));
        } catch (Exception e) {
            source.a(e);
        }
    }
}
