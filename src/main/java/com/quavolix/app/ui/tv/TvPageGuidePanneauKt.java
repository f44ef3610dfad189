/*
 * Connects a TvPage to the guide page panel. ouvrirPanneauGuide builds a HotePageGuidePasBon from
 * page listeners and an optional video preview. The public static methods that take a TvPage pass
 * their work to private helpers that read or update the page. The open panel is held in the page's
 * panneauGuide field: panneauOuvert stores it, fermerPanneauGuide and toucheVersPanneauGuide act
 * on it, and panneauFerme lets it go. Each opening first closes the previous panel, so the field
 * refers to at most one panel.
 */
package com.quavolix.app.ui.tv;

import android.view.KeyEvent;
import android.view.View;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epgcore.EpgManager;

import unnamed.TvPageActionListener;
import unnamed.ViewActionRunnable;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import unnamed.PageCallbackListener;
import androidx.media3.ui.PlayerView;
import unnamed.PageCellListener;

/** Panneau guide : ouverture, hôte et fermeture. */
public final class TvPageGuidePanneauKt {

    /** Points d’entrée des rappels passés à la page guide et à la surface vidéo. */
    public static void rendreVisible(View view) {
        afficherVisible(view);
    }

    public static String cheminLogo(TvPage page, String s) {
        return cheminLogoDe(page, s);
    }

    /**
     * Replaces the stored panel without closing the one it held; ouvrirPanneauGuide has already
     * closed any earlier panel before the guide page opens.
     */
    public static Unit panneauOuvert(TvPage page, PanneauGuideOuvert ouvert) {
        return definirPanneau(page, ouvert);
    }

    public static EpgManager.GuidePasBon guidePasBon(TvPage page, CatalogItem item, Function0 rendu) {
        return guidePasBonDe(page, item, rendu);
    }

    public static Unit remettreAuto(TvPage page, CatalogItem item) {
        return remettreAutoDe(page, item);
    }

    public static Unit panneauFerme(TvPage page, PanneauGuideOuvert ouvert) {
        return libererPanneau(page, ouvert);
    }

    public static Unit controlesAnnules(TvPage page) {
        return annulerControles(page);
    }

    public static boolean estLiberee(TvPage page) {
        return pageLibere(page);
    }

    public static Unit essaiApplique(TvPage page, CatalogItem item, EpgManager.GuideEssai essai) {
        return appliquerEssaiDe(page, item, essai);
    }

    /** Ferme le panneau ouvert s’il y en a un, après l’avoir oublié sur la page. */
    public static final void fermerPanneauGuide(TvPage t) {
        PanneauGuideOuvert p = t.getPanneauGuide$app();
        if (p == null) {
            return;
        }
        // The field is cleared before fermer() runs. A call that comes back here while the panel
        // is closing finds null and returns, so fermer() runs once per stored panel.
        t.setPanneauGuide$app(null);
        p.fermer();
    }

    /**
     * Ouvre la page guide pour [item]. L’aperçu vidéo n’y est branché que si
     * [RegleApercuFlottant.apercuDansPageGuide] le permet ; il est rendu à la vue d’avant à la fermeture.
     *
     * @param t    page hôte.
     * @param item chaîne ciblée.
     */
    public static final void ouvrirPanneauGuide(final TvPage t,
                                               CatalogItem item) {
        // A released page opens nothing, and any stored panel is left untouched in that case.
        if (t.getReleased$app()) {
            return;
        }
        // Un panneau précédent est fermé avant d’en ouvrir un nouveau.
        fermerPanneauGuide(t);
        // Vue active : celle du plein écran, sinon la vue intégrée.
        PlayerView vuePleinEcran = t.getFullscreenPlayerView$app();
        // vueAvant is captured now, so rendre() sends the engine back to the view that was active
        // when the guide opened, even if the page's views change later.
        final PlayerView vueAvant = vuePleinEcran != null ? vuePleinEcran : t.getPlayerView$app();
        // When the rule refuses, the host gets null instead of a preview, and this method adds no
        // view switching.
        ApercuPageGuide apercuPageGuide = RegleApercuFlottant.INSTANCE.apercuDansPageGuide(
                (ApercuFlottantKt.apercuFlottant(t) != null), ApercuFlottantKt.tunnelActif(t))
                ? new ApercuPageGuide() {
            /** Le moteur passe sur la vue de l’aperçu, dont la surface est recréée. */
            @Override
            public void brancher(PlayerView vue) {
                // The engine is moved before the surface is recycled, so the recreated surface
                // belongs to the view the engine now uses.
                t.getPlayerEngine$app().changerVue(vue);
                TvPageGuidePanneauKt.recreerSurfaceVideo(vue);
            }

            /** Le moteur revient sur la vue d’avant, dont la surface est recréée. */
            @Override
            public void rendre() {
                t.getPlayerEngine$app().changerVue(vueAvant);
                TvPageGuidePanneauKt.recreerSurfaceVideo(vueAvant);
            }
        } : null;
        // The listeners are told apart only by their byte argument. Their order is positional for
        // the HotePageGuidePasBon constructor, so swapping two of them would give each slot the
        // wrong callback.
        PageGuidePasBonKt.ouvrirPageGuidePasBon(new HotePageGuidePasBon(
                t.getActivity$app(),
                t.getProfile$app(),
                new PageCellListener(t, (byte) 3),
                new PageCallbackListener(t, (byte) 15),
                new TvPageActionListener(t, (byte) 4),
                new PageCellListener(t, (byte) 4),
                new PageCallbackListener(t, (byte) 16),
                apercuPageGuide,
                new TvPageActionListener(t, (byte) 5),
                new PageCallbackListener(t, (byte) 17),
                new PageCallbackListener(t, (byte) 18)), item);
    }

