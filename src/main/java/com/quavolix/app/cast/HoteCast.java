/*
 * Services the cast code needs from its host screen: the activity, a large-screen flag, opening
 * and closing the remote, messages, and resume storage.
 */
package com.quavolix.app.cast;

import android.app.Activity;

import com.quavolix.app.playback.ResumeStore;

public interface HoteCast {
    Activity getActivite();

    boolean getGrandEcran();

    void fermerTelecommande(EcranTelecommande ecranTelecommande);

    void message(String str);

    void ouvrirTelecommande(EcranTelecommande ecranTelecommande);

    ResumeStore reprises();

    void reprendreParDefaut(Envoi envoi, long j);
}
