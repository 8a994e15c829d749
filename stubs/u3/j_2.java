/*
 * Stand-in for the Firebase core plugin's initialised-app reply (not served here): the app's name
 * and options.
 */
package u3;

public class j_2 {
    public final String name;
    public final E2.h_2 options;

    public j_2(E2.g_2 app) {
        this.name = app.name;
        this.options = app.options;
    }
}
