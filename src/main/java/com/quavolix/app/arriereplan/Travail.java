/*
 * Lists background jobs, each with a readable label and two flags, pleinSeulement and parLeFil,
 * that other code reads through getters. Entries with three arguments set both flags directly. The
 * others go through the masked constructor, which fills in defaults.
 */
package com.quavolix.app.arriereplan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

public enum Travail {
    FILMS_SERIES("mise à jour des films et des séries", false, false, 6, null),
    CHAINES("mise à jour des chaînes", true, false),
    RANGEMENT_CATALOGUE("rangement du catalogue", false, false, 6, null),
    EFFACEMENT_ABONNEMENT("effacement d'un abonnement supprimé", false, false, 2, null),
    GUIDES("mise à jour des guides", false, false, 6, null),
    RANGEMENT_ANCIEN_GUIDE("rangement de l'ancien guide", false, false, 6, null),
    COPIE_GUIDE("copie du guide du fournisseur", true, false),
    FICHES("fiches et acteurs", true, false),
    INDEX_RECHERCHE("préparation de la recherche", false, false, 2, null),
    LIENS_GUIDE("liens du guide vers Films et Séries", false, false, 2, null);

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries ENTREES = EnumEntriesFactory.enumEntries(values());
    private final String nom;
    private final boolean parLeFil;
    private final boolean pleinSeulement;

    /**
     * Parameter order is label, pleinSeulement, parLeFil. For example, CHAINES gets pleinSeulement
     * true and parLeFil false.
     */
    private Travail(String nom, boolean pleinSeulement, boolean parLeFil) {
        this.nom = nom;
        this.pleinSeulement = pleinSeulement;
        this.parLeFil = parLeFil;
    }

    public static EnumEntries getEntries() {
        return ENTREES;
    }

    public final String getNom() {
        return this.nom;
    }

    /**
     * Mask bit 2 forces pleinSeulement to false and bit 4 forces parLeFil to true. Example:
     * FILMS_SERIES with mask 6 ends up not pleinSeulement and parLeFil. EFFACEMENT_ABONNEMENT with
     * mask 2 keeps the false passed for parLeFil.
     */
    Travail(String str, boolean z2, boolean z, int i3, DefaultConstructorMarker defaultArgsMarker) {
        this(str, (i3 & 2) != 0 ? false : z2, (i3 & 4) != 0 ? true : z);
    }

    public final boolean getPleinSeulement() {
        return this.pleinSeulement;
    }

    public final boolean getParLeFil() {
        return this.parLeFil;
    }
}
