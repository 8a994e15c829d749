/*
 * Stand-in for Play services' Tasks (not served here): k blocks until a task completes and returns
 * its result, or throws its failure.
 */
package l2;

import java.util.concurrent.Future;

public class a_2 {
    public static Object k(Future<?> task) throws Exception {
        return task.get();
    }
}
