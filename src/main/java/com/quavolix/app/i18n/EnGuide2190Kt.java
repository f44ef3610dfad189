/*
 * Supplies English text for the guide update status lines: update in progress, merge still to
 * finish, up to date, and partial guide. A single static map, built at class initialisation, pairs
 * each French text with its English text, and the static getter is the only way to reach it.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide2190Kt {
    /**
     * French texts here use the typographic apostrophe ’. That is a different character from the
     * straight ' used in some other batches, so the two spellings are different strings. The first
     * row takes two text arguments, for example ("A", "B") gives "Update in progress: A · B".
     */
    private static final Map<String, String> EN_GUIDE_2190 = Ranges.mapOf(
        new Pair("Mise à jour en cours : %1$s · %2$s", "Update in progress: %1$s · %2$s"),
        new Pair("Fusion du guide à terminer : les programmes sont téléchargés mais pas encore rattachés aux chaînes.", "Guide merge to finish: the programs are downloaded but not yet linked to the channels."),
        new Pair("Guide à jour · dernière mise à jour : %1$s", "Guide up to date · last update: %1$s"),
        new Pair("Aucune mise à jour du guide pour l’instant.", "No guide update yet."),
        new Pair("J’ai fini la mise à jour du guide.", "I have finished the guide update."),
        new Pair("J’ai fini la mise à jour du guide, mais tout ne s’est pas bien passé.", "I have finished the guide update, but not everything went well."),
        new Pair("La fusion du guide n’est pas terminée : les programmes ne sont pas encore rattachés à toutes les chaînes. Elle reprendra à la prochaine mise à jour.", "The guide merge is not finished: the programs are not yet linked to all the channels. It will resume at the next update."),
        new Pair("État du guide…", "Guide status\u2026"),
        new Pair("guide partiel (fichier coupé par le fournisseur)", "partial guide (file cut by the provider)"),
        new Pair("Une mise à jour des guides publics est déjà en cours : suivez-la dans Réglages › Guide TV.", "A public guides update is already in progress: follow it in Settings \u203a TV Guide.")
    );
    /**
     * Returns the same static final map on every call.
     */
    public static Map<String, String> getEN_GUIDE_2190() {
        return EN_GUIDE_2190;
    }
}
