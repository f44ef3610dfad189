/*
 * Tells the TV the frame rate of the playing video through the frame-rate call on its video
 * Surface, and keeps the reason for that choice. controler asks RegleAnnonceCadence whether the
 * current announcement is kept; if it is not, controler reads the display's current and supported
 * modes, gets a Raison and a value, and records the announced rate. donner does the actual push,
 * only on API 31 and above and only when the surface is new or the value has changed.
 * nouvelleChaine and rendre push 0 to reset, and ligne renders the state for the journal.
 */
package com.quavolix.app.lecturecommune.cadence;

import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.quavolix.app.lofavod.CadenceEcran;
import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import unnamed.EmptyList;
import unnamed.Failure;
import unnamed.Result;
import unnamed.SurfaceFrameRate;
import kotlin.Unit;
import androidx.media3.ui.PlayerView;

/**
 * L'annonce de la cadence de la vidéo à l'écran.
 *
 * <p>La ``Surface`` est relue au moment du besoin, par l'accès possiblement absent à la vue.
 * Une nouvelle surface (identité différente) reçoit de nouveau la cadence.</p>
 *
 * @param vue l'accès possiblement absent à la vue de la vidéo
 */
public final class AnnonceCadence {
    /**
     * A supplier invoked on every use, so a view that is replaced later is picked up.
     */
    private final Function0 vue;
    /**
     * Last rate pushed by donner, paired with the surface field below; both are only written after
     * a push attempt.
     */
    private Float donnee;
    private Surface surface;
    /**
     * Rate chosen by controler, or null when the value is not above 0 or after a reset.
     */
    private Float annoncee;
    private RegleAnnonceCadence.Raison raison;

    public AnnonceCadence(Function0 vue) {
        vue.getClass();
        this.vue = vue;
        this.raison = RegleAnnonceCadence.Raison.CADENCE_INCONNUE;
    }

    /**
     * Donne la cadence si la <em>surface</em> est nouvelle ou la <em>valeur</em> changée.
     *
     * <p>Un ``setFrameRate`` qui échoue est noté, jamais propagé.</p>
     */
    private void donner(float cadence) {
        // Below API 31 nothing is pushed, but callers still update annoncee and raison.
        if (Build.VERSION.SDK_INT < 31) return;

        var o = this.vue.invoke();
        var vueLecteur = o instanceof PlayerView ? (PlayerView) o : null;
        var vueVideo = vueLecteur == null ? null : vueLecteur.getVideoSurfaceView();
        var vueSurface = vueVideo instanceof SurfaceView ? (SurfaceView) vueVideo : null;
        var holder = vueSurface == null ? null : vueSurface.getHolder();
        Surface surfaceAujourdhui = holder == null ? null : holder.getSurface();
        // A surface that is no longer valid is treated like a missing one, and nothing is pushed.
        var surfaceValide = surfaceAujourdhui == null ? null : surfaceAujourdhui.isValid() ? surfaceAujourdhui : null;
        if (surfaceValide == null) return;
        var aujourdhui = surfaceValide;

        var precedentSurface = this.surface;
        // Compared by identity: a recreated Surface object always counts as new, even if it is
        // equal in value.
        var surfaceChangee = aujourdhui != precedentSurface;
        // On a new surface the old value is ignored, so if 25 was pushed to surface A, then
        // surface B gets 25 again.
        var derniereDonnee = surfaceChangee ? null : this.donnee;

        if (RegleAnnonceCadence.INSTANCE.aDonner(cadence, derniereDonnee, surfaceChangee)) {
            Object chaque;

            try {
                SurfaceFrameRate.setFrameRate(aujourdhui, cadence);
                chaque = Unit.INSTANCE;
            } catch (Throwable e) {
                chaque = new Failure(e);
            }

            var e1 = Result.exceptionOrNull(chaque);

            if (e1 != null) {
                Erreurs.INSTANCE.noter("cadence", "annoncer la cadence à la TV", e1);
            }

            // Recorded even when setFrameRate threw, so the same value is not retried on every
            // event for that surface.
            this.surface = surfaceValide;
            this.donnee = cadence;
        }
    }

