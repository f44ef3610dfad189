/*
 * Builds the French log lines written when playback freezes, where every millisecond value is
 * shown in whole seconds and any unknown value as "?". reserves turns the player's buffer and a
 * signed image/sound gap into one image reserve and one sound reserve. ligne combines those two
 * with load, unread-disk and received-bitrate figures, while sansTampon and suite give shorter
 * lines for other cases. The singleton keeps no state between calls.
 */
package com.quavolix.app.lofareplay;

import java.util.Locale;

import kotlin.Pair;
import unnamed.ThemeColors;

public final class JournalGel {

    public static final JournalGel INSTANCE = new JournalGel();

    private JournalGel() {
    }

    /**
     * Integer division truncates toward zero, so 1999 ms prints as 1 s and -1500 ms as -1 s.
     */
    private String secondes(Long ms) {
        if (ms == null) return "?";
        return ThemeColors.concat(ms / 1000, " s");
    }

    // Réserves (image, son) tirées de la réserve du lecteur et d'un écart signé
    public final Pair reserves(long lecteurMs, Long finSonMs) {
        // A negative player reserve counts as zero, so a position ahead of the buffer never shows
        // a negative reserve.
        long lecteur = lecteurMs < 0L ? 0L : lecteurMs;
        // With no known gap both reserves are null, and secondes later prints each as "?".
        if (finSonMs == null) return new Pair((Long) null, (Long) null);
        long finSon = finSonMs;
        // The gap is added only to the side that is ahead. With a player reserve of 4000 and a gap
        // of 1500 the pair is (5500, 4000). With a gap of -1500 it is (4000, 5500).
        if (finSon >= 0L) return new Pair(finSon + lecteur, lecteur);
        return new Pair(lecteur, lecteur - finSon);
    }

    public final String sansTampon(long lecteurMs) {
        String r = secondes(lecteurMs);
        return ThemeColors.concat("GEL : réserve du lecteur ", r, " · sans tampon sur disque");
    }

    public final String ligne(long lecteurMs, Long finSonMs, long chargeMo, Double disqueBrutes, long disqueMo, Long recuKbit) {
        Pair rz = reserves(lecteurMs, finSonMs);
        Long imageMs = (Long) rz.getFirst();
        Long sonMs = (Long) rz.getSecond();
        String image = secondes(imageMs);
        String son = secondes(sonMs);
        String lecteur = secondes(lecteurMs);
        // The disk figure is rounded to whole seconds using the French locale, so no fractional
        // part is ever shown.
        String disque = disqueBrutes != null ? String.format(Locale.FRANCE, "%.0f", disqueBrutes.doubleValue()).concat(" s") : "?";
        String recu = recuKbit != null ? ThemeColors.concat(recuKbit, " kbit/s") : "?";
        return ThemeColors.append(new StringBuilder(), "GEL : réserve image ", image, ", son ", son, " (lecteur ").append(lecteur).append(") · chargé ").append(chargeMo).append(" Mo · disque non lu ").append(disque).append(" (").append(disqueMo).append(" Mo) · reçu sur 60 s ").append(recu).toString();
    }

    public final String suite(boolean chargement, long brutMsParam, long fuiteImages, Long saut) {
        String etat = chargement ? "en chargement" : "prêt";
        String brut = secondes(brutMsParam);
        String sautStr = secondes(saut);
        return ThemeColors.append(new StringBuilder(), "GEL : lecteur ", etat, " · réserve brute ", brut, " · images perdues ").append(fuiteImages).append(" · sauts d'horloge ").append(sautStr).toString();
    }
}
