/*
 * Voice search through the system speech-recognition intent, opened via DicteeActivity. demarrer
 * stores the caller's callback in a shared static field, then starts that activity. The field is
 * read and written through getRetour$app and setRetour$app. If the start fails, the field is
 * cleared and the callback gets null. phraseDeRecherche$app turns raw dictated text into a search
 * phrase, or null.
 */
package com.quavolix.app.voix;

import unnamed.ResultUtils;
import unnamed.Failure;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import java.util.regex.Pattern;

import kotlin.Unit;

/**
 * Recherche vocale par l’intent de reconnaissance du système, ouverte dans {@link DicteeActivity}.
 * Désactivée : voir {@link #ACTIVEE}.
 */
public final class Dictee {

    /**
     * Feature switch, fixed at false. disponible likewise always returns false, whatever the
     * context.
     */
    public static final boolean ACTIVEE = false;

    /**
     * Static and volatile, so a callback written by demarrer on one thread is visible to whoever
     * later reads it through getRetour$app, possibly on another thread.
     */
    private static volatile Function1 retour;

    public static final Dictee INSTANCE = new Dictee();

    private Dictee() {}

    /** Ouvre la dictée. Le résultat revient par le rappel {@code retour} ; en cas d’échec, il reçoit {@code null}. */
    public final void demarrer(final Activity activite, final Function1 retour) {
        // getClass() on a null reference throws NullPointerException, so a null activity or
        // callback fails here, before any state is touched.
        activite.getClass();
        retour.getClass();
        // Stored before startActivity, so the callback is already reachable through getRetour$app
        // by the time the started activity can ask for it.
        Dictee.retour = retour;
        Object resultat;
        try {
            activite.startActivity(new Intent(activite, DicteeActivity.class));
            // On success the outcome is a unit value; any throwable from startActivity is captured
            // as a Failure instead of escaping to the caller.
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable e = ResultUtils.exceptionOrNull(resultat);
        if (e != null) {
            Erreurs.INSTANCE.noter("voix", "lancer la dictée", e);
            // Cleared before invoking, so the failed callback cannot also be reached later through
            // the static field and called a second time.
            Dictee.retour = null;
            retour.invoke(null);
        }
    }

    /** Toujours faux : la dictée n’est proposée nulle part. */
    public final boolean disponible(final Context contexte) {
        contexte.getClass();
        return false;
    }

    public final Function1 getRetour$app() {
        return retour;
    }

    public final Intent intentReconnaissance$app() {
        // Free-form language model, with the language tag taken from the app locale. MAX_RESULTS 1
        // asks for a single best transcription, and the prompt is translated through Tr.
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form").putExtra("android.speech.extra.LANGUAGE",
                Tr.INSTANCE.locale().toLanguageTag()).putExtra("android.speech.extra.MAX_RESULTS", 1).putExtra("android.speech.extra.PROMPT", Tr.INSTANCE.t("Dites un titre, un acteur ou une chaîne"));
        intent.getClass();
        return intent;
    }

    /**
     * Nettoie le texte dicté : espaces aux bords, ponctuation finale et espaces multiples tombent ;
     * moins de deux caractères, rien.
     */
    public final String phraseDeRecherche$app(final String brut) {
        if (brut != null) {
            // Trims the edges first, so trailing spaces cannot hide the punctuation that trimEnd
            // removes next.
            String sansEspaces = StringsKt.trim(brut).toString();
            if (sansEspaces != null) {
                // trimEnd is given '.', '!', '?' and space, so a run such as " !?" at the end is
                // removed as a whole.
                String sansPonctuation = StringsKt.trimEnd(sansEspaces, '.', '!', '?', ' ');
                if (sansPonctuation != null) {
                    Pattern pattern = Pattern.compile("\\s+");
                    pattern.getClass();
                    // Any run of whitespace becomes one space, so "un\t\tacteur" becomes "un
                    // acteur".
                    String texte = pattern.matcher(sansPonctuation).replaceAll(" ");
                    texte.getClass();
                    // A result shorter than two characters counts as no phrase: "a." becomes "a",
                    // whose length 1 gives null, while "ok" is kept.
                    if (texte.length() >= 2) {
                        return texte;
                    }
                }
            }
        }
        return null;
    }

    public final void setRetour$app(Function1 retour) {
        Dictee.retour = retour;
    }
}
