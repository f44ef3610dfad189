/*
 * Decides, from the connection type and the user's settings, whether to warn before playing on
 * mobile data and which film quality limit applies.
 */
package com.quavolix.app.telephone.reglages;

import com.quavolix.app.settings.SettingsStore;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;

// La "logique des données mobiles" côté téléphone : qui décide de prévenir, et en quelle qualité lire.
public final class RegleDonneesMobiles {

    public static final RegleDonneesMobiles INSTANCE = new RegleDonneesMobiles();

    public enum QualiteMobile {
        ECONOMIE, NORMALE;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    private RegleDonneesMobiles() {
    }

    public final boolean prevenir(boolean activee, boolean onEstEnMobile, boolean onEstEnWifi) {
        // Wi-Fi wins: if onEstEnMobile and onEstEnWifi are both true, no warning is given.
        return activee && onEstEnMobile && !onEstEnWifi;
    }

    public final QualiteMobile qualite(String brut) {
        QualiteMobile qualiteMobile = null;
        // Matches the exact enum name, so a null, misspelt or differently cased value falls
        // through to ECONOMIE.
        for (QualiteMobile qualite : QualiteMobile.values()) {
            if (EqualsUtil.areEqual(qualite.name(), brut)) {
                qualiteMobile = qualite;
                break;
            }
        }
        return qualiteMobile == null ? QualiteMobile.ECONOMIE : qualiteMobile;
    }

    public final SettingsStore.FilmQualityLimit qualiteFilm(
            boolean onEstEnMobile,
            QualiteMobile qualite,
            SettingsStore.FilmQualityLimit qualiteChoisie
    ) {
        // On mobile with ECONOMIE the limit is capped at HD: BEST, FULL_HD and HD become HD, SD
        // stays SD. With NORMALE, or off mobile, the choice passes through unchanged: (true,
        // ECONOMIE, FULL_HD) gives HD, (false, ECONOMIE, FULL_HD) gives FULL_HD.
        if (onEstEnMobile && qualite != QualiteMobile.NORMALE) {
            switch (qualiteChoisie) {
                case BEST:
                case FULL_HD:
                case HD:
                    return SettingsStore.FilmQualityLimit.HD;
                case SD:
                    return SettingsStore.FilmQualityLimit.SD;
                default:
                    ErreurImpossible.throwNoBranch();
                    return null;
            }
        } else {
            return qualiteChoisie;
        }
    }


}
