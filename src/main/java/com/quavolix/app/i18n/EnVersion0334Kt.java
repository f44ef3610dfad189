/*
 * Holds English replacements for French interface texts of the programme guide, keyed by the exact
 * French string the app shows, and exposes them through a single getter. The map is built once
 * when the class loads, and the same instance is returned on every call.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Traductions anglaises des textes de la version 0334 : panneau
 * des emissions en grille ou en Magazine, liens vers Films ou
 * Series.
 *
 * <p>Cle = texte francais tel que l'app le montre (format
 * {@code %1$d} / {@code %1$s} accepte), valeur = texte anglais.</p>
 */
public final class EnVersion0334Kt {
    /**
     * Each Pair pairs a French key with its English value. A key must match the displayed
     * French text character for character, so the typographic apostrophe in the today entry has to
     * stay. Placeholders such as %1$d or %1$s appear on both sides so that one argument fills
     * either language: 12 turns reste %1$d min into reste 12 min and 12 min left.
     */
    private static final Map<String, String> EN_VERSION_0334 = Ranges.mapOf(
        new Pair("Grille", "Grid"),
        new Pair("Magazine", "Magazine"),
        new Pair("Pas de programme pour cette chaîne",
            "No programme for this channel"),
        new Pair("quitter le guide", "leave the guide"),
        new Pair("chaîne précédente / suivante",
            "previous / next channel"),
        new Pair("les émissions de la journée",
            "the day's programmes"),
        new Pair("À REVOIR", "WATCH AGAIN"),
        new Pair("DEMAIN", "TOMORROW"),
        new Pair("Aussi dans Séries", "Also in Series"),
        new Pair("Aussi dans Films", "Also in Movies"),
        new Pair("maintenant", "now"),
        new Pair("reste %1$d min", "%1$d min left"),
        new Pair("demain sur %1$s", "tomorrow on %1$s"),
        new Pair("aujourd’hui sur %1$s", "today on %1$s"),
        new Pair("À la une", "Featured"),
        new Pair("Au programme", "On the schedule"),
        new Pair("chaîne %1$d", "channel %1$d"),
        new Pair("journée entière : ▲ ▼",
            "whole day: ▲ ▼"),
        new Pair("liens du guide vers Films et Séries",
            "guide links to Movies and Series"),
        new Pair(
            "Guide : nouvel affichage Magazine, une chaîne par"
                + " double page, avec photos et résumés quand le"
                + " guide les donne, et un lien vers Films ou"
                + " Séries quand l'émission y est. La grille reste"
                + " au choix.",
            "Guide: new Magazine display, one channel per double"
                + " page, with photos and summaries when the guide"
                + " provides them, and a link to Movies or Series"
                + " when the programme is there. The grid remains"
                + " available."));

    /**
     * Returns the shared map field itself, not a copy.
     */
    public static final Map<String, String> getEN_VERSION_0334() {
        return EN_VERSION_0334;
    }
}
