/*
 * Keeps, for each active subscription, the last refusal-memory state as a small JSON object in the
 * private "cast_refus" preferences, and leaves every decision to RegleMemoireRefus. Each public
 * call first resolves the active profile through actif(), which yields an Abonnement carrying the
 * id, a signature hash and the display name. lire loads and parses the stored entry, then hands it
 * to RegleMemoireRefus.pour with the current signature. refus and reussite then write the updated
 * state back through ecrire. With no active profile, permis answers true, and refus and reussite
 * change nothing.
 */
package com.quavolix.app.cast;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.messages.Erreurs;

import java.security.MessageDigest;

import org.json.JSONObject;

import kotlin.text.Charsets;
import unnamed.Failure;
import unnamed.Result;
import unnamed.ThemeColors;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.StringUtils;

/**
 * Raccorde {@link RegleMemoireRefus} : mémorise le dernier état par abonnement
 * (SharedPreferences) et désigne l'abonnement actif.
 */
public final class MemoireRefusStore {

    /** Abonnement actif (profil actif) vu par cette mémoire. */
    public static final class Abonnement {
        /**
         * Profile id, used as the suffix of the preferences key.
         */
        private final long id;
        /**
         * 32-hex-character hash of the profile fields and update time, passed to
         * RegleMemoireRefus.pour together with the stored state.
         */
        private final String signature;
        private final String nom;

        public Abonnement(long id, String signature, String nom) {
            this.id = id;
            this.signature = signature;
            this.nom = nom;
        }

        public long getId() {
            return id;
        }

