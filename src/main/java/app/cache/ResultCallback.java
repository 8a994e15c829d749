/*
 * Acts as a one-argument callback chosen by kind. Kind 0 stores the delivered CachedBlock in the
 * holder's element field; other kinds turn value into text, showing the holder itself as "(this
 * Collection)".
 */
package app.cache;

public final class ResultCallback implements kotlin.jvm.functions.Function1 {

   public final int kind;
   public final Object holder;

   public ResultCallback(Object holder, int kind) {
      this.kind = kind;
      this.holder = holder;
   }

   @Override
   public final Object invoke(Object value) {
      if (kind != 0) {
         return value == (kotlin.collections.AbstractCollection) this.holder ? "(this Collection)" : String.valueOf(value);
      }

      ((kotlin.jvm.internal.Ref.ObjectRef) this.holder).element = (CachedBlock) value;
      return kotlin.Unit.INSTANCE;
   }
}
