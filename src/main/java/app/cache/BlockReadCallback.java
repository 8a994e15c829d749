/*
 * Receives each block that a prefetch fetch delivers. Only while its token still equals the
 * cache's requestCounter does it grow prefetchOffset by the block's length, passed through a_2.f
 * with readAheadBlocks, and record the block's index in result; blocks from an older request
 * change nothing.
 */
package app.cache;

public final class BlockReadCallback implements P3.l_2 {

   public final RangeCacheProxy cache;
   public final long token;
   public final Q3.n_2 result;

   public BlockReadCallback(RangeCacheProxy cache, long token,
                     Q3.n_2 result) {
      this.cache = cache;
      this.token = token;
      this.result = result;
   }

   @Override
   public final Object b(Object value) {
      RangeCacheProxy cache = this.cache;
      long token = this.token;
      Q3.n_2 result = this.result;
      CachedBlock block = (CachedBlock) value;
      if (cache.requestCounter.get() == token) {
         cache.prefetchOffset = android.support.v4.media.session.a_2.f(cache.prefetchOffset + block.length, cache.readAheadBlocks);
         result.n = block.index;
      }

      return F3.i_2.a;
   }
}
