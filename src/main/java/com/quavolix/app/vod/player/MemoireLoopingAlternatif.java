/*
 * Stores the titles retained for the alternate Looping as one newline-separated string under the
 * key FILMS in a private SharedPreferences file. films parses that string back into non-blank
 * lines. retenir reads the current list, lets RegleLoopingAlternatif compute the new one and
 * writes it back joined with "\n". Neither method throws: an error is logged through Erreurs, a
 * failed read yields an empty list, and a failed write is only logged.
 */
package com.quavolix.app.vod.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;
import java.util.List;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;
import unnamed.Failure;
import unnamed.Result;
import unnamed.StringUtils;
import kotlin.Unit;

/**
 * Les titres des films retenus pour le Looping alternatif, gardés dans les préférences, un par
 * ligne.
 */
public final class MemoireLoopingAlternatif {
    public static final String PREFS = "quavolix_looping_alternatif";
    public static final String FILMS = "films";
    private static final Companion Companion = new Companion(null);

    private final SharedPreferences prefs;

    public MemoireLoopingAlternatif(Context appContext) {
        appContext.getClass();
        // Mode 0 is MODE_PRIVATE; the preferences are opened on the application context rather
        // than on the context passed in.
        this.prefs = appContext.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /**
     * Les films retenus, sans lignes vides. Une erreur de lecture est notée et donne une liste
     * vide.
     */
    public final List<String> films() {
        Object resultat;
        try {
            String contenu = this.prefs.getString(FILMS, null);
            if (contenu == null) {
                // A missing key reads as the empty string, which has no non-blank lines and so
                // gives an empty list.
                contenu = "";
            }
            final Iterable iterable = StringUtils.lines(contenu);
            final ArrayList destination = new ArrayList();
            for (Object element : iterable) {
                String it = (String) element;
                // Blank lines, such as a trailing empty line, are dropped.
                if (!StringUtils.isBlank(it)) {
                    destination.add(element);
                }
            }
            resultat = destination;
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        final Throwable th = Result.exceptionOrNull(resultat);
        if (th != null) {
            Erreurs.INSTANCE.noter("vod", "lire les films" +
                    " en Looping alternatif", th);
        }
        // On failure the caller gets EmptyList.INSTANCE, which looks the same as nothing stored.
        return (List<String>) (resultat instanceof Failure ? EmptyList.INSTANCE : resultat);
    }

    /**
     * Retient un film selon {@link RegleLoopingAlternatif}. Une erreur est notée, sans plus.
     */
    public final void retenir(String vod) {
        vod.getClass();
        Object resultat;
        try {
            // films() catches its own errors, so a read failure is logged there and the rule is
            // applied to an empty list. apply() updates the in-memory value at once and writes to
            // disk asynchronously.
            this.prefs.edit()
                    .putString(FILMS,
                            CollectionUtils.joinToString(
                                    RegleLoopingAlternatif.INSTANCE.retenir(films(),
                                            vod), "\n", null, null, null, 62)).apply();
            resultat = Unit.INSTANCE;
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        final Throwable th = Result.exceptionOrNull(resultat);
        if (th != null) {
            Erreurs.INSTANCE.noter("vod", "retenir un film en" +
                    " Looping alternatif", th);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
