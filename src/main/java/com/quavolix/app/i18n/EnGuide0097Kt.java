/*
 * Pairs three French texts about the TV guide's source order and its technical report with English
 * wording. They sit in one static table that is built at class initialization and returned by
 * getEN_GUIDE_0097.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide0097Kt {
    /**
     * French guillemets « » become escaped straight double quotes in English, while the › path
     * separators stay as they are.
     */
    private static final Map<String, String> EN_GUIDE_0097 = Ranges.mapOf(new Pair("Guide TV : un seul ordre, clair : votre choix « Guide pas bon » d'abord, puis votre guide personnel, puis le guide du fournisseur, puis le guide du pays pour les trous.", "TV guide: one clear order: your \"Wrong guide\" choice first, then your personal guide, then the provider's guide, then the country guide to fill the gaps."), new Pair("Guide : bilan technique", "Guide: technical report"), new Pair("Le détail de chaque guide lu (téléchargement, lecture, rattachement, écriture), tel que le montre Réglages › Guide TV › État. Diagnostic seulement.", "The detail of each guide read (download, reading, matching, writing), as shown in Settings › TV Guide › Status. Diagnostic only."));

    public static final Map<String, String> getEN_GUIDE_0097() {
        return EN_GUIDE_0097;
    }
}
