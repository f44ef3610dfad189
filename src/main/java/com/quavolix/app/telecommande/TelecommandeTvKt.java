/*
 * Runs remote-control actions on the main thread and hands their result back to the caller, or
 * null on failure or timeout. On the main thread the action runs directly. From any other thread
 * it is posted to principal, and the caller waits on a latch. executerSurEcran fills one-element
 * holder arrays and counts the latch down on both success and failure. Failures of the action are
 * logged through Erreurs rather than thrown.
 */
package com.quavolix.app.telecommande;

import android.os.Handler;
import android.os.Looper;

import com.quavolix.app.messages.Erreurs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.EqualsUtil;
import unnamed.Failure;
import kotlin.jvm.functions.Function0;
import unnamed.ResultUtils;

public final class TelecommandeTvKt {
   private static final Handler principal = new Handler(Looper.getMainLooper());

   public static void lancerSurEcran(Object[] sortie, Function0 action, boolean[] reussi, CountDownLatch latch) {
      executerSurEcran(sortie, action, reussi, latch);
   }

   // Runs the action on the main thread; from another thread, waits at most 3 seconds for its result.
   public static final <T> T surEcran(Function0<? extends T> action) {
      try {
         if (EqualsUtil.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            Object resultat;
            try {
               resultat = action.invoke();
            } catch (Throwable e) {
               resultat = new Failure(e);
            }

            Throwable erreur = ResultUtils.exceptionOrNull(resultat);
            if (erreur != null) {
               Erreurs.INSTANCE.noter("telecommande", "agir sur l'écran", erreur);
            }

            // A failed action yields null, so callers cannot tell a failure from an action that
            // returned null.
            return !(resultat instanceof Failure) ? (T)resultat : null;
         }

         // One-element arrays let the posted lambda hand back the result and the success flag to
         // this thread.
         Object[] sortie = new Object[1];
         boolean[] reussi = new boolean[1];
         CountDownLatch latch = new CountDownLatch(1);
         principal.post(() -> lancerSurEcran(sortie, action, reussi, latch));
         // On timeout the action may still run later on the main thread, writing into a holder
         // nobody reads; reussi separates a real result from a failed run.
         if (latch.await(3L, TimeUnit.SECONDS) && reussi[0]) {
            return (T)sortie[0];
         }

         return null;
      } catch (Throwable erreur) {
         // Exceptions from the wait itself, such as an interrupt, are rethrown unchanged.
         throw relancer(erreur);
      }
   }

   private static final void executerSurEcran(Object[] sortie, Function0 action, boolean[] reussi, CountDownLatch latch) {
      try {
         sortie[0] = action.invoke();
         reussi[0] = true;
      } catch (Throwable e) {
         try {
            Erreurs.INSTANCE.noter("telecommande", "agir sur l'écran", e);
         } finally {
            // The finally ensures the waiting thread is released even if logging throws, instead
            // of waiting the full 3 seconds.
            latch.countDown();
         }
         return;
      }

      latch.countDown();
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   private static <T extends Throwable> RuntimeException relancer(Throwable erreur) throws T {
      throw (T)erreur;
   }
}
