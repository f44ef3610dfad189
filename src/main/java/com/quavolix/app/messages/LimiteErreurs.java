/*
 * Throttles repeated log entries. decider keys each (category, message) pair in a map guarded by
 * the instance lock. The first occurrence passes with a count of 0. Repeats within delaiMs are
 * silenced and counted, and that count is returned on the next allowed note. The map is wiped once
 * it holds COUPLES_MAX pairs, which loses every pending silenced count. Callers supply the clock
 * value, so any time source can drive it.
 */
package com.quavolix.app.messages;

import java.util.HashMap;

/**
 * Limite la répétition d'une même erreur dans le journal : un couple (catégorie, message)
 * n'est noté qu'une fois par délai, et l'on compte combien de fois il a été tu entre-temps.
 */
public final class LimiteErreurs {

    /** Nombre maximal tenu en mémoire de messages uniques suivis. */
    public static final int COUPLES_MAX = 200;

    /** Délai par défaut entre deux notes d'un même message. */
    public static final long DELAI_MS = 60_000L;

    public static final Companion Companion = new Companion();

    /**
     * Minimum gap, in the same unit as the maintenant values that decider compares.
     */
    private final long delaiMs;

    public LimiteErreurs() {
        this(DELAI_MS);
    }

    /**
     * @param delaiMs écart minimal entre deux notes portant le même message.
     */
    public LimiteErreurs(long delaiMs) {
        this.delaiMs = delaiMs;
    }

    /**
     * Dit si ce message peut être noté maintenant.
     *
     * @return le nombre de messages identiques tus depuis la dernière note,
     *         ou null s'il faut encore se taire.
     */
    public final Integer decider(String categorie, String message, long maintenant) {
        synchronized (this) {
            // The key joins both strings with a slash, so ("a/b", "c") and ("a", "b/c") share one
            // entry.
            String cle = categorie + "/" + message;
            Etat etat = etats.get(cle);
            if (etat != null) {
                // With the default delay, a note at 0 followed by a call at 59 999 is silenced,
                // and a call at 60 000 passes.
                if (maintenant - etat.getDerniereNote() < delaiMs) {
                    etat.setSilencieuses(etat.getSilencieuses() + 1);
                    return null;
                }
                // The count is read before the reset so the caller learns how many repeats were
                // hidden. For example, four silenced calls then one at the deadline returns 4.
                int tus = etat.getSilencieuses();
                etat.setDerniereNote(maintenant);
                etat.setSilencieuses(0);
                return tus;
            }
            // Trop de couples suivis : on repart de zéro.
            if (etats.size() >= COUPLES_MAX) {
                etats.clear();
            }
            // A new pair starts with its last note set to now and nothing silenced; returning 0
            // tells the caller to log it.
            etats.put(cle, new Etat(maintenant, 0));
            return 0;
        }
    }

    /** Une entrée par couple (catégorie, message) suivi. */
    private final HashMap<String, Etat> etats = new HashMap<>();

    /**
     * Time of the last allowed note and the number of repeats silenced since then, updated by
     * decider while it holds the lock.
     */
    public static final class Etat {
        private long derniereNote;
        private int silencieuses;

        public Etat(long derniereNote, int silencieuses) {
            this.derniereNote = derniereNote;
            this.silencieuses = silencieuses;
        }

        public final long getDerniereNote() {
            return derniereNote;
        }

        public final int getSilencieuses() {
            return silencieuses;
        }

        public final void setDerniereNote(long derniereNote) {
            this.derniereNote = derniereNote;
        }

        public final void setSilencieuses(int silencieuses) {
            this.silencieuses = silencieuses;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
