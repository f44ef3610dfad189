/*
 * Creates the LOFA controls journal by handing JournalControles the storage name, the start and
 * session events, and a map from alert level labels to their events.
 */
package com.quavolix.app.moteur;

import android.content.Context;

import com.quavolix.app.lecturecommune.controles.JournalControles;
import com.quavolix.app.messages.ActivityLog;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Journal des contrôles LOFA : démarrage, séance et alertes de niveau L1 à L5.
 */
public final class ControlesLofa {
    public static final ControlesLofa INSTANCE = new ControlesLofa();

    private ControlesLofa() { }

    /** Nom sous lequel le journal est gardé. */
    public static final String FICHIER = "controles_lofa";

    public JournalControles journal(Context actContext) {
        // Labels L1 to L5 each map to their own event, and both the map and the journal object are
        // built anew on every call.
        Map<String, ActivityLog.Event> alertes = Ranges.mapOf(
                new Pair("L1", ActivityLog.Event.LOFA_ALERTE_L1),
                new Pair("L2", ActivityLog.Event.LOFA_ALERTE_L2),
                new Pair("L3", ActivityLog.Event.LOFA_ALERTE_L3),
                new Pair("L4", ActivityLog.Event.LOFA_ALERTE_L4),
                new Pair("L5", ActivityLog.Event.LOFA_ALERTE_L5));
        return new JournalControles(actContext, FICHIER, ActivityLog.Event.LOFA_DEMARRAGE, ActivityLog.Event.LOFA_SEANCE, alertes);
    }
}