        public String getNom() {
            return nom;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * Application context, so the store does not keep an Activity alive.
     */
    private final Context appContext;
    private final SharedPreferences prefs;

    public MemoireRefusStore(Context context) {
        this.appContext = context.getApplicationContext();
        // A single private preferences file shared by all subscriptions, with one entry per
        // profile id.
        this.prefs = this.appContext.getSharedPreferences("cast_refus", Context.MODE_PRIVATE);
    }

    /**
     * L'abonnement actif ; {@code null} s'il n'y en a pas. Une lecture des profils qui plante
     * est notée et traitée comme absente.
     */
    private Abonnement actif() {
        Object resultat;
        try
        {
            // Takes the first entry flagged active; if none is flagged, the result is null rather
            // than a Failure.
            ProfileStore.ProviderEntry active = null;
            for (ProfileStore.ProviderEntry entree : new ProfileStore(appContext).list()){
                if (entree.getActive()) {
                    active = entree;
                    break;
                }
            }
            resultat = active;
        }
        catch (Throwable throwable)
        {
            // Any Throwable from listing profiles becomes a Failure, so a broken profile store
            // behaves like "no active subscription" after being logged.
            resultat = new Failure(throwable);
        }
        // Non-null only for a Failure; a plain null result means no profile is active.
        Throwable throwable = Result.exceptionOrNull(resultat);
        {
            if (throwable != null)
            {
                Erreurs.INSTANCE.noter("cast", "lire l'abonnement actif", throwable);
            }
        }
        Object actif = resultat instanceof Failure ? null : resultat;
        if (actif == null) {
            return null;
        }
        ProfileStore.ProviderEntry entree = (ProfileStore.ProviderEntry) actif;
        ConnectionProfile profil = entree.getProfile();
        // The signature uses the entry's update time, so editing the profile yields a new
        // signature.
        return new Abonnement(
                entree.getId(),
                signature(profil, entree.getUpdatedAtMillis()),
                profil.getName());
    }

    /** Sans abonnement actif : permis. */
    public boolean permis(boolean cibleHd) {
        Abonnement abonnement = actif();
        if (abonnement == null) {
            return true;
        }
        return RegleMemoireRefus.INSTANCE
                .permis(lire(abonnement), cibleHd);
    }

    /**
     * Met à jour la mémoire de l'abonnement actif après un refus et rend son nom si le refus
     * doit être signalé, sinon {@code null}.
     */
    public String refus(boolean cibleHd) {
        String nomAAfficher = null;
        Abonnement abonnement = actif();
        boolean afficher;
        if (abonnement != null) {
            // The rule returns a pair of the new state and whether the refusal should be shown.
            Pair aide = RegleMemoireRefus.INSTANCE.refus(lire(abonnement), cibleHd);
            RegleMemoireRefus.Etat etat = (RegleMemoireRefus.Etat) aide.getFirst();
            afficher = (Boolean) aide.getSecond();
            // The state is saved even when nothing is shown, so the next call starts from the
            // updated memory.
            ecrire(abonnement, etat);
            if (afficher) {
                nomAAfficher = abonnement.getNom();
            }
        }
        // Null both when no profile is active and when the rule says not to show the refusal.
        return nomAAfficher;
    }

    /** Met à jour la mémoire de l'abonnement actif après une réussite. */
    public void reussite(boolean cibleHd) {
        Abonnement abonnement = actif();
        if (abonnement != null) {
            RegleMemoireRefus.Etat etat = lire(abonnement);
            ecrire(abonnement, RegleMemoireRefus.INSTANCE
                    .reussite(etat, cibleHd));
        }
    }

    private void ecrire(Abonnement abonnement, RegleMemoireRefus.Etat etat) {
        try {
            // The short keys s, rd, dr, rf and fr must match the ones lire reads back.
            JSONObject json = new JSONObject()
                    .put("s", etat.getSignature())
                    .put("rd", etat.getRefusDirect())
                    .put("dr", etat.getDirectRetire())
                    .put("rf", etat.getRefusFilms())
                    .put("fr", etat.getFilmsRetires());
            // lire reads this same entry under "a" followed by the id, so the two key forms must
            // stay in step; apply() updates memory at once and writes to disk asynchronously.
            prefs.edit().putString(ThemeColors.concat("a", abonnement.getId()), json.toString()).apply();
        } catch (Throwable throwable) {
            // Rethrows JSONException, a checked exception, without wrapping it.
            throw relancer(throwable);
        }
    }

    private RegleMemoireRefus.Etat lire(Abonnement abonnement) {
        // Null when this subscription has never been written.
        String brut = prefs.getString("a" + abonnement.getId(), null);
        Object lu = null;
        if (brut != null) {
            Object resultat;
            try
            {
                JSONObject flat = new JSONObject(brut);
                // "s" is mandatory: a missing signature throws and the entry is treated as absent,
                // while the other fields fall back to 0 or false.
                resultat = new RegleMemoireRefus.Etat(flat.getString("s"), flat.optInt("rd"), flat.optBoolean("dr"), flat.optInt("rf"), flat.optBoolean("fr"));
            }
            catch (Throwable throwable)
            {
                resultat = new Failure(throwable);
            }
            Object etat = resultat;
            // A corrupt entry is discarded quietly instead of failing the Cast action.
            if (etat instanceof Failure) {
                lu = null;
            } else {
                lu = etat;
            }
        }
        RegleMemoireRefus.Etat parseetat = (RegleMemoireRefus.Etat) lu;
        // pour gets either null or the parsed state, plus the current signature to compare it
        // with.
        return RegleMemoireRefus.INSTANCE.pour(parseetat, abonnement.getSignature());
    }

    /**
     * Empreinte de l'abonnement (32 premiers caractères hexadécimaux d'un SHA-256) : elle change
     * quand il est modifié.
     */
    private static String signature(ConnectionProfile profil, long misAJourMs) {
        try {
            // Type name, server URL, username, password, playlist URL and update time joined with
            // "|", each null becoming ""; for example a null username gives two adjacent
            // separators.
            String texte = CollectionUtils.joinToString(ArrayUtils.listOf(new String[]{profil.getType().name(), profil.getServerUrl() == null ? "" : profil.getServerUrl(), profil.getUsername() == null ? "" : profil.getUsername(), profil.getPassword() == null ? "" : profil.getPassword(), profil.getPlaylistUrl() == null ? "" : profil.getPlaylistUrl(), String.valueOf(misAJourMs)}), "|", null, null, null, 62);
            MessageDigest cassette = MessageDigest.getInstance("SHA-256");
            byte agreg[] = cassette.digest(texte.getBytes(Charsets.UTF_8));

            StringBuilder stringbuilder = new StringBuilder();
            for (byte octet : agreg) {
                // Masking with 0xFF avoids sign extension, so byte -1 prints as "ff" and every
                // byte gives exactly two lowercase digits.
                stringbuilder.append(String.format("%02x", octet & 0xFF));
            }
            String dernier = stringbuilder.toString();
            // SHA-256 gives 64 hex characters; only the first 32 are kept.
            return StringUtils.take(32, dernier);
        } catch (Throwable throwable) {
            throw relancer(throwable);
        }
    }

    /** Relance l'exception telle quelle, vérifiée ou non. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancer(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through unchanged; the
        // RuntimeException return type lets callers write "throw relancer(...)".
        throw (T) thrown;
    }
}