    private static final EpgManager.GuidePasBon guidePasBonDe(TvPage t,
                                                              CatalogItem chaine,
                                                              Function0 rendu) {
        return t.getRepository$app().guidePasBon(t.getProfile$app(), chaine, rendu);
    }

    private static final String cheminLogoDe(TvPage t, String slug) {
        return t.getRepository$app().cheminLogo(slug);
    }

    private static final boolean pageLibere(TvPage t) {
        return t.getReleased$app();
    }

    private static final Unit appliquerEssaiDe(TvPage t, CatalogItem chaine,
                                           EpgManager.GuideEssai essai) {
        TvPageGuideChoixKt.appliquerEssai(t, chaine, essai);
        return Unit.INSTANCE;
    }

    private static final Unit remettreAutoDe(TvPage t, CatalogItem chaine) {
        TvPageGuideChoixKt.remettreAutomatique(t, chaine);
        return Unit.INSTANCE;
    }

    private static final Unit annulerControles(TvPage t) {
        t.getControlsIdle$app().cancel();
        return Unit.INSTANCE;
    }

    private static final Unit definirPanneau(TvPage t, PanneauGuideOuvert o) {
        t.setPanneauGuide$app(o);
        return Unit.INSTANCE;
    }

    /** Masque la surface vidéo puis la réaffiche au prochain passage, ce qui la recrée. */
    private static final void recreerSurfaceVideo(PlayerView v) {
        // A view without a video surface is left untouched.
        View s = v.getVideoSurfaceView();
        if (s == null) {
            return;
        }
        // Hiding now and posting the reshow splits the change across two passes of the view's
        // message queue instead of doing it in one step.
        s.setVisibility(View.INVISIBLE);
        s.post(new ViewActionRunnable(s, (byte) 5));
    }

    private static final void afficherVisible(View s) {
        s.setVisibility(View.VISIBLE);
    }

    /** Fermeture signalée par le panneau : l’oublie s’il est encore le courant, puis rend le focus
     *  aux contrôles plein écran ou à la liste des chaînes si la page vit encore. */
    private static final Unit libererPanneau(TvPage t, PanneauGuideOuvert p) {
        // Identity check: a late close from an older panel must not clear a newer panel that has
        // already been stored.
        if (t.getPanneauGuide$app() == p) {
            t.setPanneauGuide$app(null);
        }
        if (!t.getReleased$app()) {
            // The presence of the fullscreen overlay, not a separate flag, decides whether focus
            // goes to the fullscreen controls or to the channel list.
            if (t.getFullscreenOverlay$app() != null) {
                TvPagePleinEcranKt.showFullscreenControls(
                        t, true, t.getFullscreenPlusButton$app());
            } else {
                t.getChannelList$app().requestFocus();
            }
        }
        return Unit.INSTANCE;
    }

    /** Retour : le panneau le traite d’abord, sinon il est fermé. Toute touche est consommée. */
    public static final boolean toucheVersPanneauGuide(TvPage t,
                                                      PanneauGuideOuvert panneau,
                                                      KeyEvent e) {
        // Only the first ACTION_DOWN of Back counts. Repeats and ACTION_UP are ignored, so one
        // press triggers at most one close.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN
                && e.getRepeatCount() == 0) {
            // A true result from getRetour() keeps the panel open; false closes it through
            // fermerPanneauGuide.
            if (!((Boolean) panneau.getRetour().invoke())) {
                fermerPanneauGuide(t);
            }
        }
        // Returning true for every key, Back or not, stops any key routed here from reaching other
        // handlers.
        return true;
    }
}
