/*
 * Shows a QR code of the remote control session's address in a small panel over the activity while
 * a session runs, no phone is connected and a player's controls bar is visible. demarrer stores
 * the activity and session in static fields and starts a loop on the main thread that runs every
 * 700 ms. Each tick calls evaluer, which either builds or keeps the panel through afficher or
 * removes it through retirer. The loop ends on its own once the session is no longer active, and
 * arreter cancels it and clears everything. The built panel is kept in vue together with
 * adresseMontree, so it is only rebuilt when the address changes.
 */
package com.quavolix.app.telecommande;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.MainActivity;
import com.quavolix.app.fiche.FicheOuverte;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.saisiemobile.SaisieTelephone;
import com.quavolix.app.ui.common.UiKit;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.marvin.PageMarvin;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.tv.RetourEnArriere;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.vod.player.VodAffichageKt;
import com.quavolix.app.vod.player.VodFullscreenPlayer;

import java.util.List;

import unnamed.ArrayUtils;
import unnamed.EqualsUtil;

public final class RappelQr {
   public static final RappelQr INSTANCE = new RappelQr();
   /**
    * Bound to the main looper, so every tick, and with it all view work, runs on the UI thread.
    */
   private static final Handler handler;
   private static final long PAS_MS = 700L;
   private static final Runnable pas;
   /**
    * Set by demarrer and cleared by arreter; evaluer does nothing while either is null.
    */
   private static MainActivity activite;
   private static SessionTelecommande session;
   /**
    * The panel currently attached and the address it encodes; retirer always resets both together.
    */
   private static LinearLayout vue;
   private static String adresseMontree;

   private RappelQr() {
   }

   public static final void demarrer(MainActivity activity, SessionTelecommande sess) {
      activite = activity;
      session = sess;
      // Cancelling first keeps a repeated demarrer from running two loops at once.
      handler.removeCallbacks(pas);
      handler.post(pas);
   }

   public static final void arreter() {
      handler.removeCallbacks(pas);
      // Runs after cancelling the loop, so no pending tick can re-show the panel once the
      // references are cleared.
      RappelQr.retirer();
      session = null;
      activite = null;
   }

   // True when the controls bar of a fullscreen TV page or of an open player is shown.
   private static final boolean barreVisible(MainActivity ecran) {
      TvPage tv = ecran.getTvPage$app();
      // A released TV page is treated as if there were none.
      if (tv != null && tv.getReleased$app()) {
         tv = null;
      }

      if (tv != null && tv.getFullscreenOverlay$app() != null && tv.getFullscreenControlsShown$app()) {
         return true;
      }

      PageMarvin marvin = ecran.getMarvinPage$app();
      FicheOuverte fiche = null;
      if (marvin instanceof FicheOuverte) {
         fiche = (FicheOuverte)marvin;
      }

      VodFullscreenPlayer lecteurFiche = fiche != null ? fiche.lecteurDeLaFiche() : null;
      FilmPage films = ecran.getFilmPage$app();
      VodFullscreenPlayer lecteurFilm = films != null ? films.lecteurOuvert$app() : null;
      SeriesPage series = ecran.getSeriesPage$app();
      VodFullscreenPlayer lecteurSerie = series != null ? series.lecteurOuvert$app() : null;
      ReplayPage replay = ecran.getReplayCoordinator$app().pageOuverte();
      VodFullscreenPlayer lecteurReplay = replay != null ? replay.lecteurOuvert$app() : null;
      VodFullscreenPlayer lecteurRetour = null;
      TvPage tvRetour = ecran.getTvPage$app();
      if (tvRetour != null) {
         RetourEnArriere retour = tvRetour.getRetour$app();
         if (retour != null) {
            lecteurRetour = retour.lecteurOuvert$app();
         }
      }

      List lecteurs = ArrayUtils.toList(new VodFullscreenPlayer[]{lecteurFiche, lecteurFilm, lecteurSerie, lecteurReplay, lecteurRetour});
      if (lecteurs.isEmpty()) {
         return false;
      } else {
         // Null players are skipped, and the first player whose bar is visible returns true.
         for (VodFullscreenPlayer lecteur : (List<VodFullscreenPlayer>)lecteurs) {
            if (lecteur != null && VodAffichageKt.controlsVisible(lecteur)) {
               return true;
            }
         }

         return false;
      }
   }

