/*
 * Lists what the sync logic needs from a player host: clock, position and state reads, format and
 * frame-rate facts, speed control, main-thread scheduling, restart, the stored setting and journal
 * output. Boolean, Double, List and array returns can be null.
 */
package com.quavolix.app.synchroimageson;

import java.util.List;

import kotlin.jvm.functions.Function2;

public interface LecteurHote {
    void annuler(Runnable runnable);

    void bilan(String str);

    void brancherImages(Function2 functionAction);

    Double cadenceAnnoncee();

    CadenceMoteur cadenceDuMoteur();

    Boolean contenuExigeTunnel();

    boolean enLecture();

    boolean enTunnel();

    boolean filmFerme();

    long[] horloge();

    void incident(String str);

    List<Long> instantsEntreeDecodeur();

    long maintenantMs();

    void noterErreur(String str, Throwable th);

    void planifier(long delaiMs, Runnable action);

    long positionMs();

    String raisonSansTunnel();

    ReglageSynchroImageSon reglage();

    void relancer(long positionMs, String ligne);

    Boolean sonEnvoyeTelQuel();

    void vitesse(double v);
}
