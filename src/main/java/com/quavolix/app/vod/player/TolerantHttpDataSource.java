/*
 * Wraps a main DataSource so that a response without a readable status line can still be read
 * through a raw-response source, built on demand by a supplier. open() sets the order: either the
 * main source first with the raw source as fallback, or the raw source first with the main source
 * as fallback. open() also records which source is active. read, getUri, getResponseHeaders and
 * getCodeReponse all delegate to that active source, and close releases it along with the main
 * source. Listeners go to the main source at once and are replayed on each raw source created
 * later. Companion decides whether to fall back by walking an exception's cause chain.
 */
package com.quavolix.app.vod.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.sequences.SequencesKt;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import unnamed.StringUtils;
import androidx.media3.datasource.TransferListener;

/**
 * Source HTTP tolérante : ouvre la source principale et, si la réponse n'a pas de
 * ligne de statut lisible, bascule sur une source de réponse brute créée à la demande.
 *
 * bruteDAbord : ouvre d'abord la réponse brute et ne revient à la source principale
 * que si son échec ne rend pas ce retour inutile.
 * longueurInconnue : open() annonce toujours une longueur inconnue.
 */
public final class TolerantHttpDataSource implements DataSource {

    /**
     * Singleton holding the exception classifiers used by both open paths.
     */
    public static final Companion Companion = new Companion();

    /**
     * Each createDataSource call wraps a fresh main source. The raw-source supplier is a method
     * reference, so a raw source is built only when an open path asks for one.
     */
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory principale;
        private final String agent;
        private final Context contexte;
        private final boolean bruteDAbord;
        private final boolean longueurInconnue;

        public Factory(
            DataSource.Factory principale,
            String agent,
            Context contexte,
            boolean bruteDAbord,
            boolean longueurInconnue
        ) {
            this.principale = Objects.requireNonNull(principale, "principale");
            this.agent = Objects.requireNonNull(agent, "agent");
            // contexte is not checked and may be null; it is handed unchanged to each raw source.
            this.contexte = contexte;
            this.bruteDAbord = bruteDAbord;
            this.longueurInconnue = longueurInconnue;
        }

        /** Arguments par défaut : les bits 4, 8 et 0x10 du masque remplacent contexte, bruteDAbord et longueurInconnue. */
        public Factory(
            DataSource.Factory principale,
            String agent,
            Context contexte,
            boolean bruteDAbord,
            boolean longueurInconnue,
            int masque,
            DefaultConstructorMarker marqueur
        ) {
            // Only bits 4, 8 and 0x10 are read, because principale and agent have no default.
            // Example: masque 0x0C gives a null contexte, sets bruteDAbord to false and keeps
            // longueurInconnue.
            this(principale, agent, (masque & 4) != 0 ? null : contexte,
                (masque & 8) != 0 ? false : bruteDAbord, (masque & 0x10) != 0 ? false : longueurInconnue);
        }

        @Override
        public DataSource createDataSource() {
            return new TolerantHttpDataSource(
                Objects.requireNonNull(principale.createDataSource()),
                this::reponseBrute,
                bruteDAbord,
                longueurInconnue
            );
        }

