/*
 * Provides the audio track list of a media link as RegleSonRelais.Piste entries numbered in file
 * order. Results are cached in SharedPreferences under a key derived from the SHA-256 of the link
 * and written and read as text through RegleSonTele. When nothing is cached, the tracks are read
 * from the remote file, through SonMkv for MKV or through a media loading pipeline for MP4, and
 * the result is stored. The player's own track info can also fill the same cache. Every path
 * builds the entries through versPistes, so the index always follows the order in which formats
 * were gathered.
 */
package com.quavolix.app.cast.relais;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.quavolix.app.messages.Erreurs;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ArrayUtils;
import kotlin.jvm.functions.Function0;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.MetadataRetriever;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.extractor.DefaultExtractorsFactory;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.text.Charsets;
import androidx.media3.common.Format;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;

/**
 * Pistes audio d'une version, mémorisées par lien dans les préférences :
 * lues dans ce cache, sinon dans le fichier (MKV ou MP4) puis mémorisées.
 * L'ordre des pistes est conservé (index 0..n-1).
 */
public final class SonVersions {
    public static final SonVersions INSTANCE = new SonVersions();

    /**
     * The private preference file that both garder and lues use.
     */
    private static final String PREFS = "cast_sons_versions";

    /** Attente maximale (ms) de la lecture des pistes d'une version. */
    public static final long ATTENTE_MS = 8000L;

    /** Valeur enregistrée signifiant « aucune piste connue ». */
    private static final String INCONNU = "-";

    private SonVersions() { }

