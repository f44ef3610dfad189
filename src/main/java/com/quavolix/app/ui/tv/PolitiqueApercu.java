/*
 * Decides whether a key press opens the channel preview, given the user's setting. Reglage maps
 * each setting to a short text code and back through Companion.deCode, which falls back to
 * A_L_APPUI_SUR_OK for unknown codes.
 */
package com.quavolix.app.ui.tv;

import unnamed.ErreurImpossible;
import unnamed.EnumEntriesFactory;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EqualsUtil;

public final class PolitiqueApercu {

    public static final PolitiqueApercu INSTANCE = new PolitiqueApercu();

    private PolitiqueApercu() {}

    /**
     * @param v    le réglage de l'utilisateur.
     * @param appui l'appui reçu.
     * @return si cet appui ouvre l'aperçu.
     */
    public static boolean ouvrirApercu(Reglage v, Action appui) {
        v.getClass();
        appui.getClass();
        // A single OK opens the preview only under A_L_APPUI_SUR_OK. A double OK or the switch to
        // full screen opens it under every setting.
        switch (appui) {
            case OK_SIMPLE: return v == Reglage.A_L_APPUI_SUR_OK;
            case DOUBLE_OK_OU_PLEIN_ECRAN: return true;
        }
        ErreurImpossible.throwNoBranch();
        return false;
    }

    public enum Action {
        /** Un appui simple sur OK. */
        OK_SIMPLE,
        /** Un double appui sur OK, ou le passage en plein écran. */
        DOUBLE_OK_OU_PLEIN_ECRAN;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public enum Reglage {
        /**
         * Each setting carries a text code, and deCode finds the setting again by that code.
         */
        A_L_APPUI_SUR_OK("ok"),
        SEULEMENT_PLEIN_ECRAN("plein");

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
        public static final Companion Companion = new Companion(null);
        private final String code;

        Reglage(String code) {
            this.code = code;
        }

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        public final String getCode() { return code; }

        public static final class Companion {
            /**
             * The marker argument is ignored; this overload only calls the private constructor.
             */
            public Companion(DefaultConstructorMarker marqueur) {
                this();
            }

            private Companion() {}

            /** Le réglage portant ce code ; à défaut, A_L_APPUI_SUR_OK. */
            public final Reglage deCode(String c) {
                // Linear search over the values; a code that matches no value yields
                // A_L_APPUI_SUR_OK. For example, "plein" gives SEULEMENT_PLEIN_ECRAN and "x" gives
                // A_L_APPUI_SUR_OK.
                Reglage found = null;
                for (Reglage v : Reglage.values()) {
                    if (EqualsUtil.areEqual(v.getCode(), c)) { found = v; break; }
                }
                return (found != null) ? found : Reglage.A_L_APPUI_SUR_OK;
            }
        }
    }
}
