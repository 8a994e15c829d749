/*
 * Stand-in for ExoPlayer's shared AudioTrack release state (not served here): the lock, the
 * release executor and the count of releases still running.
 */
package g0;

import java.util.concurrent.ExecutorService;

public class x_2 {
    public static final Object j0 = new Object();
    public static ExecutorService k0;
    public static int l0;
}
