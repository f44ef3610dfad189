/*
 * Maps an older stored value to a mode: exactly "DESACTIVEE" gives INTELLIGENT, and anything else
 * gives AUTOMATIQUE.
 */
package com.quavolix.app.synchroimageson;

import unnamed.EqualsUtil;

public final class MigrationSynchroTv {
    public static final MigrationSynchroTv INSTANCE = new MigrationSynchroTv();

    private MigrationSynchroTv() {
    }

    public final ModeSynchro depuis(String string) {
        return EqualsUtil.areEqual(string, "DESACTIVEE") ? ModeSynchro.INTELLIGENT : ModeSynchro.AUTOMATIQUE;
    }
}
