/*
 * Acts as a one-argument callback chosen by kind. Kind 0 stores the delivered CachedBlock in the
 * holder's n field; other kinds turn value into text, showing the holder itself as "(this
 * Collection)".
 */
package app.cache;

public final class ResultCallback implements P3.l_2 {

   public final int kind;
   public final Object holder;

   public ResultCallback(Object holder, int kind) {
      this.kind = kind;
      this.holder = holder;
   }

   @Override
   public final Object b(Object value) {
      if (kind != 0) {
         return value == (G3.d_2) this.holder ? "(this Collection)" : String.valueOf(value);
      }

      ((Q3.o_2) this.holder).n = (CachedBlock) value;
      return F3.i_2.a;
   }
}
