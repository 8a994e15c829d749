/*
 * Stand-in for the Firebase core plugin's options message (not served here): api key (a),
 * application id (b), messaging sender id (c), project id (d), app name (e), database url (f),
 * storage bucket (g) and tracking id (i).
 */
package u3;

public class i_2 {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String i;
}
