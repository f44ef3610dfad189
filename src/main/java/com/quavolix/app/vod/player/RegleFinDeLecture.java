/*
 * Decides closing at end of playback: true only when a next item is known and mensuel is false.
 */
package com.quavolix.app.vod.player;

/** Règle de fermeture en fin de lecture, sans dépendance à Android. */
public final class RegleFinDeLecture {
    public static final RegleFinDeLecture INSTANCE = new RegleFinDeLecture();

    private RegleFinDeLecture() { }

    public boolean fermer(boolean suivantConnu, boolean mensuel) {
        return suivantConnu && !mensuel;
    }
}