        /**
         * Crée la source de réponse brute, à la demande.
         */
        private DataSource reponseBrute() {
            // Each call returns a new raw source, and all of them share the same agent and
            // context.
            return new ReponseBruteDataSource(agent, 15_000, 60_000, contexte);
        }
    }

    private final DataSource principal;
    /**
     * Invoked every time a raw source is needed; the result is cast to DataSource, so any other
     * type throws ClassCastException.
     */
    private final Function0 secoursIListener;
    private final boolean bruteDAbord;
    private final boolean longueurInconnue;
    /**
     * Stored so they can be replayed on raw sources created after registration; the main source
     * already has them.
     */
    private final ArrayList<TransferListener> ecouteurs = new ArrayList<>();

    /**
     * The source that read and the getters delegate to. It starts as the main source and is reset
     * by every open.
     */
    private DataSource actif;

    public TolerantHttpDataSource(DataSource principal, Function0 secoursIListener, boolean bruteDAbord, boolean longueurInconnue) {
        this.principal = Objects.requireNonNull(principal, "principal");
        this.secoursIListener = Objects.requireNonNull(secoursIListener, "secoursIListener");
        this.bruteDAbord = bruteDAbord;
        this.longueurInconnue = longueurInconnue;
        this.actif = principal;
    }

    /** Arguments par défaut : les bits 4 et 8 du masque remplacent bruteDAbord et longueurInconnue. */
    public TolerantHttpDataSource(DataSource principal, Function0 secoursIListener, boolean bruteDAbord, boolean longueurInconnue,
            int masque, DefaultConstructorMarker marqueur) {
        // Mask bit 4 forces bruteDAbord to false, and bit 8 forces longueurInconnue to false.
        this(principal, secoursIListener, (masque & 4) != 0 ? false : bruteDAbord, (masque & 8) != 0 ? false : longueurInconnue);
    }

    @Override
    public void addTransferListener(TransferListener ecouteur) {
        Objects.requireNonNull(ecouteur, "ecouteur");
        // There is no duplicate check, so adding the same listener twice registers it twice on
        // every source.
        principal.addTransferListener(ecouteur);
        ecouteurs.add(ecouteur);
    }

    @Override
    public void close() throws IOException {
        // The finally block also closes the main source when a raw source is active, even if
        // closing the raw source throws. Errors from the main source are swallowed so that the
        // active source's exception is the one that propagates.
        try {
            actif.close();
        } finally {
            if (actif != principal) {
                try {
                    principal.close();
                } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * A code is returned only when the active source is an HttpDataSource and reports a value
     * above zero; otherwise the result is null.
     */
    public Integer getCodeReponse() {
        if (actif instanceof HttpDataSource) {
            Integer code = ((HttpDataSource) actif).getResponseCode();
            if (code.intValue() > 0) {
                return code;
            }
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return actif.getResponseHeaders();
    }

    @Override
    public Uri getUri() {
        return actif.getUri();
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        Objects.requireNonNull(spec, "spec");
        // Resetting here keeps a raw source from an earlier open from staying active.
        actif = principal;
        long duree = bruteDAbord
            ? ouvrirBruteDAbord(spec)
            : ouvrirVoieNormale(spec);
        // With longueurInconnue set, C.LENGTH_UNSET is returned whatever length the source
        // reported.
        return longueurInconnue ? androidx.media3.common.C.LENGTH_UNSET : duree;
    }

    @Override
    public int read(byte[] tampon, int decalage, int longueur) throws IOException {
        Objects.requireNonNull(tampon, "tampon");
        // Reads go to whichever source open left active; before any open, that is the main source.
        return actif.read(tampon, decalage, longueur);
    }

    /**
     * The raw source gets the stored listeners and becomes active before its open. If it fails, it
     * is closed, and the error is rethrown when secoursInutile says fallback is pointless.
     * Otherwise the main source becomes active and opens; any failure there propagates in place of
     * the raw source's error.
     */
    private long ouvrirBruteDAbord(DataSpec spec) throws IOException {
        DataSource brute = (DataSource) secoursIListener.invoke();
        for (TransferListener e : ecouteurs) {
            brute.addTransferListener(e);
        }
        actif = brute;
        try {
            return brute.open(spec);
        } catch (IOException e) {
            try {
                brute.close();
            } catch (Throwable ignore) {}
            boolean abandonne = brute instanceof ReponseBruteDataSource
                && ((ReponseBruteDataSource) brute).getAbandonne();
            if (Companion.secoursInutile(e, abandonne)) {
                throw e;
            }
            actif = principal;
            return principal.open(spec);
        }
    }

    private long ouvrirVoieNormale(DataSpec spec) throws IOException {
        try {
            return principal.open(spec);
        } catch (IOException e) {
            // Only a status-line ProtocolException somewhere in the cause chain triggers the
            // fallback; every other error is rethrown unchanged.
            if (!Companion.sansEnTetes(e)) {
                throw e;
            }
            // Réponse sans ligne de statut lisible : on repasse par la source brute.
            try {
                // The main source is closed before switching, and any close error is ignored so
                // the fallback still goes ahead.
                principal.close();
            } catch (Throwable ignore) {}
            DataSource brute = (DataSource) secoursIListener.invoke();
            for (TransferListener e2 : ecouteurs) {
                brute.addTransferListener(e2);
            }
            actif = brute;
            // A failure here propagates with no further fallback.
            return brute.open(spec);
        }
    }

    public static final class Companion {

        private Companion() {}

        /**
         * Returns true when falling back cannot help: the raw source gave up, or some cause is an
         * HTTP status error, an interruption, or a connection, host or route failure. Example: an
         * IOException wrapping a SocketTimeoutException (an InterruptedIOException) gives true, so
         * the error is rethrown.
         */
        public boolean secoursInutile(Throwable erreur, boolean secoursAbandonne) {
            Objects.requireNonNull(erreur, "erreur");
            if (secoursAbandonne) {
                return true;
            }
            // generateSequence starts at erreur and steps with getCause, so every nested cause
            // is tested.
            for (Iterator iterator = SequencesKt.generateSequence(erreur, suivante -> causeSecoursInutile(suivante)).iterator();
                    iterator.hasNext();) {
                Throwable cause = (Throwable) iterator.next();
                if (cause instanceof HttpDataSource.InvalidResponseCodeException
                    || cause instanceof InterruptedIOException
                    || cause instanceof ConnectException
                    || cause instanceof UnknownHostException
                    || cause instanceof NoRouteToHostException) {
                    return true;
                }
            }
            return false;
        }

        private static Throwable causeSecoursInutile(Throwable erreur) {
            // Dereferences erreur, so a null link in the chain fails here with
            // NullPointerException.
            erreur.getClass();
            return erreur.getCause();
        }

        /**
         * Example: an IOException wrapping a ProtocolException whose message starts with "status
         * line" gives true. A null message is treated as empty, so it never matches.
         */
        public boolean sansEnTetes(Throwable erreur) {
            Objects.requireNonNull(erreur, "erreur");
            for (Iterator iterator = SequencesKt.generateSequence(erreur, suivante -> causeSansEnTetes(suivante)).iterator();
                    iterator.hasNext();) {
                Throwable cause = (Throwable) iterator.next();
                if (cause instanceof ProtocolException) {
                    String message = cause.getMessage() != null ? cause.getMessage() : "";
                    // The true flag is passed to StringUtils.startsWith together with the "status
                    // line" prefix.
                    if (StringUtils.startsWith(message, "status line", true)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static Throwable causeSansEnTetes(Throwable erreur) {
            erreur.getClass();
            return erreur.getCause();
        }
    }
}
