/*
 * Whitelist of journal entry codes shown in the Messages tab. affiche is an exact, case-sensitive
 * membership test against a fixed set, and getAFFICHES exposes that same set.
 */
package com.quavolix.app.messages;

import java.util.Set;

import unnamed.SetOps;

/**
 * Les entrées du journal que l'onglet Messages affiche à l'utilisateur.
 */
public final class VisibiliteMessages {

    public static final VisibiliteMessages INSTANCE = new VisibiliteMessages();

    private VisibiliteMessages() {
    }

    public static final boolean affiche(String code) {
        // Any code absent from the set stays hidden from the tab until it is listed below.
        return AFFICHES.contains(code);
    }

    public static final Set<String> getAFFICHES() {
        return AFFICHES;
    }

    /**
     * Built once when the class loads; the order of the codes plays no part in lookups.
     */
    private static final Set<String> AFFICHES = SetOps.setOf(new String[]{
            "LOCAL",
            "DAILY_START",
            "DAILY_DONE",
            "CATALOG_OK",
            "ACCUEIL_DUREE",
            "CHAINE_VERSION",
            "EPG_START",
            "EPG_OK",
            "PUBLIC_EPG_OK",
            "GUIDE_EN_PAUSE",
            "GUIDE_CHOIX_SANS_EMISSION",
            "GUIDE_RANGE",
            "STOCKAGE_DETAIL",
            "UPDATE_CANCELLED",
            "STARTUP_UPDATE_SKIPPED",
            "EXPORT_OK",
            "RESTORE_OK",
            "BACKUP_SENT",
            "BACKUP_REQUEST",
            "BACKUP_SAVED",
            "BACKUP_RESTORED",
            "CACHE_CLEARED",
            "TMDB_COMPLETED",
            "ORGANISATION_OK",
            "ARRIERE_PLAN_TRAVAIL",
            "DIRECT_TUNNEL_COUPE",
            "ECRAN_ETEINT",
            "ECRAN_RALLUME",
            "TEMPS_ECRAN"
    });
}
