/*
 * Builds the Looping arc: a Zapéo rubrique that opens ChoixZapeo, then the app sections, all
 * handed to a MenuEnArc that is stored on the AppMenu. ChoixZapeo needs the arc's unread count,
 * while the arc needs the rubrique that targets ChoixZapeo. A ContextHolder breaks this cycle: it
 * is created empty, given to ChoixZapeo and filled once the arc exists. nonLus reads the arc back
 * through the holder, and ouvrir opens the Zapéo menu.
 */
package com.quavolix.app.ui.looping.menu;

import android.view.View;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.menu.AppMenu;

import java.util.List;

import unnamed.ArrayUtils;
import unnamed.ContextHolder;
import unnamed.HolderLambda;
import unnamed.EqualsUtil;
import unnamed.TargetLambda;
import kotlin.jvm.functions.Function0;

/**
 * L'arc du Looping : la rubrique Zapéo, qui ouvre {@link ChoixZapeo},
 * puis les sections du menu.
 */
public final class BrancherArcKt {

    public static int nonLus(ContextHolder holder) {
        return nonLusArc(holder);
    }

    public static kotlin.Unit ouvrir(ChoixZapeo zapeo) {
        return ouvrirZapeo(zapeo);
    }

    public static final View construireArc(AppMenu menu) {
        ContextHolder holder = new ContextHolder();
        // ChoixZapeo's constructor only stores the lambda and does not invoke it, so the holder
        // can still be empty at this point.
        ChoixZapeo zapeo = new ChoixZapeo(menu.getActivity$app(), menu, new HolderLambda(holder, (byte) 1));
        Tr tr = Tr.INSTANCE;
        // The Zapéo rubrique has no section (Active.NONE) and no icon, and its action targets
        // zapeo rather than an AppMenu callback.
        MenuEnArc.Rubrique zapeoRubrique = new MenuEnArc.Rubrique(AppMenu.Active.NONE, tr.t("Zapéo"),
                null, (Function0) new TargetLambda(zapeo, (byte) 6));
        MenuEnArc.Rubrique accueil = new MenuEnArc.Rubrique(AppMenu.Active.HOME, tr.t("Accueil"),
                AppMenu.Icon.HOME, menu.getOnHome$app());
        MenuEnArc.Rubrique tv = new MenuEnArc.Rubrique(AppMenu.Active.TV, tr.t("TV"), AppMenu.Icon.TV,
                menu.getOnTv$app());
        MenuEnArc.Rubrique ceSoir = new MenuEnArc.Rubrique(AppMenu.Active.TONIGHT, tr.t("Ce soir"),
                AppMenu.Icon.TONIGHT, menu.getOnTonight$app());
        // Ce soir is the only rubrique built with setMontree(false).
        ceSoir.setMontree(false);
        // MenuEnArc receives the rubriques in this order, with Zapéo first.
        List list = ArrayUtils.listOf(new MenuEnArc.Rubrique[]{zapeoRubrique, accueil, tv, ceSoir,
                new MenuEnArc.Rubrique(AppMenu.Active.REPLAY, tr.t("Replay"), AppMenu.Icon.REPLAY,
                        menu.getOnReplay$app()),
                new MenuEnArc.Rubrique(AppMenu.Active.EPG, tr.t("Guide"), AppMenu.Icon.EPG, menu.getOnEpg$app()),
                new MenuEnArc.Rubrique(AppMenu.Active.FILMS, tr.t("Films"), AppMenu.Icon.FILMS,
                        menu.getOnFilms$app()),
                new MenuEnArc.Rubrique(AppMenu.Active.SERIES, tr.t("Séries"), AppMenu.Icon.SERIES,
                        menu.getOnSeries$app()),
                new MenuEnArc.Rubrique(AppMenu.Active.FAVORITES, tr.t("Favoris"), AppMenu.Icon.FAVORITES,
                        menu.getOnFavorites$app())});
        MenuEnArc arc = new MenuEnArc(menu.getActivity$app(), list, menu.getOnSectionDown$app());
        // l'arc est lu plus tard par le compteur des non-lus de ChoixZapeo
        holder.value = arc;
        // The arc is kept on the menu as well as returned to the caller.
        menu.setArc$app(arc);
        return arc;
    }

    private static int nonLusArc(ContextHolder holder) {
        Object arc = holder.value;
        // Reading the count before construireArc has stored the arc throws the uninitialized error
        // for arc.
        if (arc == null) {
            EqualsUtil.throwUninitialized("arc");
            throw null;
        }
        return ((MenuEnArc) arc).getNonLus();
    }

    private static kotlin.Unit ouvrirZapeo(ChoixZapeo zapeo) {
        zapeo.ouvrir();
        return kotlin.Unit.INSTANCE;
    }
}
