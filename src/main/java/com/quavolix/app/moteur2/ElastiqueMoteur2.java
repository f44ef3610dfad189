/*
 * Adapts playback to a reserve kept per channel. It owns the ChargementElastique handed to the
 * player and feeds it chargementMs and budgetOctets through two ValeurElastique suppliers. It
 * reads octetsPris back from that control to estimate the load rate. nouvelleChaine must run when
 * a channel starts: it resets the ReserveElastique rule, derives the channel key and, outside
 * live, restores the stored reserve. controler is then called repeatedly to pass closed
 * measurements to the rule, update the load target, adjust the speed and persist the objective.
 */
package com.quavolix.app.moteur2;

import androidx.media3.exoplayer.ExoPlayerImpl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.decodeur.GardienDecodeur;
import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;
import unnamed.ValeurElastique;
import androidx.media3.common.PlaybackParameters;

/**
 * Réserve élastique du moteur 2 : règle la durée de chargement et la vitesse
 * de lecture selon [ReserveElastique], et retient la réserve par chaîne.
 */
public final class ElastiqueMoteur2 {
    @Deprecated public static final long MESURE_MINI_MS = 5_000L;
    @Deprecated public static final long PAS_MS = 1_000L;
    @Deprecated public static final String PREFS = "moteur2_reserve_elastique";
    private static final Companion Companion = new Companion(null);

    private String cle;
    private boolean possibleSurLaChaine;
    private final SharedPreferences prefs;
    private ReserveElastique regle;

    /** Lus par le contrôle de chargement sans verrou. */
    private volatile long chargementMs;
    private volatile long budgetOctets;
    private final ChargementElastique chargement;

    public ElastiqueMoteur2(Context context) {
        super();
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(
                "moteur2_reserve_elastique",
                Context.MODE_PRIVATE
        );
        this.prefs = p;
        this.regle = new ReserveElastique();
        this.chargementMs = 30_000L;
        // A quarter of the heap limit: with a 512 MiB maximum heap, the budget starts at 128 MiB.
        this.budgetOctets = Runtime.getRuntime().maxMemory() / 4L;
        // The two suppliers sit in the load-duration and byte-budget positions of
        // ChargementElastique's constructor.
        ChargementElastique fille = new ChargementElastique(
                new ValeurElastique(this, (byte) 0), new ValeurElastique(this, (byte) 1));
        this.chargement = fille;
    }

    public static long budgetOctetsDe(ElastiqueMoteur2 moteur) {
        return lireBudgetOctets(moteur);
    }

    public static long chargementMsDe(ElastiqueMoteur2 moteur) {
        return lireChargementMs(moteur);
    }

    private static final long lireChargementMs(ElastiqueMoteur2 moteur) {
        return moteur.chargementMs;
    }

    private static final long lireBudgetOctets(ElastiqueMoteur2 moteur) {
        return moteur.budgetOctets;
    }

    private final void appliquerVitesse(ExoPlayer lecteur, float vitesse) {
        ExoPlayerImpl interne = (ExoPlayerImpl) lecteur;
        // Skips the call when the speed already matches, so repeated control passes do not reset
        // the playback parameters needlessly.
        if (interne.getPlaybackParameters().speed == vitesse) {
            return;
        }
        interne.setPlaybackParameters(new PlaybackParameters(vitesse));
    }

    public final ChargementElastique getChargement() {
        return this.chargement;
    }

    /** Débit de chargement en octets par seconde, nul sous cinq secondes de mesure. */
    private final long octetsParSeconde(long dureeMs) {
        if (dureeMs < 5_000L) {
            return 0L;
        } else {
            ChargementElastique fille = this.chargement;
            // Example: 6 000 000 bytes held after 6 000 ms gives 1 000 000 bytes per second, while
            // 4 999 ms gives 0.
            return fille.getOctetsPris() * 1_000L / dureeMs;
        }
    }

    private final void retenir() {
        String cle = this.cle;
        // Nothing is stored without a key, which is the case before any channel or when empreinte
        // gave null.
        if (cle == null) return;
        Object resultat;
        try {
            prefs.edit()
                    .putString(cle,
                    ReserveElastique.Companion.texteMemoire(regle.getObjectifMs(), System.currentTimeMillis()))
                    .apply();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "retenir la r\u00e9serve de la cha\u00eene", erreur);
        }
    }

    public final String bilan() {
        return this.regle.bilan();
    }

    public final void controler(ExoPlayer lecteur, CompteursSource source, long dureeMs, boolean regler,
                                boolean suspendu) {
        // Drains every closed measurement queued by the source, then hands them to the rule in one
        // batch.
        ArrayList<MesureReprise.Fin> fins = new ArrayList<>();
        while (true) {
            MesureReprise.Fin fin = source.getReprises().poll();
            if (fin == null) {
                // suivre runs on every pass, live channels included; only the write to preferences
                // depends on suivre returning true and on possibleSurLaChaine.
                if (regle.suivre(source.getRepriseDepuisMs(), fins, dureeMs) && possibleSurLaChaine) {
                    retenir();
                }
                long budgetMs = ReserveElastique.Companion.budgetMs(Runtime.getRuntime().maxMemory(),
                        octetsParSeconde(dureeMs));
                chargementMs = regle.chargementMs(budgetMs);
                // When regler is false, the load target is still updated, but the playback speed
                // is left alone.
                if (!regler) {
                    return;
                }
                // The rule is told that a change is possible only on a non-live channel that is
                // not suspended.
                appliquerVitesse(lecteur, regle.vitesse(dureeMs, possibleSurLaChaine && !suspendu, budgetMs, 1_000L));
                return;
            }
            fins.add(fin);
        }
    }

    public final void nouvelleChaine(String adresse, boolean enDirect, ExoPlayer lecteur) {
        regle = new ReserveElastique();
        String empreinte = GardienDecodeur.Companion.empreinte(adresse);
        cle = empreinte;
        possibleSurLaChaine = !enDirect;
        if (!enDirect) {
            // Reads the stored text under the channel key; with no key or nothing stored,
            // lireMemoire receives null.
            regle.reprendre(ReserveElastique.Companion.lireMemoire(
                    empreinte != null ? prefs.getString(empreinte, null) : null,
                    System.currentTimeMillis()));
        }
        // The load target is set from a fixed 75 000 ms budget until controler has measured a
        // rate, and the speed is reset to normal.
        chargementMs = regle.chargementMs(75_000L);
        appliquerVitesse(lecteur, 1.0f);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
