/*
 * Stand-in for Play services' Preconditions (not served here): d refuses a null or empty string.
 */
package e2;

public class u_2 {
    public static String d(String value, Object message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }
}
