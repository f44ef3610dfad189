/*
 * Debounces reading of the key under the cursor in "auto" mode. Each stop cancels the scheduled
 * read and the current speech, then, if ModeVoix.lireAuCurseur allows it, posts a read after
 * ARRET_CURSEUR_MS. The voice is fetched through voixProvider on every call and may be null.
 * Example: moving from A to B within 600 ms removes A's task, so only B is read.
 */
package com.quavolix.app.confort;

import android.os.Handler;

import kotlin.jvm.functions.Function0;
import unnamed.EqualsUtil;

/**
 * En mode « auto », lit à voix haute la touche où le curseur s'arrête,
 * après un temps de repos.
 */
public final class VoixCurseur {

    private final Handler handler;
    private final Function0 voixProvider;
    /**
     * The single pending read, removed from the handler before a new one is posted.
     */
    private Runnable tache;
    /**
     * Last key actually read; it is only set when the read runs, so a key skipped because of an
     * overlay can be read later.
     */
    private String derniereCle;

    public VoixCurseur(final Handler handler,
                       final Function0 voixProvider) {
        this.handler = handler;
        this.voixProvider = voixProvider;
    }

    private void annulerTache() {
        final Runnable c = tache;
        if (c != null) handler.removeCallbacks(c);
        tache = null;
    }

    /** Annule la lecture programmée et arrête la voix. */
    public void annuler() {
        annulerTache();
        LectureVoix v = (LectureVoix) voixProvider.invoke();
        if (v != null) v.arreter();
    }

    /** Le curseur vient de se poser sur la touche {@code cle}.
     * {@code overlayOuvert} dit si un overlay est ouvert ;
     * {@code beautifulMsg} donne le texte à lire, évalué au moment de
     * la lecture, pas au moment où on la programme. */
    public void surCurseur(final String cle, final Function0 overlayOuvert,
                final Function0 beautifulMsg) {
        final LectureVoix v = (LectureVoix) voixProvider.invoke();
        if (v == null) return;
        final String mode = v.mode();
        // In other modes a cursor move neither cancels a pending read nor stops the voice.
        if (!EqualsUtil.areEqual(mode, ModeVoix.AUTO)) return;
        annulerTache();
        // Speech stops on every move, even when the new key will not be read.
        v.arreter();
        if (ModeVoix.INSTANCE.lireAuCurseur(mode, (Boolean) overlayOuvert.invoke(), cle, derniereCle)) {
            Runnable lecture = () -> {
                // The overlay is checked again when the read runs, since one may have opened
                // during the delay.
                if (!(Boolean) overlayOuvert.invoke()) {
                    derniereCle = cle;
                    v.lire((String) beautifulMsg.invoke());
                }
            };
            tache = lecture;
            handler.postDelayed(lecture, ModeVoix.ARRET_CURSEUR_MS);
        }
    }
}
