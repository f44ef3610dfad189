/*
 * Wraps one static call on DemarrageTelephone as an Function0, so it can be passed around and run later
 * through invoke. The kind field picks which call runs.
 */
package unnamed;

import com.quavolix.app.telephone.DemarrageTelephone;
import kotlin.jvm.functions.Function0;

public final class DemarrageTelephoneTask implements Function0 {
   public final byte kind;
   public final DemarrageTelephone telephone;

   public DemarrageTelephoneTask(DemarrageTelephone telephone, byte kind) {
      this.kind = kind;
      this.telephone = telephone;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return DemarrageTelephone.a(this.telephone);
         case 1:
            return DemarrageTelephone.k(this.telephone);
         case 2:
            return DemarrageTelephone.e(this.telephone);
         case 3:
            return DemarrageTelephone.h(this.telephone);
         case 4:
            return DemarrageTelephone.j(this.telephone);
         case 5:
            return DemarrageTelephone.g(this.telephone);
         case 6:
            return DemarrageTelephone.c(this.telephone);
         // Every kind outside 0 to 6, negatives included, runs DemarrageTelephone.r.
         default:
            return DemarrageTelephone.r(this.telephone);
      }
   }
}
