/*
 * Stores per-profile screen-time settings in one private SharedPreferences file. The daily cap is
 * kept under "duree|<profile>" and the end time under "fin|<profile>". For each day, seconds used
 * go under "conso|<profile>|<day>" and extension minutes under "prol|<profile>|<day>". Arithmetic
 * on these counters is left to TempsEcran, while this class only reads and writes keys. Every
 * consumption write also drops that profile's counters for other days, so only the last day
 * written survives.
 */
package com.quavolix.app.famille;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.Ranges;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/** Persistance du temps d'écran par profil : limites, consommation et prolongations du jour. */
public final class TempsEcranStore {

    private final SharedPreferences prefs;

    public TempsEcranStore(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("quavolix_temps_ecran", Context.MODE_PRIVATE);
    }

    public TempsEcran.Limites limites(int profilId) {
        return new TempsEcran.Limites(dureeMin(profilId), heureFinMin(profilId));
    }

    /** Plafond journalier en minutes, ou null s'il n'y en a pas. */
    public Integer dureeMin(int profilId) {
        int v = prefs.getInt("duree|" + profilId, -1);
        // The default -1 means unset, and a stored 0 or negative value is also reported as no cap.
        return v > 0 ? v : null;
    }

    public void setDuree(int profilId, Integer minutes) {
        SharedPreferences.Editor e = prefs.edit();
        if (minutes == null) e.remove("duree|" + profilId);
        else e.putInt(ThemeColors.concat("duree|", profilId), minutes);
        e.apply();
    }

    /** Heure de fin autorisée, ou null s'il n'y en a pas. */
    public Integer heureFinMin(int profilId) {
        int v = prefs.getInt("fin|" + profilId, -1);
        // Unlike the cap, 0 is accepted here, so only the -1 default yields null.
        return v >= 0 ? v : null;
    }

    public void setHeureFin(int profilId, Integer minute) {
        SharedPreferences.Editor e = prefs.edit();
        if (minute == null) e.remove("fin|" + profilId);
        else e.putInt(ThemeColors.concat("fin|", profilId), minute);
        e.apply();
    }

    public TempsEcran.Jour jour(int profilId, String aammjj) {
        // A day with no stored counter reads as 0 seconds and 0 extension minutes.
        int secondes = prefs.getInt("conso|" + profilId + "|" + aammjj, 0);
        int prolonge = prefs.getInt("prol|" + profilId + "|" + aammjj, 0);
        return new TempsEcran.Jour(TempsEcran.INSTANCE.minutes(secondes), prolonge);
    }

    /** Ajoute des secondes consommées pour ce jour et oublie les compteurs des autres jours. */
    public void ajouterSecondes(int profilId, String aammjj, int secondes) {
        String cle = "conso|" + profilId + "|" + aammjj;
        // The current total is wrapped in a one-entry map keyed "<profile>:<day>" because
        // TempsEcran.ajouter works on such maps. The updated total is read back under that same
        // key.
        Map<String, Integer> avant = Collections.singletonMap(profilId + ":" + aammjj, prefs.getInt(cle, 0));
        Map<String, Integer> apres = TempsEcran.INSTANCE.ajouter(avant, profilId, aammjj, secondes);
        SharedPreferences.Editor e = prefs.edit()
                .putInt(cle, ((Number) Ranges.getValue(profilId + ":" + aammjj, apres)).intValue());
        // The removals share the editor that holds the new total, so both are applied together.
        // The filter keeps the current day's key.
        oublierLesAutresJours(e, profilId, aammjj);
        e.apply();
    }

    public void prolonger(int profilId, String aammjj) {
        TempsEcran.Jour base = jour(profilId, aammjj);
        TempsEcran.Jour nouveau = TempsEcran.INSTANCE.prolonger(base);
        prefs.edit().putInt("prol|" + profilId + "|" + aammjj, nouveau.getProlongeMin()).apply();
    }

    /** Retire les compteurs de consommation et de prolongation des autres jours de ce profil. */
    private void oublierLesAutresJours(SharedPreferences.Editor e, int profilId, String aammjj) {
        // Only keys that split into exactly three parts can match, so two-part keys such as
        // "duree|3" and "fin|3" are never removed. For profile 3 and day D, "conso|3|E" and
        // "prol|3|E" go, while "conso|4|E" and "conso|3|D" stay.
        for (String cle : prefs.getAll().keySet()) {
            List<String> morceaux = StringUtils.split(cle, new char[]{'|'}, 0, 6);
            if (morceaux.size() == 3
                    && (morceaux.get(0).equals("conso") || morceaux.get(0).equals("prol"))
                    && morceaux.get(1).equals(String.valueOf(profilId))
                    && !morceaux.get(2).equals(aammjj)) {
                e.remove(cle);
            }
        }
    }
}
