/*
 * Groups the emissions of many channels by normalized title key at one instant. It returns each
 * title airing now, together with every channel that shows it within a fifteen-minute margin. One
 * pass fills two maps: enCours holds the titles airing exactly now, and a_suivre holds, for each
 * key, the channels whose emission overlaps the margin window. Results are sorted by key, and each
 * channel list by lower-cased name then source, so the output does not depend on input order.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.epgcore.EpgManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.EmptyList;
import unnamed.Ranges;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.ComparisonUtils;
import unnamed.StringUtils;

/**
 * Les titres diffusés à un instant donné, avec les chaînes qui les passent,
 * par pur calcul. Sans Android : l'écran fournit les émissions, la règle tranche.
 */
public final class TitresEnCours {

    public static final TitresEnCours INSTANCE = new TitresEnCours();

    private TitresEnCours() {}

    /** Marge autour de l'instant : une émission qui commence ou finit dans
     *  cette marge compte encore pour ses chaînes. */
    public static final long TOLERANCE_MS = 15L * 60_000L;

    public static final class CanalEmissions {
        private final EpgManager.GuideEssai chaine;
        private final List<EmissionsGuides.Emission> emissions;

        public CanalEmissions(
                EpgManager.GuideEssai chaine,
                List<EmissionsGuides.Emission> emissions
        ) {
            this.chaine = chaine;
            this.emissions = emissions;
        }

        public EpgManager.GuideEssai getChaine() { return chaine; }
        public List<EmissionsGuides.Emission> getEmissions() { return emissions; }
    }

    public List<EpgManager.TitreEnCours> titres(List<CanalEmissions> canaux, long maintenant) {
        final Map<String, String> enCours = new HashMap<>();
        final Map<String, List<EpgManager.GuideEssai>> a_suivre = new HashMap<>();

        for (CanalEmissions canal : canaux) {
            final Set<String> deja = new HashSet<>();
            for (EmissionsGuides.Emission e : canal.getEmissions()) {
                // Empty or reversed emissions are dropped before any time test.
                if (e.getFin() <= e.getDebut()) continue;
                // Window test with now at 12:00: 12:10–13:00 passes because it starts before
                // 12:15, 11:00–11:50 passes because it ends after 11:45, and 11:00–11:45 is
                // dropped.
                if (e.getDebut() > maintenant + TOLERANCE_MS) continue;
                if (e.getFin() <= maintenant - TOLERANCE_MS) continue;
                final String cle = HorairesGuide.INSTANCE.cleTitre(e.getTitre());
                // Titles whose key from HorairesGuide.cleTitre is empty are ignored.
                if (cle.length() == 0) continue;
                // Only an emission covering now itself makes its title appear. A title seen only
                // in the margin adds its channel but produces no entry of its own.
                if (e.getDebut() <= maintenant && maintenant < e.getFin()) {
                    Ranges.put(enCours, cle, StringUtils.trim(e.getTitre()).toString());
                }
                // deja is per channel, so a channel is listed once per key even when several of
                // its emissions share the title.
                if (deja.add(cle)) {
                    List<EpgManager.GuideEssai> canaux_cle = a_suivre.get(cle);
                    if (canaux_cle == null) {
                        canaux_cle = new ArrayList<>(1);
                        a_suivre.put(cle, canaux_cle);
                    }
                    canaux_cle.add(canal.getChaine());
                }
            }
        }

        // Trié, donc reproductible : par clé, puis par titre en minuscules.
        final Iterable tries = CollectionUtils.sortedWith(
                enCours.entrySet(),
                ComparisonUtils.compareBy(
                        entree -> (Comparable) ((Map.Entry) entree).getKey(),
                        entree -> ((String) ((Map.Entry) entree).getValue()).toLowerCase(Locale.ROOT))
        );

        final List<EpgManager.TitreEnCours> resultat = new ArrayList<>(IterableUtils.collectionSizeOrDefault(tries, 10));
        for (Map.Entry<String, String> entree : (Iterable<Map.Entry<String, String>>) tries) {
            final String cle = entree.getKey();
            final String titre = entree.getValue();
            List chaines = a_suivre.get(cle);
            if (chaines == null) {
                chaines = EmptyList.INSTANCE;
            }
            // les chaînes par nom en minuscules, puis par source
            final List chainesTriees = CollectionUtils.sortedWith(
                    chaines,
                    ComparisonUtils.compareBy(
                            chaine -> (((EpgManager.GuideEssai) chaine).getNom()).toLowerCase(Locale.ROOT),
                            chaine -> (Comparable) ((EpgManager.GuideEssai) chaine).getSource())
            );
            resultat.add(new EpgManager.TitreEnCours(titre, chainesTriees));
        }
        return resultat;
    }
}
