/*
 * Supplies English text for the "Tonight" view: genre names, favourite-genre settings, empty-state
 * notes and the OK-button hints for live shows and reminders. The map is built once as a static
 * field and returned as the same instance by its getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnTonightKt {
    /**
     * Short genre words such as "Films" or "Sport" are keys too, so any text equal to that exact
     * French word gets the English one. The %1$s in the shows-listed and remind-me lines stays in
     * the English so the same argument fills either text.
     */
    private static final Map<String, String> EN_TONIGHT = Ranges.mapOf(new Pair("Films", "Movies"), new Pair("Divertissement", "Entertainment"), new Pair("Séries", "Series"), new Pair("Documentaires", "Documentaries"), new Pair("Sport", "Sports"), new Pair("Jeunesse", "Kids"), new Pair("Info", "News"), new Pair("Mes genres", "My genres"), new Pair("Aucun genre choisi. Réglages › Genres préférés.", "No genre selected. Settings › Favorite genres."), new Pair("Les genres arrivent avec la prochaine mise à jour du guide (Réglages › Guide).", "Genres will arrive with the next guide update (Settings › Guide)."), new Pair("Rien dans vos genres ce soir.", "Nothing in your genres tonight."), new Pair("Genres préférés", "Favorite genres"), new Pair("Émissions montrées dans « Ce soir » : %1$s. Les contenus pour adultes ne sont jamais proposés.", "Shows listed in “Tonight”: %1$s. Adult content is never offered."), new Pair("Aucun", "None"), new Pair("Choisir", "Choose"), new Pair("● En cours · OK : regarder", "● Live now · OK: watch"), new Pair("🔔 Rappel programmé · OK : annuler", "🔔 Reminder set · OK: cancel"), new Pair("OK : me prévenir à %1$s", "OK: remind me at %1$s"));

    public static final Map<String, String> getEN_TONIGHT() {
        return EN_TONIGHT;
    }
}
