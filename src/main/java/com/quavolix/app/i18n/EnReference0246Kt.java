/*
 * Translates the French labels of background-work reports into English. These include the name of
 * each task, its end state, the time spent at each work level, and the live interruptions counted
 * during and outside that work. The pairs go into one static map built when the class loads, which
 * the getter returns unchanged.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0246Kt {

    /**
     * Specifier types must match the arguments. In "%1$s · durée %2$s · %3$s · %4$d lots · %5$s"
     * only the fourth is an integer, so "guides update", "2 min", "…", 12 and "finished" give
     * "guides update · duration 2 min · … · 12 batches · finished". The %1$d and %2$d in the
     * interruptions line reject String arguments.
     */
    private static final Map<String, String> EN_REFERENCE_0246 = Ranges.mapOf(new Pair("mise à jour des films et des séries", "movies and series update"), new Pair("mise à jour des chaînes", "channels update"), new Pair("rangement du catalogue", "catalog sorting"), new Pair("effacement d'un abonnement supprimé", "deletion of a removed subscription"), new Pair("mise à jour des guides", "guides update"), new Pair("rangement de l'ancien guide", "old guide cleanup"), new Pair("copie du guide du fournisseur", "provider guide copy"), new Pair("remise des fiches sauvegardées", "restoring saved details"), new Pair("travaux : %1$s", "work: %1$s"), new Pair("interruptions du direct : %1$d pendant un travail de fond, %2$d sans", "live interruptions: %1$d during background work, %2$d without"), new Pair("plein %1$s · normal %2$s · doux %3$s · arrêt %4$s", "full %1$s · normal %2$s · gentle %3$s · stopped %4$s"), new Pair("%1$s · durée %2$s · %3$s · %4$d lots · %5$s", "%1$s · duration %2$s · %3$s · %4$d batches · %5$s"), new Pair("fini", "finished"), new Pair("en échec", "failed"), new Pair("En pause pendant une lecture", "Paused during playback"), new Pair("Travail de fond", "Background work"), new Pair("À la fin de chaque travail de fond (films et séries, chaînes, guides, fiches…) : sa durée, le temps passé à chaque niveau (plein : rien ne joue ; normal et doux : pendant une lecture ; arrêt : réserve du lecteur trop basse), le nombre de lots, et s’il est fini, interrompu ou en échec.", "At the end of each background task (movies and series, channels, guides, details…): its duration, the time spent at each level (full: nothing playing; normal and gentle: during playback; stopped: player buffer too low), the number of batches, and whether it finished, was interrupted or failed."));

    public static final Map<String, String> getEN_REFERENCE_0246() {
        return EN_REFERENCE_0246;
    }
}
