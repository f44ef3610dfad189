/*
 * Holds the shared thresholds and preference names used by the host code. Every duration is in
 * milliseconds and is built from its unit factors.
 */
package com.quavolix.app.hote;

import java.util.Set;

/**
 * Constantes et seuils partagés par l'hôte.
 */
public final class ConstantesKt {

    public static final String MEDIA_GUARD_PREFS = "startup_media_guard";
    public static final String PROGRESS_REF_PREFS = "startup_progress_ref";
    /**
     * 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
     */
    public static final long EPG_DUE_CHECK_INTERVAL_MS = 30L * 60L * 1000L;
    public static final long FINAL_RINGS_SUCCESS_MS = 1500L;
    public static final long FINAL_RINGS_FAILURE_MS = 3000L;
    /**
     * 4 hours: 4 × 3,600,000 = 14,400,000 ms.
     */
    public static final long EPG_DUE_MARGIN_MS = 4L * 60L * 60L * 1000L;
    public static final long STARTUP_BANNER_MS = 12L * 1000L;
    public static final long STARTUP_UPDATE_LIMIT_MS = 10L * 60L * 1000L;

    /**
     * Read once when the class loads, so every call to getSTARTUP_REASONS returns the same set
     * object that RegleMiseAJourDuJour gave.
     */
    private static final Set<String> STARTUP_REASONS = RegleMiseAJourDuJour.INSTANCE.getDEMARRAGE();

    public static final Set<String> getSTARTUP_REASONS() {
        return STARTUP_REASONS;
    }

    /**
     * 72 hours, or 259,200,000 ms.
     */
    public static final long MEDIA_DEFER_MAX_AGE_MS = 72L * 60L * 60L * 1000L;
    public static final long BACK_DUPLICATE_MS = 250L;

    /**
     * Profondeur max des origines.
     */
    public static final int MAX_ORIGIN_DEPTH = 6;
    /**
     * 24 hours, or 86,400,000 ms.
     */
    public static final long MEDIA_RECHECK_MS = 24L * 60L * 60L * 1000L;
    public static final int REQUEST_PROVIDER_IMPORT = 931;
}
