/*
 * Builds a one-line diagnostic for a guide source with no programme kept, joining the parser's
 * counters with the catalogue and guide channel lists.
 */
package com.quavolix.app.epgcore.internal;

import androidx.annotation.NonNull;

import java.util.List;

import unnamed.CollectionUtils;

/**
 * Texte de diagnostic pour une source de guide dont aucun programme n'a été retenu.
 */
public final class MesureGuideVide {

    public static final MesureGuideVide INSTANCE = new MesureGuideVide();

    private MesureGuideVide() {
    }

    /**
     * Résume les compteurs de lecture et liste les chaînes du catalogue et du guide.
     */
    @NonNull
    public String texte(@NonNull String nom, @NonNull EpgXmlParser.Compteurs c,
                               @NonNull List<String> identifiantsCatalogue,
                               @NonNull List<String> identifiantsGuide) {

        // An empty list is shown as "aucune" rather than as an empty string.
        String catalogue = identifiantsCatalogue.isEmpty()
                ? "aucune"
                : CollectionUtils.joinToString(identifiantsCatalogue, ", ", null, null, null, 62);

        String guide = identifiantsGuide.isEmpty()
                ? "aucune"
                : CollectionUtils.joinToString(identifiantsGuide, ", ", null, null, null, 62);

        // With 120 programmes, 100 unlinked, 15 out of window and 5 unreadable, the counts read in
        // that order after the source name.
        return nom
                + " : mesure : " + c.getProgrammes()
                + " programmes dans le fichier, dont " + c.getChaineNonReliee()
                + " de chaînes non reliées, " + c.getHorsFenetre()
                + " hors fenêtre, " + c.getDateIllisible()
                + " à date illisible · chaînes du catalogue de ce pays : " + catalogue
                + " · chaînes du guide : " + guide;
    }
}
