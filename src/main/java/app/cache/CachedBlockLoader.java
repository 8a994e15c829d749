/*
 * Returns one cached block for a Callable caller. A block already in the cache comes back
 * directly; otherwise that single block is fetched synchronously. CallbackAction with kind 0 lets
 * the fetch continue only while the cache is open, and ResultCallback stores the delivered block
 * into holder.
 */
package app.cache;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class CachedBlockLoader implements Callable {

   public final RangeCacheProxy cache;
   public final long blockIndex;

   public CachedBlockLoader(RangeCacheProxy cache, long blockIndex) {
      this.cache = cache;
      this.blockIndex = blockIndex;
   }

   @Override
   public final Object call() throws IOException {
      CachedBlock cached = cache.getCachedBlock(blockIndex);
      if (cached == null) {
         if (cache.closed.get()) {
            throw new IOException("Cache is closed");
         }

         kotlin.jvm.internal.Ref.ObjectRef holder = new kotlin.jvm.internal.Ref.ObjectRef();
         cache.fetchBlocks(blockIndex, blockIndex, new CallbackAction(cache, 0), new ResultCallback(holder, 0));
         // A null here means fetchBlocks returned without delivering the block, which is reported
         // as an IOException rather than a null result.
         cached = (CachedBlock) holder.element;
         if (cached == null) {
            throw new IOException("Cache closed before block " + blockIndex + " was loaded");
         }
      }

      return cached;
   }
}
