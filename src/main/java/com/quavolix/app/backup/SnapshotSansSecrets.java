/*
 * Holds one stateless check that tells, for a given source type, whether its type-specific field
 * is missing and must be retyped.
 */
package com.quavolix.app.backup;

import unnamed.StringUtils;

public final class SnapshotSansSecrets {

    public static final SnapshotSansSecrets INSTANCE = new SnapshotSansSecrets();

    private SnapshotSansSecrets() {
    }

    /**
     * Vrai quand le champ propre au type de source (XTREAM ou M3U) est absent ou vide,
     * et doit donc être ressaisi ; faux pour tout autre type.
     */
    public static final boolean aRetaper(String type, String champXtream, String champM3u) {
        // The type is matched exactly and is case-sensitive, so "xtream" returns false; a null
        // type throws NullPointerException.
        if (type.equals("XTREAM")) {
            return champXtream == null || StringUtils.isBlank(champXtream);
        }
        if (type.equals("M3U")) {
            return champM3u == null || StringUtils.isBlank(champM3u);
        }
        return false;
    }
}
