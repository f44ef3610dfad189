/*
 * Holds the two extra pieces of a detail screen: a "same genre" row built once in the constructor,
 * and a container that shows at most one trailer at a time. montrerBande gets a player view pair
 * from the factory and builds a CadreBandeAnnonce. It places the frame only if the frame reports a
 * playable video, and keeps the frame and the image it must restore. retirerBande undoes this: it
 * releases the frame, empties and hides the container, and shows the image again. The frame calls
 * retirerBande itself through the callback it receives. bande and image are always set together
 * and cleared together there.
 */
package com.quavolix.app.bandeannonce;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.metadata.TmdbClient;
import com.quavolix.app.tv.RemoteImageLoader;
import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.marvin.fiche.RangeeFiche;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.Pair;

/**
 * Le panneau des extras : la fiche « même genre » et, quand une vidéo est disponible, la
 * bande-annonce.
 */
public final class ExtrasPanneau {

    private final Activity activite;
    private final RemoteImageLoader images;
    private final int couleur;
    private final Function0 fabrique;

    /** Conteneur de la bande-annonce. */
    private final FrameLayout zoneBande;
    /** La fiche « même genre ». */
    private final RangeeFiche rangee;

    private CadreBandeAnnonce bande;
    private View image;

    public ExtrasPanneau(
            Activity activite, RemoteImageLoader images, int couleur, Function0 fabrique) {
        this.activite = activite;
        this.images = images;
        this.couleur = couleur;
        this.fabrique = fabrique;

        FrameLayout zone = new FrameLayout(activite);
        // The zone starts hidden, so getVueBande returns null until a trailer has actually been
        // placed.
        zone.setVisibility(View.GONE);
        this.zoneBande = zone;

        RangeeFiche rangee = new RangeeFiche(new MarvinVues(activite), Tr.INSTANCE.t("Dans le même genre"));
        rangee.getTitreVue().setTextColor(Color.WHITE);
        this.rangee = rangee;
    }

    /** La fiche « même genre ». */
    public RangeeFiche getRangee() {
        return rangee;
    }

    /** La vue qui reçoit le focus de la bande, si une bande est en place et visible ; sinon null. */
    public View getVueBande() {
        CadreBandeAnnonce cadre = this.bande;
        View entree = cadre != null ? cadre.getCible() : null;
        int visible = zoneBande.getVisibility();
        // Both conditions are needed: a frame can be in place while the zone is hidden, and a
        // visible zone without a frame has nothing to focus.
        return (visible == View.VISIBLE && entree != null) ? entree : null;
    }

    /** Le conteneur de la bande. */
    public FrameLayout getZoneBande() {
        return zoneBande;
    }

    /** Arrête la bande en cours, s'il y en a une. */
    public void arreter() {
        CadreBandeAnnonce cadre = this.bande;
        // Unlike liberer, the frame reference is kept, so a later montrerBande still returns
        // early.
        if (cadre != null) cadre.arreter();
    }

    /** Libère la bande en cours et l'oublie. */
    public void liberer() {
        CadreBandeAnnonce cadre = this.bande;
        if (cadre != null) cadre.liberer();
        // Only the reference is dropped: the zone keeps its views and visibility and the image is
        // not restored; retirerBande does all three.
        this.bande = null;
    }

    /**
     * Montre la bande-annonce si aucune n'est en place et qu'une vidéo est disponible ; l'image
     * donnée sera réaffichée au retrait.
     */
    public void montrerBande(List<TmdbClient.VideoTmdb> videos, View image) {
        // A second call while a frame is in place does nothing, even with a different video list.
        if (this.bande != null) {
            return;
        }
        // The factory runs on every call that gets past the guard, before availability is known,
        // so its views are created even when the frame is then discarded.
        Pair pf = (Pair) this.fabrique.invoke();
        View lecteur = (View) pf.getFirst();
        View vuePlein = (View) pf.getSecond();

        CadreBandeAnnonce cadre = new CadreBandeAnnonce(
                this.activite, videos, this.couleur, lecteur, vuePlein,
                () -> {
                    // The frame removes itself through this callback, with the same cleanup as an
                    // outside call to retirerBande.
                    retirerBande();
                    return Unit.INSTANCE;
                });
        // When nothing is playable, no state changes: bande stays null, the zone stays hidden and
        // the image is left as it was.
        if (!cadre.getDisponible()) return;

        this.bande = cadre;
        this.image = image;
        zoneBande.removeAllViews();
        ViewGroup.LayoutParams size = zoneBande.getLayoutParams();
        // Only a layout width of exactly 0 makes the frame fill both dimensions. Missing layout
        // params or any other width, for example WRAP_CONTENT, give WRAP_CONTENT in both.
        boolean plein = size != null && size.width == 0;
        int grandeur = plein ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        zoneBande.addView(cadre.getVue(), new FrameLayout.LayoutParams(grandeur, grandeur));
        zoneBande.setVisibility(View.VISIBLE);
    }

    /** Remplit la fiche avec ce titre et ces affiches ; un choix est transmis à {@code auChoix}. */
    public void montrerRangee(
            String titre, List<Pair> desAutres, Function1 auChoix) {
        this.rangee.getTitreVue().setText(titre);
        // The first callback does nothing; only the second one forwards the chosen index to
        // auChoix.
        this.rangee.affiches(
                (List) desAutres, this.images, i -> Unit.INSTANCE,
                i -> {
                    auChoix.invoke(i);
                    return Unit.INSTANCE;
                });
    }

    /** Retire la bande et réaffiche l'image. */
    public void retirerBande() {
        CadreBandeAnnonce cadre = this.bande;
        if (cadre != null) cadre.liberer();
        this.bande = null;
        zoneBande.removeAllViews();
        zoneBande.setVisibility(View.GONE);
        View el = this.image;
        if (el != null) el.setVisibility(View.VISIBLE);
        this.image = null;
    }

    /** La bande consomme-t-elle cette touche ? Seulement quand elle a le focus. */
    public boolean touche(KeyEvent event) {
        CadreBandeAnnonce cadre = this.bande;
        if (cadre == null) return false;
        // The && stops cadre.touche from being called at all unless the frame's target view holds
        // the focus.
        return cadre.getCible().isFocused() && cadre.touche(event);
    }
}
