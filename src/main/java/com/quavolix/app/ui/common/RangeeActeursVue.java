/*
 * Keeps a row of actor cards in step with a new list of actors, without rebuilding the row when
 * possible. Each card's tag holds an actor name. majPhotos compares the current names with the new
 * ones through RangeeActeurs.plan, passing the index of the focused card. When the plan allows
 * keeping the cards, only changed photos are reloaded through the given Function2. Otherwise
 * the caller rebuilds the row, and indexFocus plus restaurerFocus let it bring focus back to the
 * same position afterwards.
 */
package com.quavolix.app.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;

/**
 * Adaptateur Android devant {@link RangeeActeurs} : applique son plan aux
 * cartes d'une rangée d'acteurs.
 */
public final class RangeeActeursVue {

    public static final RangeeActeursVue INSTANCE = new RangeeActeursVue();

    private RangeeActeursVue() {
    }

    /** Noms portés en tag par les cartes ("" si absent). */
    private static List<String> noms(LinearLayout rangee) {
        Iterable<Integer> indices = MathUtils.until(0, rangee.getChildCount());
        List<String> noms = new ArrayList<>(IterableUtils.collectionSizeOrDefault(indices, 10));
        for (int i : indices) {
            Object tag = rangee.getChildAt(i).getTag();
            // Untagged cards and non-String tags both become an empty string, so the list always
            // has one entry per child, in child order.
            String nom = tag instanceof String ? (String) tag : null;
            noms.add(nom != null ? nom : "");
        }
        return noms;
    }

    /** Photo d'une carte : première TopCropImageView du sous-arbre. */
    private static TopCropImageView photoDe(View carte) {
        // Searches depth-first with children in order, and returns null when the card holds no
        // such image.
        if (carte instanceof TopCropImageView) return (TopCropImageView) carte;
        if (carte instanceof ViewGroup) {
            ViewGroup groupe = (ViewGroup) carte;
            for (int i = 0, n = groupe.getChildCount(); i < n; i++) {
                View enfant = groupe.getChildAt(i);
                TopCropImageView trouve = photoDe(enfant);
                if (trouve != null) return trouve;
            }
        }
        return null;
    }

    /** Index du porteur de focus dans la rangée, -1 si aucun. */
    public static int indexFocus(LinearLayout rangee) {
        for (int i : MathUtils.until(0, rangee.getChildCount())) {
            // hasFocus is true when the child or any of its descendants holds focus, so a focused
            // inner view still counts for its card.
            if (rangee.getChildAt(i).hasFocus()) return i;
        }
        return -1;
    }

    /**
     * Si le plan permet de garder les cartes sans reconstruire la rangée,
     * ré-assigne les photos dont l'URL a changé et renvoie true ; sinon
     * renvoie false sans toucher aux cartes.
     */
    public static boolean majPhotos(LinearLayout rangee, List<Pair> acteurs,
                             Function2<? super String, ? super TopCropImageView, ?> lancerPhoto) {
        List<String> anciens = noms(rangee);
        List<String> nouveaux = new ArrayList<>(IterableUtils.collectionSizeOrDefault(acteurs, 10));
        Iterator<Pair> it0 = acteurs.iterator();
        while (it0.hasNext()) nouveaux.add((String) it0.next().getFirst());

        int indexFocusFige = indexFocus(rangee);
        boolean sansReconstruire = RangeeActeurs.INSTANCE.plan(anciens, nouveaux, indexFocusFige)
                .getSansReconstruire();

        if (!sansReconstruire) return false;

        int p = 0;
        for (Object item : acteurs) {
            int pPublie = p++;
            Pair couple = (Pair) item;
            String photo = (String) couple.getSecond();
            // When there are more actors than cards, getChildAt returns null, photoDe then returns
            // null, and that actor is skipped.
            TopCropImageView vue = photoDe(rangee.getChildAt(pPublie));
            if (vue != null && photo != null && !StringUtils.isBlank(photo)
                    && !EqualsUtil.areEqual(vue.getUrlChargee(), photo)) {
                // The URL is recorded before the load starts, so a second call with the same URL
                // does not launch the load again.
                vue.setUrlChargee(photo);
                lancerPhoto.invoke(photo, vue);
            }
        }
        return true;
    }

    /** Redonne le focus à l'index donné, borné au dernier enfant. */
    public static void restaurerFocus(LinearLayout rangee, int indexFocus) {
        if (indexFocus >= 0) {
            // An empty row gives a limit of -1; getChildAt then returns null and nothing is
            // focused.
            int limite = rangee.getChildCount() - 1;
            View cible = rangee.getChildAt(indexFocus > limite ? limite : indexFocus);
            if (cible != null) cible.requestFocus();
        }
    }
}
