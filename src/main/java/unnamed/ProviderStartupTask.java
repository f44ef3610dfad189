/*
 * Runnable that calls one static method of MajFournisseurDemarrage on the stored provider, chosen
 * by kind. Kind 0 calls runWork, 1 refreshRings, 2 pollCounts, and any other value stopWork.
 */
package unnamed;

import com.quavolix.app.hote.MajFournisseurDemarrage;

public final class ProviderStartupTask implements Runnable {
   public final byte kind;
   public final MajFournisseurDemarrage provider;

   /**
    * Kind is final, so an instance runs the same action each time it is run.
    */
   public ProviderStartupTask(MajFournisseurDemarrage provider, byte kind) {
      this.kind = kind;
      this.provider = provider;
   }

   @Override
   public final void run() {
      byte kind = this.kind;
      MajFournisseurDemarrage provider = this.provider;
      switch (kind) {
         case 0:
            MajFournisseurDemarrage.runWork(provider);
            break;
         case 1:
            MajFournisseurDemarrage.refreshRings(provider);
            break;
         case 2:
            MajFournisseurDemarrage.pollCounts(provider);
            break;
         default:
            MajFournisseurDemarrage.stopWork(provider);
      }

   }
}
