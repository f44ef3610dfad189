/*
 * Picks the program on air for each line from maps already read. It uses the line's own list first
 * and its sister's current list otherwise. It also lists the lines that have nothing of their own.
 */
package com.quavolix.app.epgcore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;

/**
 * Quelle émission est à l'antenne, ligne par ligne.
 *
 * <p>L'émission d'une ligne est d'abord cherchée dans ses propres programmes, et ne vient de sa
 * sœur que si elle n'en a pas.
 */
public final class ProgrammeEnCours {

    public static final ProgrammeEnCours INSTANCE = new ProgrammeEnCours();

    private ProgrammeEnCours() {}

    /**
     * L'émission à l'antenne de chaque ligne, prise dans les programmes déjà lus. Une ligne sans
     * émission, ni propre ni de sa sœur, est absente du résultat.
     */
    public final <T> Map<String, T> choisir(
            List<String> lignes,
            Map<String, ? extends List<? extends T>> parId,
            Map<String, String> sœurs,
            Map<String, ? extends List<? extends T>> maintenant
    ) {
        Map<String, T> resultat = new LinkedHashMap<>();

        for (String id : lignes) {
            T programme = null;
            List<? extends T> propres = parId.get(id);

            if (propres != null) {
                // The own pick comes from parId under the line's id; a missing key leaves
                // programme null.
                programme = (T) CollectionUtils.firstOrNull(propres);
            }

            if (programme == null) {
                String sœur = sœurs.get(id);
                // The sister's program is looked up in maintenant, not in parId; a line with no
                // sister skips this step.
                List<? extends T> emises = sœur == null ? null : maintenant.get(sœur);

                if (emises != null) {
                    programme = (T) CollectionUtils.firstOrNull(emises);
                }
            }

            // Only a non-null pick is stored, so the result can hold fewer keys than lignes.
            if (programme != null) {
                resultat.put(id, programme);
            }
        }

        return resultat;
    }

    /**
     * Les lignes sans programme dans la carte : absentes ou avec une liste vide.
     */
    public final <T> List<String> sansProgramme(
            List<String> lignes,
            Map<String, ? extends List<? extends T>> parId
    ) {
        List<String> absentes = new ArrayList<>();

        for (String id : lignes) {
            List<? extends T> programme = parId.get(id);

            // A list that is present but empty counts as no program, the same as a missing key.
            if (programme == null || programme.isEmpty()) {
                absentes.add(id);
            }
        }

        return absentes;
    }
}
