/*
 * Runs one step per channel name through essayer, counting the names whose step threw a
 * RuntimeException and keeping a readable sample of the first EXEMPLES_MAX of them. nombre and
 * exemples accumulate across calls, so one instance summarises one batch. Other throwables are not
 * caught.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Le bilan des noms de chaîne qu'on n'a pu traiter : leur nombre et les
 * premiers exemples.
 */
public final class NomsIgnores {

    public static final Companion Companion = new Companion(null);

    /** Nombre d'exemples gardés. */
    public static final int EXEMPLES_MAX = 2;

    /** Longueur à laquelle un nom est tronqué dans un exemple. */
    private static final int LONGUEUR_MAX = 60;

    private int nombre = 0;

    /**
     * Sized to EXEMPLES_MAX, and essayer never adds beyond that.
     */
    private final ArrayList<String> exemples = new ArrayList<>(EXEMPLES_MAX);

    /** Le nom tronqué, caractères non imprimables en U+XXXX, suivi du type de l'exception. */
    private final String exemple(String nom, RuntimeException e) {
        String court = StringUtils.take(LONGUEUR_MAX, nom);
        ArrayList<String> caracteres = new ArrayList<>(court.length());
        for (int i = 0; i < court.length(); i++) {
            char c = court.charAt(i);
            // Only printable ASCII from space to '~' is kept as is. A tab shows as "U+0009" and
            // "é" as "U+00E9", so invisible characters in a failing name stay visible in the
            // sample.
            caracteres.add(((c >= ' ') && (c < 0x7f))
                    ? String.valueOf(c)
                    : String.format("U+%04X", (int) c));
        }
        String visible = CollectionUtils.joinToString(caracteres, "", null, null, null, 62);
        return ThemeColors.concat(visible, " (", e.getClass().getSimpleName(), ")");
    }

    /** Exécute l'étape ; en cas d'échec, compte le nom et garde les premiers exemples. */
    public final void essayer(String nom, Function0 etape) {
        nom.getClass();
        etape.getClass();
        try {
            etape.invoke();
        } catch (RuntimeException e) {
            // Every failure is counted, even after the sample is full, so nombre can exceed the
            // size of getExemples.
            nombre++;
            if (exemples.size() < EXEMPLES_MAX) exemples.add(exemple(nom, e));
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public final ArrayList<String> getExemples() {
        return exemples;
    }

    public final int getNombre() {
        return nombre;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
