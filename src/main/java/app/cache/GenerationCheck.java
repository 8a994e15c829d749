/*
 * Lets a prefetch fetch continue only while the cache is open and requestCounter still equals the
 * generation captured at creation. Closing the cache or starting a newer request makes it return
 * false.
 */
package app.cache;

public final class GenerationCheck implements kotlin.jvm.functions.Function0 {

   public final RangeCacheProxy cache;
   public final long generation;

   public GenerationCheck(RangeCacheProxy cache, long generation) {
      this.cache = cache;
      this.generation = generation;
   }

   @Override
   public final Object invoke() {
      boolean shouldContinue = !cache.closed.get();
      boolean result = false;
      if (shouldContinue) if (cache.requestCounter.get() == generation) result = true;
      return result;
   }
}
