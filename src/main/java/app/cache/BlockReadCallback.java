/*
 * Receives each block that a prefetch fetch delivers. Only while its token still equals the
 * cache's requestCounter does it grow prefetchOffset by the block's length, capped by coerceAtMost
 * with forwardThresholdBytes, and record the block's index in result; blocks from an older request
 * change nothing.
 */
package app.cache;

public final class BlockReadCallback implements kotlin.jvm.functions.Function1 {

   public final RangeCacheProxy cache;
   public final long token;
   public final kotlin.jvm.internal.Ref.LongRef result;

   public BlockReadCallback(RangeCacheProxy cache, long token,
                     kotlin.jvm.internal.Ref.LongRef result) {
      this.cache = cache;
      this.token = token;
      this.result = result;
   }

   @Override
   public final Object invoke(Object value) {
      CachedBlock block = (CachedBlock) value;
      if (cache.requestCounter.get() == token) {
         cache.prefetchOffset = kotlin.ranges.RangesKt.coerceAtMost(cache.prefetchOffset + block.length, cache.forwardThresholdBytes);
         result.element = block.index;
      }

      return kotlin.Unit.INSTANCE;
   }
}
