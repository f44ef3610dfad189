/*
 * Builds one French info line from the announced rate, the Raison used when none was announced,
 * and the refresh rate obtained. The rate takes precedence: when f is non-null, the reason is
 * ignored. ANNONCEE with a null rate shows "?" as its reason.
 */
package com.quavolix.app.lecturecommune.cadence;

import java.util.Arrays;
import java.util.Locale;

import unnamed.StringUtils;
import unnamed.ThemeColors;
import unnamed.ErreurImpossible;

/*
  Ligne d'infos qui annonce la cadence donnee a la TV, ou pourquoi aucune
  ne l'a ete, et la frequence obtenue.
*/
public final class TextesAnnonce {
    public static final TextesAnnonce INSTANCE = new TextesAnnonce();

    private TextesAnnonce() {
    }

    public final String ligne(Float f, RegleAnnonceCadence.Raison raison, Float f2) {
        String str = "?";
        String texteCadence;
        if (f != null) {
            float fFloatValue = f.floatValue();
            // Three decimals in French format, then trailing zeros and a trailing comma are
            // trimmed. 23.976 stays "23,976", while 25 goes from "25,000" to "25," and then to
            // "25".
            texteCadence = ThemeColors.concat(StringUtils.trimEnd(StringUtils.trimEnd(String.format(Locale.FRANCE, "%.3f", Arrays.copyOf(new Object[]{Float.valueOf(fFloatValue)}, 1)), '0'), ','), " i/s");
        } else {
            String motif;
            switch (raison) {
                case CADENCE_INCONNUE:
                    motif = "cadence pas encore connue";
                    break;
                case FREQUENCE_CONVIENT:
                    motif = "l'écran propose une fréquence qui convient";
                    break;
                case ANDROID_ANCIEN:
                    motif = "Android 11 ou plus ancien";
                    break;
                case ANNONCEE:
                    motif = "?";
                    break;
                default:
                    ErreurImpossible.throwNoBranch();
                    return null;
            }
            texteCadence = ThemeColors.concat("aucune (", motif, ")");
        }
        // The obtained frequency is rounded to whole Hz, so 59.94 shows as "60 Hz"; a null
        // frequency shows "?".
        return ThemeColors.concat("cadence annoncée à la TV : ", texteCadence, " · fréquence obtenue : ", f2 != null ? ThemeColors.concat(Math.round(f2.floatValue()), " Hz") : str);
    }
}
