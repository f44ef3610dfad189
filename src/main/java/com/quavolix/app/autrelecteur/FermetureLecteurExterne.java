/*
 * Decides whether the external player can be closed and, when it cannot, which follow-up step
 * comes next. decision() turns the Android version and the displayable-app flag into POSSIBLE or
 * IMPOSSIBLE. suite() maps that decision, plus whether a local provider is known, onto a Suite.
 * suiteApresQuestion() picks the step after an answer has been obtained. Nothing is stored, so the
 * shared INSTANCE can be used from any caller in any order.
 */
package com.quavolix.app.autrelecteur;

import java.util.Collection;

import kotlin.jvm.functions.Function1;
import unnamed.CollectionUtils;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;
import unnamed.EqualsUtil;

/**
 * Décide si le lecteur externe peut être fermé, et ce qu'il faut faire ensuite quand il ne peut pas l'être.
 */
public final class FermetureLecteurExterne {

    /** Android 14 (niveau d'API 34). */
    public static final int ANDROID_14 = 34;

    private FermetureLecteurExterne() {
    }

    public enum Decision {
        POSSIBLE,
        IMPOSSIBLE;

        private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public enum Suite {
        RIEN,
        INTERROGER_LE_FOURNISSEUR,
        DEMANDER_A_LA_PERSONNE;

        private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public static final FermetureLecteurExterne INSTANCE = new FermetureLecteurExterne();

    /**
     * IMPOSSIBLE needs both conditions. For example, version 33 with appliAffichable true gives
     * POSSIBLE, version 34 with true gives IMPOSSIBLE, and any version with false gives POSSIBLE.
     */
    public final Decision decision(int version, boolean appliAffichable) {
        if (appliAffichable && version >= ANDROID_14) {
            return Decision.IMPOSSIBLE;
        }
        return Decision.POSSIBLE;
    }

    /**
     * Nom à montrer : celui tiré de l'unique libellé quand il n'y en a qu'un, sinon le nom de repli.
     */
    public final String nomAffiche(Collection<String> libellesDesIcones, Function1 libelleDuPaquet,
                                   String paquetEnAttente) {
        // Zero labels and several labels both fall back to paquetEnAttente; only a collection of
        // exactly one element goes through CollectionUtils.single and the libelleDuPaquet callback.
        if (libellesDesIcones.size() == 1) {
            return (String) libelleDuPaquet.invoke(CollectionUtils.single(libellesDesIcones));
        }
        return paquetEnAttente;
    }

    /**
     * A POSSIBLE decision always ends at RIEN, whatever the provider flag says.
     */
    public static final Suite suite(Decision decision, boolean fournisseurLocalConnu) {
        if (decision == Decision.POSSIBLE) {
            return Suite.RIEN;
        }
        if (fournisseurLocalConnu) {
            return Suite.INTERROGER_LE_FOURNISSEUR;
        }
        return Suite.DEMANDER_A_LA_PERSONNE;
    }

    public static final Suite suiteApresQuestion(Boolean fournisseurAutorise) {
        // RIEN is returned only when EqualsUtil.areEqual matches the answer against Boolean.FALSE; every other
        // answer leads to DEMANDER_A_LA_PERSONNE.
        if (EqualsUtil.areEqual(fournisseurAutorise, Boolean.FALSE)) {
            return Suite.RIEN;
        }
        return Suite.DEMANDER_A_LA_PERSONNE;
    }
}
