/*
 * Names the threads for the range cache, for prefetching and for AudioTrack release. Kinds 0 and 1
 * make daemon threads, which do not keep the process alive; any other kind makes an ordinary
 * thread named for AudioTrack release.
 */
package app.cache;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

   public final int threadKind;

   public NamedThreadFactory(int threadKind) {
      this.threadKind = threadKind;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      switch (this.threadKind) {
      case 0: {
         Thread thread = new Thread(runnable, "cinebox-player-range-cache");
         thread.setDaemon(true);
         return thread;
      }
      case 1: {
         Thread thread = new Thread(runnable, "cinebox-player-range-prefetch");
         thread.setDaemon(true);
         return thread;
      }
      default:
         return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
      }
   }
}