    /**
     * Décide de la cadence à annoncer et la donne.
     *
     * @param cadence la cadence de la vidéo, ou ``null`` si elle est inconnue
     */
    public final void controler(Float cadence) {
        var gardeAnnoncee = this.annoncee;
        // When the rule keeps the current announcement, only a known cadence is pushed again
        // (donner skips an unchanged one), and annoncee and raison stay as they are.
        var cadenceAgarder = RegleAnnonceCadence.INSTANCE.garder(gardeAnnoncee, cadence);

        if (cadenceAgarder) {
            if (cadence != null) {
                donner(cadence.floatValue());
            }
            return;
        }

        var original = (View) this.vue.invoke();
        // Without a view nothing is decided, and raison keeps its previous value.
        if (original == null) return;
        Display display = original.getDisplay();
        var modeAffiche = display == null ? null : display.getMode();

        var listeOriginal = display == null ? null : display.getSupportedModes();
        List<CadenceEcran.Mode> modesMappes = null;
        if (listeOriginal != null) {
            // Display modes are copied into CadenceEcran.Mode values, so the rule works without
            // Android Display objects.
            var collection = new ArrayList<CadenceEcran.Mode>(listeOriginal.length);
            var index = 0;
            var taille = listeOriginal.length;

            while (index < taille) {
                var item = listeOriginal[index];
                index += 1;

                var element = new CadenceEcran.Mode(item.getModeId(), item.getPhysicalWidth(), item.getPhysicalHeight(), item.getRefreshRate());
                collection.add(element);
            }

            modesMappes = collection;
        }

        // When there is no display, the rule receives an empty mode list instead of null.
        List listeNonNull = modesMappes == null ? EmptyList.INSTANCE : modesMappes;

        var raisonmax = RegleAnnonceCadence.INSTANCE.raison(Build.VERSION.SDK_INT >= 31, cadence, listeNonNull, modeAffiche == null ? null : new CadenceEcran.Mode(modeAffiche.getModeId(), modeAffiche.getPhysicalWidth(), modeAffiche.getPhysicalHeight(), modeAffiche.getRefreshRate()));
        this.raison = raisonmax;

        if (Build.VERSION.SDK_INT >= 31) {
            var valeurmax = RegleAnnonceCadence.INSTANCE.valeur(this.raison, cadence);
            // A value of 0 or below means nothing is announced, yet it is still passed to donner,
            // so 0 resets the surface rate.
            this.annoncee = valeurmax > 0.0f ? Float.valueOf(valeurmax) : null;
            donner(valeurmax);
        }
    }

    /** La cadence annoncée à la TV, ou ``null`` si aucune ne l'est. */
    public final Float getAnnoncee() {
        return this.annoncee;
    }

    /** La raison de la dernière décision. */
    public final RegleAnnonceCadence.Raison getRaison() {
        return this.raison;
    }

    /** Au changement de chaîne : rend la cadence et oublie la raison. */
    public final void nouvelleChaine() {
        // Unlike rendre, this also resets raison to CADENCE_INCONNUE, so the next ligne starts
        // from an unknown cadence.
        donner(0.0f);
        this.annoncee = null;
        this.raison = RegleAnnonceCadence.Raison.CADENCE_INCONNUE;
    }

    /** Rend la cadence par défaut (0) à la TV. */
    public final void rendre() {
        // raison is kept, so ligne can still say why the last decision was made.
        donner(0.0f);
        this.annoncee = null;
    }

    /**
     * La ligne qui décrit l'annonce : la cadence annoncée et sa raison.
     *
     * @param adapte la cadence actuelle de l'écran, ou ``null``
     */
    public final String ligne(Float adapte) {
        return TextesAnnonce.INSTANCE.ligne(this.annoncee, this.raison, adapte);
    }
}
