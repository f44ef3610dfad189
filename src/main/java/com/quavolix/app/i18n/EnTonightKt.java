/*
 * Supplies English text for the "Tonight" view: genre names, favourite-genre settings, empty-state
 * notes and the OK-button hints for live shows and reminders. The map is built once as a static
 * field and returned as the same instance by its getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.AideRow;
import unnamed.Ranges;

public final class EnTonightKt {
    /**
     * Short genre words such as "Films" or "Sport" are keys too, so any text equal to that exact
     * French word gets the English one. The %1$s in the shows-listed and remind-me lines stays in
     * the English so the same argument fills either text.
     */
    private static final Map<String, String> EN_TONIGHT = Ranges.mapOf(new AideRow("Films", "Movies"), new AideRow("Divertissement", "Entertainment"), new AideRow("Séries", "Series"), new AideRow("Documentaires", "Documentaries"), new AideRow("Sport", "Sports"), new AideRow("Jeunesse", "Kids"), new AideRow("Info", "News"), new AideRow("Mes genres", "My genres"), new AideRow("Aucun genre choisi. Réglages › Genres préférés.", "No genre selected. Settings › Favorite genres."), new AideRow("Les genres arrivent avec la prochaine mise à jour du guide (Réglages › Guide).", "Genres will arrive with the next guide update (Settings › Guide)."), new AideRow("Rien dans vos genres ce soir.", "Nothing in your genres tonight."), new AideRow("Genres préférés", "Favorite genres"), new AideRow("Émissions montrées dans « Ce soir » : %1$s. Les contenus pour adultes ne sont jamais proposés.", "Shows listed in “Tonight”: %1$s. Adult content is never offered."), new AideRow("Aucun", "None"), new AideRow("Choisir", "Choose"), new AideRow("● En cours · OK : regarder", "● Live now · OK: watch"), new AideRow("🔔 Rappel programmé · OK : annuler", "🔔 Reminder set · OK: cancel"), new AideRow("OK : me prévenir à %1$s", "OK: remind me at %1$s"));

    public static final Map<String, String> getEN_TONIGHT() {
        return EN_TONIGHT;
    }
}
