/*
 * Stand-in for Play services' TaskCompletionSource (not served here): a task (a) completed with a
 * result (b) or an exception (a).
 */
package x2;

import java.util.concurrent.CompletableFuture;

public class i_2 {
    public final CompletableFuture<Object> a = new CompletableFuture<>();

    public void a(Exception exception) {
        a.completeExceptionally(exception);
    }

    public void b(Object result) {
        a.complete(result);
    }
}
