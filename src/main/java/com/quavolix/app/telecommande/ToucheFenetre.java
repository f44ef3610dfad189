/*
 * Delivers synthetic key presses from the remote to the frontmost window: the dialog in front if
 * there is one, otherwise the activity. envoyer sends a down and up pair through the window
 * callback. It moves focus by hand only when the down event was not consumed.
 */
package com.quavolix.app.telecommande;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.quavolix.app.ui.common.FenetreDevant;

public final class ToucheFenetre {
   public static final ToucheFenetre INSTANCE = new ToucheFenetre();

   private ToucheFenetre() {
   }

   public static final boolean boiteDevant() {
      return FenetreDevant.INSTANCE.devant() != null;
   }

   // Maps a D-pad key code to its focus direction.
   private static final Integer direction(int code) {
      switch(code) {
      // Android key code 19 (D-pad up) becomes View.FOCUS_UP (33), and likewise for down, left and
      // right.
      case 19:
         return 33;
      case 20:
         return 130;
      case 21:
         return 17;
      case 22:
         return 66;
      default:
         return null;
      }
   }

   // Sends a key press to the dialog in front, or else to the activity; moves focus by hand when unhandled.
   public static final void envoyer(Activity activite, int keyCode) {
      Dialog boite = FenetreDevant.INSTANCE.devant();
      Window fenetre = boite != null ? boite.getWindow() : null;
      // A front dialog without a window falls back to the activity's window.
      if (fenetre == null) {
         fenetre = activite.getWindow();
      }

      Window.Callback cb = fenetre.getCallback();
      if (cb != null) {
         long now = SystemClock.uptimeMillis();
         // Action 0 is a key down; false means no view consumed it.
         if (!cb.dispatchKeyEvent(new KeyEvent(now, now, 0, keyCode, 0))) {
            Integer dir = ToucheFenetre.direction(keyCode);
            if (dir != null) {
               int sens = dir.intValue();
               View focus = fenetre.getCurrentFocus();
               if (focus != null) {
                  // If no view lies in that direction, focus stays where it is.
                  View suivante = focus.focusSearch(sens);
                  if (suivante != null) {
                     suivante.requestFocus(sens);
                  }
               } else {
                  // With nothing focused, the decor view is asked to place an initial focus in
                  // that direction.
                  View deco = fenetre.getDecorView();
                  deco.requestFocus(sens);
               }
            }
         }

         // The key up (action 1) is always sent with the same down time, even when focus was moved
         // by hand, so the pair stays complete.
         cb.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), 1, keyCode, 0));
      }
   }
}
