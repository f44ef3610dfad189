/*
 * Normalizes a channel-name prefix into a two-letter ISO 3166 country code. The fixed usages are
 * checked first. A three-letter prefix is then looked up in a table built from the ISO countries
 * that Locale knows. Anything else comes back uppercased but otherwise unchanged. The table is
 * held in ISO3 and read through getISO3, and calculerIso3 is the static entry that builds it.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import kotlin.Pair;
import unnamed.Iso3Supplier;
import unnamed.LazyValeur;
import unnamed.Ranges;

/**
 * Les préfixes de nom de chaîne comme codes de pays : usages courants
 * (UK, GER, POR) et codes ISO3, ramenés à l'ISO2.
 */
public final class PrefixesPays {

    public static final PrefixesPays INSTANCE = new PrefixesPays();

    private PrefixesPays() {}

    public final String normaliser(String prefixe) {
        prefixe.getClass();
        // Case is folded first, so "ger", "Ger" and "GER" all map to "DE".
        String code = prefixe.toUpperCase(Locale.ROOT);
        String usage = USAGES.get(code);
        if (usage == null) {
            if (code.length() == 3) {
                String iso2 = getISO3().get(code);
                if (iso2 != null) {
                    return iso2;
                }
            }
            // Unknown codes pass through: "fr" returns "FR" and "xyz" returns "XYZ".
            return code;
        }
        return usage;
    }

    /** ISO3 → ISO2, tirée des pays que connaît Locale. */
    private Map<String, String> getISO3() {
        return (Map<String, String>) ISO3.getValue();
    }

    private static final Map<String, String> USAGES = Ranges.mapOf(
            new Pair("UK", "GB"), new Pair("GER", "DE"), new Pair("POR", "PT"));

    private static final LazyValeur ISO3 = new LazyValeur(new Iso3Supplier((byte) 26));

    private static final Map<String, String> iso3() {
        ArrayList<Pair> paires = new ArrayList<>();
        for (String iso2 : Locale.getISOCountries()) {
            Pair paire = null;
            try {
                // For "FR" this builds the pair ("FRA", "FR"). getISO3Country throws
                // MissingResourceException for a country with no three-letter code, and that
                // country is then left out of the table.
                paire = new Pair(new Locale("", iso2).getISO3Country(), iso2);
            } catch (MissingResourceException e) {
                // pays sans code ISO3 : ignoré
            }
            if (paire != null) {
                paires.add(paire);
            }
        }
        return Ranges.toMap(paires);
    }

    /** Calcule la table ISO3 → ISO2 pour son initialisation paresseuse. */
    public static Map calculerIso3() {
        return iso3();
    }
}
