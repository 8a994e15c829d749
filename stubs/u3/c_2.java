/*
 * Stand-in for the Firebase core Flutter plugin (not served here): the app names it was given,
 * and the application context it holds.
 */
package u3;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    public static final Map<String, String> p = new HashMap<>();
    public Context n;
}
