/*
 * Defines the three ways lists can be arranged, each tied to a fixed string code that is the value
 * actually stored. The Companion's lookup turns a stored string back into a constant, so reading a
 * saved setting goes through depuis and writing one goes through getCode.
 */
package com.quavolix.app.organisation;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;

/** Les trois modes du rangement des listes. intelligente — rubriques
 *  quavoLix calculées pour les Films et les Séries, rubriques fournisseur
 *  laissées telles quelles pour la TV ; fournisseur — rien changé (les
 *  réglages de la page Organisation sont mis de côté, pas effacés) ;
 *  personnalisee — les listes spéciales d'quavoLix et les réglages de la
 *  page Organisation. Le code est la valeur enregistrée. */
public enum ModeOrganisation {
    INTELLIGENTE("intelligente"),
    FOURNISSEUR("fournisseur"),
    PERSONNALISEE("personnalisee");

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    /**
     * This is the persisted value, so changing one of these strings makes settings saved earlier
     * unrecognised, because depuis would no longer match them.
     */
    private final String code;

    ModeOrganisation(String code) {
        this.code = code;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getCode() {
        return code;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }

        /** `ModeOrganisation.depuis(code)` — le mode d'un code
         *  enregistré, ou null pour un code inconnu. */
        public final ModeOrganisation depuis(String code) {
            for (ModeOrganisation valeur : ModeOrganisation.values()) {
                if (EqualsUtil.areEqual(valeur.getCode(), code)) {
                    return valeur;
                }
            }
            // Reached when no constant's code equals the input, including codes that no longer
            // exist in the enum.
            return null;
        }

        private Companion() {
        }
    }
}