   private static final void evaluer() {
      SessionTelecommande s = session;
      if (s != null) {
         MainActivity e = activite;
         if (e != null) {
            // Any other case removes the panel, so it disappears once the phone has sent a valid
            // request within the last 6 seconds.
            if (!s.getConnecte() && RappelQr.barreVisible(e)) {
               RappelQr.afficher(e, s);
            } else {
               RappelQr.retirer();
            }

         }
      }
   }

   private static final void afficher(MainActivity ecran, SessionTelecommande s) {
      FrameLayout racine = (FrameLayout)ecran.findViewById(android.R.id.content);
      if (racine != null) {
         UiKit ui = new UiKit(ecran);
         // Builds the panel only when none is shown or the address changed; with the same address
         // on the next tick, this block is skipped and only the z-order check below runs.
         if (vue == null || !EqualsUtil.areEqual(adresseMontree, s.getAdresse())) {
            RappelQr.retirer();
            // The same size c is used for the bitmap and for the image view's width and height, so
            // the QR image is not scaled.
            int c = ui.vh(0.14F);
            Bitmap qr = SaisieTelephone.INSTANCE.qrBitmap(s.getAdresse(), c);
            // The old panel was already removed above, so a null bitmap leaves nothing shown until
            // a later tick succeeds.
            if (qr == null) {
               return;
            }

            TextView titre = new TextView(ecran);
            titre.setText(Tr.INSTANCE.t("Scannez ce code pour connecter la télécommande téléphone."));
            ui.textPx(titre, 0.0125F);
            titre.setTextColor(Color.rgb(17, 28, 55));
            titre.setTypeface(titre.getTypeface(), 1);
            titre.setGravity(Gravity.CENTER);
            titre.setIncludeFontPadding(false);
            titre.setMaxLines(3);
            LinearLayout panneau = new LinearLayout(ecran);
            panneau.setOrientation(1);
            panneau.setGravity(Gravity.CENTER_HORIZONTAL);
            // Not focusable or clickable, so D-pad focus and touches go to the player underneath.
            panneau.setFocusable(false);
            panneau.setClickable(false);
            panneau.setPadding(ui.vh(0.008F), ui.vh(0.008F), ui.vh(0.008F), ui.vh(0.008F));
            panneau.setBackground(ui.roundedBackground(-1, 12.0F, Color.rgb(214, 222, 232), 2));
            panneau.setElevation(ui.dp(8));
            ImageView imageQr = new ImageView(ecran);
            imageQr.setImageBitmap(qr);
            panneau.addView(imageQr, new LinearLayout.LayoutParams(c, c));
            LinearLayout.LayoutParams parametresTitre = new LinearLayout.LayoutParams(ui.vh(0.2F), -2);
            parametresTitre.topMargin = ui.vh(0.006F);
            panneau.addView(titre, parametresTitre);
            // Wrap-content panel anchored at the bottom-end corner, then lifted by the end and
            // bottom margins.
            FrameLayout.LayoutParams parametresPanneau = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
            parametresPanneau.setMarginEnd(ui.vw(0.02F));
            parametresPanneau.bottomMargin = ui.vh(0.3F);
            racine.addView(panneau, parametresPanneau);
            vue = panneau;
            adresseMontree = s.getAdresse();
         }

         View affichee = vue;
         // Moves the panel back on top only when another view has been added above it, which
         // avoids reordering on every tick.
         if (affichee != null && racine.indexOfChild(affichee) != racine.getChildCount() - 1) {
            affichee.bringToFront();
         }

      }
   }

   private static final void retirer() {
      View affichee = vue;
      if (affichee != null) {
         // Detaches through whatever parent the panel has now; the fields are cleared even if it
         // had no parent.
         ViewParent parent = affichee.getParent();
         ViewGroup groupe = null;
         if (parent instanceof ViewGroup) {
            groupe = (ViewGroup)parent;
         }

         if (groupe != null) {
            groupe.removeView(affichee);
         }
      }

      vue = null;
      adresseMontree = null;
   }

   // Re-evaluates the reminder and reschedules itself while the session is active.
   private static final void avancer() {
      INSTANCE.evaluer();
      SessionTelecommande s = session;
      // Reschedules only while the server is active; otherwise the loop stops here and the panel
      // is removed.
      if (s != null && s.getActif()) {
         handler.postDelayed(pas, PAS_MS);
         return;
      }

      INSTANCE.retirer();
   }

   static {
      handler = new Handler(Looper.getMainLooper());
      // A single Runnable instance, so removeCallbacks(pas) matches every post.
      pas = RappelQr::avancer;
   }
}
