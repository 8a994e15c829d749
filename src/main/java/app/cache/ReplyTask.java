/*
 * Posts a reply back on the thread that runs it, chosen by code. Code 3 answers the method result
 * with the saved location, code 4 answers it with save_failed and the exception's message, and
 * code 18 hands the event dispatcher to the AudioTrack release listener.
 */
package app.cache;

import results.MethodResult;

public final class ReplyTask implements Runnable {

   public final Object target;
   public final int code;
   public final Object value;

   public ReplyTask(Object target, int code, Object value) {
      this.target = target;
      this.code = code;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (code) {
         case 3:
            ((MethodResult) target).success(value);
            return;
         case 4:
            ((MethodResult) target).error(null, "save_failed", ((Exception) value).getMessage());
            return;
         default:
            ((b3.d_2) target).a((C0.d_2) value);
      }
   }
}
