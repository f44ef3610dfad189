/*
 * Chooses how a show's seasons are laid out from their count, splits them into zero-based groups
 * of ten, and clamps season indexes. saisonsMontrees ties these together: it calls presentation,
 * then groupes and groupeDe, to pick the one group that holds the shown season. The other methods
 * are standalone helpers over season indexes and watched flags.
 */
package com.quavolix.app.ui.marvin.catalogue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.EmptyList;
import kotlin.ranges.IntRange;
import kotlin.ranges.IntProgression;
import unnamed.IterableUtils;
import unnamed.MathUtils;

/**
 * Les saisons sont présentées selon combien il y en a : six ou moins en
 * boutons, jusqu'à trente en petits ronds, au-delà par groupes de dix.
 */
public final class RegleSaisons {

    public static final RegleSaisons INSTANCE = new RegleSaisons();

    /** Au-delà, des ronds plutôt que des boutons. */
    public static final int MAX_BOUTONS = 6;
    /** Au-delà, des groupes plutôt que des ronds. */
    public static final int MAX_RONDS = 30;
    public static final int TAILLE_GROUPE = 10;

    private RegleSaisons() {}

    /** Comment les saisons sont présentées. */
    public enum Presentation { BOUTONS, RONDS, GROUPES }

    /**
     * Bounds are inclusive: 6 seasons give BOUTONS, 7 to 30 give RONDS, and 31 or more give
     * GROUPES. Zero or negative counts fall to BOUTONS.
     */
    public Presentation presentation(int saisons) {
        if (saisons <= MAX_BOUTONS) return Presentation.BOUTONS;
        if (saisons <= MAX_RONDS) return Presentation.RONDS;
        return Presentation.GROUPES;
    }

    /** Les saisons regroupées par dizaine. */
    public List<IntRange> groupes(int saisons) {
        if (saisons <= 0) return EmptyList.INSTANCE;
        IntProgression debuts = MathUtils.step(MathUtils.until(0, saisons), TAILLE_GROUPE);
        ArrayList<IntRange> out = new ArrayList<>(IterableUtils.collectionSizeOrDefault(debuts, 10));
        Iterator<Integer> it = debuts.iterator();
        while (it.hasNext()) {
            int debut = it.next();
            // The last group is cut at the final index: with 25 seasons the groups are 0–9, 10–19
            // and 20–24.
            int fin = Math.min(debut + TAILLE_GROUPE - 1, saisons - 1);
            out.add(new IntRange(debut, fin));
        }
        return out;
    }

    /** Le groupe qui contient une saison donnée. */
    public int groupeDe(int saison) { return Math.max(0, saison) / TAILLE_GROUPE; }

    /**
     * Les saisons visibles : toutes hors présentation par groupes, sinon
     * le seul groupe de la saison affichée.
     */
    public IntRange saisonsMontrees(int saisons, int affichee) {
        if (saisons <= 0) return IntRange.Companion.getEMPTY();
        if (presentation(saisons) != Presentation.GROUPES) return MathUtils.until(0, saisons);
        List<IntRange> groupes = groupes(saisons);
        // Clamping keeps the lookup in range: with 35 seasons and 40 shown, the index becomes 34,
        // which is group 3, so 30–34 is returned.
        int groupe = MathUtils.clamp(affichee, 0, saisons - 1);
        return groupes.get(groupeDe(groupe));
    }

    /** Jamais de saison vue quand elle n'a aucun épisode. */
    public boolean saisonVue(List<Boolean> episodesVus) {
        return !episodesVus.isEmpty() && !episodesVus.contains(false);
    }

    /** La saison qui contient l'épisode cible ; la première à défaut. */
    public int saisonOuverte(List<? extends List<String>> episodesParSaison,
            String cible) {
        // A null target and a target found in no season both give season 0. If the id appears in
        // several seasons, the first match wins.
        if (cible == null) return 0;
        for (int i = 0; i < episodesParSaison.size(); i++)
            if (episodesParSaison.get(i).contains(cible)) return i;
        return 0;
    }

    /** La saison voisine, bornée aux saisons existantes. */
    public int voisine(int affichee, int delta, int saisons) {
        if (saisons <= 0) return 0;
        // Moving past either end stops at the first or last season: 2 + 5 with 4 seasons gives 3.
        return MathUtils.clamp(affichee + delta, 0, saisons - 1);
    }

}
