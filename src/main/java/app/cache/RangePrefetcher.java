/*
 * Reads blocks startBlock through endBlock ahead of playback for one generation of requests.
 * Blocks already cached only advance prefetchOffset; for a missing one it fetches a batch in one
 * call and continues after the last block delivered. The loop stops when the cache closes, when
 * requestCounter moves past the generation, when the range is done, or when a fetch delivers
 * nothing or throws.
 */
package app.cache;

import java.io.IOException;

public final class RangePrefetcher implements Runnable {

   public final long startBlock;
   public final RangeCacheProxy cache;
   public final long generation;
   public final long endBlock;

   public RangePrefetcher(long startBlock, RangeCacheProxy cache,
                   long generation, long endBlock) {
      this.startBlock = startBlock;
      this.cache = cache;
      this.generation = generation;
      this.endBlock = endBlock;
   }

   @Override
   public final void run() {
      long next = this.startBlock;

      while (!cache.closed.get()) {
         if (cache.requestCounter.get() != generation) {
            return;
         }
         if (next > endBlock) {
            return;
         }
         CachedBlock looking = cache.getCachedBlock(next);
         if (looking != null) {
            cache.prefetchOffset = kotlin.ranges.RangesKt.coerceAtMost(cache.prefetchOffset + looking.length, cache.forwardThresholdBytes);
            ++next;
         } else {
            long currentBlock = next;
            // Request up to 8 MiB worth of blocks at once
            long maxBlock = Math.min(endBlock, currentBlock + Math.max(1L, 8388608L / cache.blockSize) - 1L);
            kotlin.jvm.internal.Ref.LongRef readHead = new kotlin.jvm.internal.Ref.LongRef();
            readHead.element = currentBlock - 1L;
            try {
               cache.fetchBlocks(currentBlock, maxBlock, new GenerationCheck(cache, generation), new BlockReadCallback(cache, generation, readHead));
            } catch (IOException e) {
               return;
            }

            if (cache.requestCounter.get() != generation) {
               return;
            }

            // readHead starts one below the batch and BlockReadCallback raises it for each block
            // delivered; if it never moved, the loop stops so the same block is not requested
            // forever.
            next = readHead.element + 1L;
            if (readHead.element < currentBlock) {
               return;
            }
         }
      }
   }
}
