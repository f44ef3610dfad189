/*
 * Supplies the English messages sent when a backup or a USB copy starts and when it ends, plus the
 * start and end labels.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/** Traductions anglaises des messages de début et de fin d'une sauvegarde. */
public final class EnBackup2180Kt {

    /**
     * The finished-copy row and the start and end labels each keep one %1$s string argument, so
     * the same value fills the French or the English text.
     */
    private static final Map<String, String> EN_BACKUP_2180 = Ranges.mapOf(
            new Pair(
                    "Je m’occupe de votre sauvegarde. Je vous avertis dès qu’elle est faite. Vous pouvez retourner regarder la TV, un film ou une série.",
                    "I am taking care of your backup. I will tell you as soon as it is done. You can go back to watching TV, a movie or a series."
            ),
            new Pair(
                    "Je m’occupe de votre copie sur la clé USB. Je vous avertis dès qu’elle est faite. Vous pouvez retourner regarder la TV, un film ou une série.",
                    "I am taking care of your copy to the USB drive. I will tell you as soon as it is done. You can go back to watching TV, a movie or a series."
            ),
            new Pair("J’ai fini votre sauvegarde.", "I have finished your backup."),
            new Pair("J’ai fini votre copie sur la clé USB « %1$s ».", "I have finished your copy to the USB drive “%1$s”."),
            new Pair("début %1$s", "start %1$s"),
            new Pair("fin %1$s", "end %1$s")
    );

    /**
     * Returns the single map built when the class loads.
     */
    public static Map<String, String> getEN_BACKUP_2180() {
        return EN_BACKUP_2180;
    }
}