    /** Clé de préférence tirée de l'empreinte SHA-256 du lien : l'URL brute n'apparaît pas. */
    private static String cle(@NonNull String lien) {
        try {
            // The 32-byte digest is written as 64 hex characters and handed to
            // StringUtils.takeLast with 32 to form the key.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] octets = sha.digest(lien.getBytes(Charsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte octet : octets) {
                // The x conversion prints a negative byte as its unsigned value, so -1 becomes ff
                // and every byte gives exactly two digits.
                builder.append(String.format("%02x", octet));
            }
            return StringUtils.takeLast(32, builder.toString());
        } catch (Throwable t) {
            // Any failure, such as a missing algorithm, is rethrown unchecked through relancer.
            throw relancer(t);
        }
    }

    private static void garder(@NonNull Context contexte, @NonNull String lien, @NonNull List<RegleSonRelais.Piste> pistes) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following lues sees the new value.
        contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(cle(lien), RegleSonTele.INSTANCE.ecrire(pistes))
                .apply();
    }

    /**
     * Pistes mémorisées pour ce lien ; null si aucune n'est connue.
     */
    public static final List<RegleSonRelais.Piste> lues(@NonNull Context contexte, @NonNull String lien) {
        String enregistre = contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(cle(lien), null);
        if (enregistre != null) {
            // A stored INCONNU and a missing key both give null, which makes pistes fall back to
            // reading the file.
            String valeur = enregistre.equals(INCONNU) ? null : enregistre;
            if (valeur != null) {
                return RegleSonTele.INSTANCE.lire(valeur);
            }
        }
        return null;
    }

    /**
     * Mémorise pour ce lien les pistes audio trouvées par le lecteur.
     *
     * @param infos les pistes du lecteur ; rien n'est mémorisé sans piste audio.
     */
    public static final void noter(@NonNull Context contexte, String lien, @NonNull Tracks infos) {
        // Without a link nothing is stored.
        if (lien == null) {
            return;
        }
        List<Tracks.Group> groupes = infos.groups;
        List<Tracks.Group> audios = new ArrayList<Tracks.Group>();
        int taille = groupes.size();
        for (int indice = 0; indice < taille; indice++) {
            Tracks.Group groupe = groupes.get(indice);
            // Only groups of type 1 are kept; their tracks are flattened in group order, so the
            // index from versPistes follows that order.
            if (groupe.mediaTrackGroup.type == 1) {
                audios.add(groupe);
            }
        }
        List<Format> formats = new ArrayList<Format>();
        for (Tracks.Group groupe : audios) {
            IntRange plage = MathUtils.until(0, groupe.length);
            List<Format> pistesGroupe = new ArrayList<Format>(IterableUtils.collectionSizeOrDefault(plage, 10));
            IntIterator iterator = plage.iterator();
            while (iterator.hasNext()) {
                int i = iterator.nextInt();
                pistesGroupe.add(groupe.getTrackFormat(i));
            }
            CollectionsKt.addAll(formats, pistesGroupe);
        }
        // With no audio format found, the cache is left untouched, so an earlier entry survives.
        if (formats.isEmpty()) {
            return;
        }
        List<RegleSonRelais.Piste> pistes = versPistes(formats);
        garder(contexte, lien, pistes);
    }

    /**
     * Les pistes de cette version : le cache d'abord, sinon lues dans le fichier
     * (MKV ou MP4) puis mémorisées.
     */
    @WorkerThread
    public static final List<RegleSonRelais.Piste> pistes(@NonNull Context contexte, @NonNull String lien,
                                                   boolean mkv, @NonNull Function0 rechargement) {
        // Any non-null cached list is returned without touching the file.
        List<RegleSonRelais.Piste> memorisees = lues(contexte, lien);
        if (memorisees != null) {
            return memorisees;
        }
        Context application = contexte.getApplicationContext();
        List<RegleSonRelais.Piste> pistes = mkv
                ? SonMkv.INSTANCE.lire(lien, rechargement)
                : lireMp4(application, lien, rechargement);
        // A failed read gives null and stores nothing, so the next call tries the file again.
        if (pistes != null) {
            garder(application, lien, pistes);
        }
        return pistes;
    }

    /**
     * Pistes audio d'un fichier MP4 lues à distance ; null en cas d'échec (tracé).
     * Bloquant : attend au plus 8 s la lecture des pistes.
     */
    private static List<RegleSonRelais.Piste> lireMp4(@NonNull Context application, @NonNull String lien,
                                               @NonNull Function0 rechargement) {
        // Sets the agent from TamponEntree, 5000 for both delai and tailleTampon, and allows
        // redirects.
        DefaultHttpDataSource.Factory config = new DefaultHttpDataSource.Factory();
        config.userAgent = TamponEntree.Companion.getAGENT();
        config.connectTimeoutMs = 5000;
        config.readTimeoutMs = 5000;
        config.allowCrossProtocolRedirects = true;
        // rechargement is passed to the SourceEnvoi factory that supplies the data source used by
        // the loader.
        SourceEnvoi.Factory factory = new SourceEnvoi.Factory(config, rechargement);
        Throwable bilan;
        List<RegleSonRelais.Piste> pistes;
        try {
            Uri adresse = Uri.parse(lien);
            MediaItem.ClippingConfiguration.Builder decoupe = new MediaItem.ClippingConfiguration.Builder();
            new MediaItem.DrmConfiguration.Builder();
            List flux = Collections.EMPTY_LIST;
            List sousTitres = Collections.EMPTY_LIST;
            MediaItem.LiveConfiguration.Builder direct = new MediaItem.LiveConfiguration.Builder();
            MediaItem.RequestMetadata requete = MediaItem.RequestMetadata.EMPTY;
            MediaItem.LocalConfiguration locale = adresse != null
                    ? new MediaItem.LocalConfiguration(adresse, null, null, flux, sousTitres, -9223372036854775807L)
                    : null;
            MediaItem.ClippingProperties decoupeFinale = new MediaItem.ClippingProperties(decoupe);
            MediaItem.LiveConfiguration directFinal = new MediaItem.LiveConfiguration(direct);
            MediaMetadata metadonnees = MediaMetadata.EMPTY;
            // The media item has an empty id, the link as its URI, and empty defaults everywhere
            // else.
            MediaItem element = new MediaItem("", decoupeFinale, locale, directFinal, metadonnees, requete);
            if (application != null) {
                application.getApplicationContext();
            }
            DefaultMediaSourceFactory fabrique = new DefaultMediaSourceFactory(factory, new DefaultExtractorsFactory());
            MetadataRetriever processus = new MetadataRetriever(new MetadataRetriever.Builder(element, fabrique));
            try {
                // Blocks for at most 8000 ms; a timeout or load error throws and ends up in the
                // outer catch, which returns null.
                TrackGroupArray infos = processus.retrieveTrackGroups().get(8000, TimeUnit.MILLISECONDS);
                IntRange plage = MathUtils.until(0, infos.length);
                List<TrackGroup> mapTo = new ArrayList<TrackGroup>(IterableUtils.collectionSizeOrDefault(plage, 10));
                IntIterator iterator = plage.iterator();
                while (iterator.hasNext()) {
                    int i = iterator.nextInt();
                    mapTo.add(infos.get(i));
                }
                List<TrackGroup> groupes = new ArrayList<TrackGroup>();
                for (TrackGroup groupe : mapTo) {
                    // Same type 1 filter as in noter, so both paths cache the same kind of tracks.
                    if (groupe.type == 1) {
                        groupes.add(groupe);
                    }
                }
                List<Format> toutes = new ArrayList<Format>();
                for (TrackGroup groupe : groupes) {
                    IntRange plage2 = MathUtils.until(0, groupe.length);
                    List<Format> mapTo2 = new ArrayList<Format>(IterableUtils.collectionSizeOrDefault(plage2, 10));
                    IntIterator iterator2 = plage2.iterator();
                    while (iterator2.hasNext()) {
                        int i2 = iterator2.nextInt();
                        // Formats are taken group by group in index order, which gives each track
                        // its global position.
                        mapTo2.add(groupe.formats[i2]);
                    }
                    CollectionsKt.addAll(toutes, mapTo2);
                }
                pistes = versPistes(toutes);
            } catch (Throwable t) {
                // On failure the process is closed with the error attached, and the error is
                // rethrown to the outer catch.
                AutoCloseableKt.closeFinally(processus, t);
                throw t;
            }
            // On success the process is also closed, with no error.
            AutoCloseableKt.closeFinally(processus, null);
            bilan = null;
        } catch (Throwable t) {
            pistes = null;
            bilan = t;
        }
        if (bilan != null) {
            // The error is logged under "cast" and null is returned, so pistes stores nothing.
            Erreurs.INSTANCE.noter("cast", "lire le son d'une version avant l'envoi", bilan);
        }
        return pistes;
    }

    /**
     * Numbers the tracks 0, 1, 2 in list order and copies each format's name and language; bit 1
     * of drapeaux becomes the Piste's boolean. For example, formats [A, B] give Piste(0, A…) and
     * Piste(1, B…). The i < 0 branch can only be reached after the int counter overflows.
     */
    public static final List<RegleSonRelais.Piste> versPistes(@NonNull List<Format> formats) {
        int index = 0;
        List<RegleSonRelais.Piste> pistes = new ArrayList<RegleSonRelais.Piste>(IterableUtils.collectionSizeOrDefault(formats, 10));
        for (Format format : formats) {
            int i = index;
            index++;
            if (i < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            pistes.add(new RegleSonRelais.Piste(i, format.sampleMimeType, format.language, (format.selectionFlags & 1) != 0));
        }
        return pistes;
    }

    /** Relance l'erreur telle quelle, même vérifiée, sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancer(Throwable erreur) throws T {
        // The cast to the type parameter lets a checked exception pass undeclared, and the return
        // type allows throw relancer(t) at the call site.
        throw (T) erreur;
    }
}
