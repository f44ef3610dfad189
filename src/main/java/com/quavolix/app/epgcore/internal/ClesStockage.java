/*
 * Derives storage keys for per-country guides by upper-casing the country code after a fixed
 * prefix, with a fallback key that adds "_SECOURS". It also exposes a fixed list of three other
 * storage keys.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;
import java.util.Locale;

import unnamed.ArrayUtils;

public final class ClesStockage {
    public static final ClesStockage INSTANCE = new ClesStockage();

    private static final String STOCKAGE_PAYS = "EXTERNAL_IPTVEPG_";
    public static final String SUFFIXE_SECOURS = "_SECOURS";
    public static final List<String> HERITEES = ArrayUtils.listOf(new String[]{"EXTERNAL_FR_XMLTVFR_1084",
            "EXTERNAL_FR_EPGSHARE_0358", "EXTERNAL_BE_EPGSHARE_0358"});

    private ClesStockage() {}

    /**
     * Cle du guide d'un pays ("be" -> "EXTERNAL_IPTVEPG_BE").
     */
    public final String dePays(String sourcePays) {
        // Locale.ROOT keeps the key independent of the device language, so the same code always
        // gives the same key.
        return STOCKAGE_PAYS + sourcePays.toUpperCase(Locale.ROOT);
    }

    /** Cle de secours d'un pays ("fr" -> "EXTERNAL_IPTVEPG_FR_SECOURS"). */
    public final String secoursDePays(String sourcePays) {
        return dePays(sourcePays) + SUFFIXE_SECOURS;
    }

    public final List<String> getHERITEES() {
        return HERITEES;
    }
}
