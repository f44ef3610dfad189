/*
 * Supplies English text about playback priority: the note that no other provider request is sent
 * during playback, plus a diagnostic event title and its description. A single static map holds
 * the three texts, built at class initialisation and read through the static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnLecturePriorite0095Kt {
    /**
     * Each row gives the French source first and the English text second. None of the three texts
     * has a placeholder, so they are shown as they stand.
     */
    private static final Map<String, String> EN_LECTURE_PRIORITE_0095 = Ranges.mapOf(
        new Pair("Lecture : plus aucune autre demande au fournisseur pendant qu'un programme joue (protection de l'abonnement).", "Playback: no other request is sent to the provider while a programme is playing (protects your subscription)."),
        new Pair("Lecture : demande au fournisseur mise en attente", "Playback: provider request put on hold"),
        new Pair("Une demande au fournisseur (fiche, images) a été arrêtée ou mise en attente parce qu’un programme jouait, puis refaite après la lecture. Diagnostic seulement.", "A provider request (title page, images) was stopped or put on hold because a programme was playing, then redone after playback. Diagnostic only.")
    );
    public static Map<String, String> getEN_LECTURE_PRIORITE_0095() {
        return EN_LECTURE_PRIORITE_0095;
    }
}
