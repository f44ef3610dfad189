/*
 * Writes direct-stream events to the controls journal, each followed by the channel label, and
 * caps one instance at 60 writes. The journal is looked up once, in the constructor. If that
 * lookup fails, the error is recorded and later writes are dropped. Errors from opening or writing
 * are sent to Erreurs and never thrown to the caller.
 */
package com.quavolix.app.moteur.fluxdirect;

import android.content.Context;

import androidx.annotation.NonNull;

import com.quavolix.app.lecturecommune.controles.JournalControles;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.moteur.ControlesLofa;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;

/**
 * Note dans le journal des contrôles les faits marquants du flux direct, chaque ligne suivie
 * du libellé de la chaîne, dans la limite de 60 messages.
 */
public final class JournalFluxDirect {

    @Deprecated
    public static final int MAX_MESSAGES = 60;
    private static final Companion COMPANION = new Companion(null);
    private final JournalControles journal;
    @NonNull private final String libelle;
    private int messages = 0;

    public JournalFluxDirect(@NonNull Context context, @NonNull String libelle) {
        this.libelle = libelle;
        Object resultat;
        try {
            Context applicationContext = context.getApplicationContext();
            resultat = ControlesLofa.INSTANCE.journal(applicationContext);
        } catch (Throwable th) {
            resultat = new Failure(th);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("fluxdirect", "ouvrir le journal du flux direct", erreur);
        }
        // A failed lookup leaves the journal null; the constructor itself never throws for it.
        this.journal = (JournalControles) (resultat instanceof Failure ? null : resultat);
    }

    /**
     * Synchronized, so the count check and the write stay paired across threads. The count also
     * rises when the journal is null, so dropped attempts still use up the limit.
     */
    private final synchronized void ecrire(String texte) {
        if (this.messages >= MAX_MESSAGES) {
            return;
        }
        this.messages = this.messages + 1;
        JournalControles journal = this.journal;
        if (journal == null) {
            return;
        }
        Object resultat;
        try {
            // The channel label is appended after a middle-dot separator.
            journal.alerte("L3", (texte + " · " + this.libelle));
            resultat = Unit.INSTANCE;
        } catch (Throwable th) {
            resultat = new Failure(th);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("fluxdirect", "écrire un message du flux direct", erreur);
        }
    }

    public final void connexion(@NonNull FluxPistes.BilanConnexion bilan) {
        ecrire(MessagesFluxDirect.INSTANCE.connexion(bilan));
    }

    public static final class Companion {

        private Companion() {}
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
