/*
 * Gives the Function0 call invoke its meaning from kind. Kind 0 answers whether the range cache is still
 * open, used to let a fetch continue; any other kind reports the SignInHubActivity fully drawn and
 * returns null.
 */
package app.cache;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public final class CallbackAction implements kotlin.jvm.functions.Function0 {

   public final int kind;
   public final Object target;

   public CallbackAction(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      if (kind != 0) {
         ((SignInHubActivity) this.target).reportFullyDrawn();
         return null;
      }
      return !((RangeCacheProxy) this.target).closed.get();
   }
}
