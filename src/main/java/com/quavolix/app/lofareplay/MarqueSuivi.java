/*
 * Marks log messages that report a tracking event by putting the word SUIVI in front of them. pour
 * checks the event words in list order and stops at the first word found. Messages with no event
 * word come back unchanged.
 */
package com.quavolix.app.lofareplay;

import unnamed.StringUtils;
import java.util.Iterator;
import java.util.List;

import unnamed.ArrayUtils;

public final class MarqueSuivi {

    public static final MarqueSuivi INSTANCE = new MarqueSuivi();

    // Mots qui signalent un événement de suivi
    private static final List<String> EVENEMENTS = ArrayUtils.listOf(new String[]{"DEMANDE", "OUVERTURE", "RATTRAPAGE", "RALENTI", "DIRECT RATTRAPÉ", "ABANDON", "ÉCHEC", "ÉMISSION SUIVANTE", "FIN DE L'ÉMISSION"});

    public static final String MOT = "SUIVI";

    private MarqueSuivi() {
    }

    // Préfixe le message par MOT s'il signale un événement et ne le porte pas déjà
    public final String pour(String message) {
        Iterator<String> it = EVENEMENTS.iterator();
        while (it.hasNext()) {
            if (StringUtils.contains(message, it.next(), false)) {
                // If the message already contains MOT it is returned as is, so calling pour on its
                // own result never adds a second prefix.
                return StringUtils.contains(message, MOT, false) ? message : "SUIVI " + message;
            }
        }
        return message;
    }
}
