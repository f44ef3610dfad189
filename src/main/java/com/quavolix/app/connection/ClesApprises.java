/*
 * Builds a connection's identity string and copies learned preference values from one identity's
 * keys to another's. aRecopier turns each prefix in precedentes into an (origin, target) key pair
 * by joining prefix and identity. It keeps the pairs whose origin exists and whose target does not.
 * recopier then writes those values in one editor batch.
 */
package com.quavolix.app.connection;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import unnamed.EmptyList;
import unnamed.ErreurImpossible;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Identité d'une connexion et recopie des préférences apprises d'une
 * identité vers une autre.
 */
public final class ClesApprises {

    public static final ClesApprises INSTANCE = new ClesApprises();

    private ClesApprises() { }

    /**
     * Identité brute d'une connexion : pour un Xtream, l'adresse du
     * serveur + l'identifiant (jamais le mot de passe) ; pour une M3U,
     * l'URL de la playlist. Le type préfixe les deux.
     */
    public static String identiteBrute(final ConnectionProfile connection) {
        // Null server URL or username become empty strings, so an Xtream identity is always built
        // and never contains the password.
        if (connection.getType() == ConnectionType.XTREAM) {
            String serverUrl = connection.getServerUrl();
            if (serverUrl == null) serverUrl = "";
            String serveur = serverUrl.endsWith("/")
                    ? StringUtils.substringBeforeLast(serverUrl, '/') : serverUrl;
            String username = connection.getUsername();
            if (username == null) username = "";
            final String cle = "XTREAM|" + serveur + "|" + username;
            return cle;
        } else if (connection.getType() == ConnectionType.M3U) {
            String playlistUrl = connection.getPlaylistUrl();
            if (playlistUrl == null) playlistUrl = "";
            return "M3U|" + playlistUrl;
        } else {
            // Any other type goes to ErreurImpossible.throwIllegalState; the null return is only reached
            // if that call returns.
            ErreurImpossible.throwNoBranch();
            return null;
        }
    }

    /** Recopie les valeurs des clés apprises de {@code versOrigine} vers
     * {@code versCible}, quand la clé cible n'existe pas encore. */
    public static void recopier(final SharedPreferences prefs,
                         final String versOrigine, final String versCible,
                         final List<String> precedentes) {
        // One snapshot of all preferences serves both the choice of pairs and the values copied.
        final Map<String, ?> toutes = prefs.getAll();
        final List<Pair> ces = aRecopier(toutes.keySet(),
                versOrigine, versCible, precedentes);
        // No editor is opened when there is nothing to copy.
        if (ces.isEmpty()) return;
        final SharedPreferences.Editor e = prefs.edit();
        for (Pair paire : ces) {
            String from = (String) paire.getFirst();
            String to = (String) paire.getSecond();
            Object obj = toutes.get(from);
            // Only String, Integer, Long, Boolean and Float values are copied; values of other
            // types, such as string sets, are skipped.
            if (obj instanceof String) {
                String store = (String) obj;
                e.putString(to, store);
            } else if (obj instanceof Integer) {
                Number store = (Number) obj;
                int i = store.intValue();
                e.putInt(to, i);
            } else if (obj instanceof Long) {
                Number store = (Number) obj;
                long l = store.longValue();
                e.putLong(to, l);
            } else if (obj instanceof Boolean) {
                Boolean i = (Boolean) obj;
                e.putBoolean(to, i);
            } else if (obj instanceof Float) {
                Float store = (Float) obj;
                float f = store.floatValue();
                e.putFloat(to, f);
            }
        }
        // apply writes the whole batch at once, asynchronously.
        e.apply();
    }

    /**
     * Quelles clés apprises recopier : les paires (origine, cible) dont
     * la clé d'origine existe et la clé cible pas encore.
     */
    public static List<Pair> aRecopier(
            final Set<String> clesOrigine,
            final String versOrigine,
            final String versCible,
            final List<String> precedentes) {
        // The same identity on both sides copies nothing.
        if (versOrigine.equals(versCible)) return EmptyList.INSTANCE;
        List<Pair> ciblesAPrioriAnciennes = new ArrayList<>(IterableUtils
                .collectionSizeOrDefault(precedentes, 10));
        // Each prefix yields the key under the origin identity and the matching key under the
        // target identity.
        for (String precedente : precedentes) {
            String cleOrigine = ThemeColors.concat(precedente, versOrigine);
            String cibleJadis = ThemeColors.concat(precedente, versCible);
            ciblesAPrioriAnciennes.add(new Pair(cleOrigine, cibleJadis));
        }
        List<Pair> aFaire = new ArrayList<>();
        int size = ciblesAPrioriAnciennes.size();
        int i = 0;
        while (i < size) {
            Pair faire = ciblesAPrioriAnciennes.get(i);
            String origine = (String) faire.getFirst();
            String cible = (String) faire.getSecond();
            i++;
            // An existing target key is never overwritten, and a missing origin key is skipped.
            if (clesOrigine.contains(origine)
                    && !clesOrigine.contains(cible)) aFaire.add(faire);
        }
        return aFaire;
    }

    /** Identité du fournisseur après résolution de son alias. */
    public static String identite(final ConnectionProfile connection) {
        // Until IdentitesFournisseurs.init has run, the raw identity comes back unchanged.
        return IdentitesFournisseurs.INSTANCE.resoudre(identiteBrute(connection));
    }
}
