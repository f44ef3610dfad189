/*
 * Keeps a fixed-size byte ring in a file. ecrit and lu are ever-growing byte counters, and a
 * counter maps to the file offset counter % capacite. A writer and a reader copy bytes outside the
 * lock: each first claims its range under verrou and publishes the new counter only after the
 * copy. ecrit - lu stays between 0 and capacite. The write position may also be pulled back, but
 * never below lu, nor below finLecture when protegerLecture is set.
 */
package com.quavolix.app.lofareplay;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;


// Tampon circulaire sur disque, de capacité fixe.
public final class AnneauFichier {

    private final File fichier;

    private final long capacite;

    private final boolean protegerLecture;

    private final RandomAccessFile acces;

    private final FileChannel canal;

    /**
     * Guards ecrit, lu and finLecture; all file I/O happens outside it.
     */
    private final Object verrou;

    private long ecrit;

    private long lu;

    private volatile boolean ferme;

    /**
     * End counter of the range the current lire is copying. Once that read completes, lu catches
     * up with it.
     */
    private long finLecture;

    public AnneauFichier(File fichier, long capacite, boolean protegerLecture) {
        try {
            this.fichier = fichier;
            this.capacite = capacite;
            this.protegerLecture = protegerLecture;
            // Mode "rw" opens the file for reading and writing and creates it if absent. Checked
            // exceptions from here are rethrown unchanged through relancer.
            this.acces = new RandomAccessFile(fichier, "rw");
            FileChannel canal = acces.getChannel();
            this.canal = canal;
            this.verrou = new Object();
            if (!(capacite > 0)) {
                ErreurImpossible.throwIllegalState("capacité nulle");
                return;
            }
        } catch (Throwable erreur) {
            throw relancer(erreur);
        }
    }

    // Valeur par défaut : protegerLecture = true.
    /** Sans troisième argument, la lecture est protégée. */
    public AnneauFichier(File fichier, long capacite) {
        this(fichier, capacite, true);
    }

    public AnneauFichier(File fichier, long capacite, boolean protegerLecture, int masque,
            DefaultConstructorMarker marqueur) {
        // Bit 4 of masque marks the third argument as omitted, which gives protegerLecture true.
        this(fichier, capacite, (masque & 4) != 0 ? true : protegerLecture);
    }

    public final long getCapacite() {
        return this.capacite;
    }

    public final long positionLecture() {
        synchronized (this.verrou) {
            return this.lu;
        }
    }

    // ─── Écriture ───────────────────────────────────────────────
    public final void ecrire(byte[] donnees, int decalage, int longueur) {
        try {
            if (longueur <= 0) {
                return;
            }

            long debut;

            synchronized (verrou) {
                // Free space is capacity minus unread bytes. A write that does not fit whole is
                // refused; it is never split.
                long libre = capacite - (ecrit - lu);

                if (libre < longueur) {
                    // Thrown as an IOException, but it escapes undeclared through relancer.
                    throw new IOException("tampon plein");
                }

                debut = ecrit;
            }

            long pos = debut;

            int restant = longueur;

            int source = decalage;

            while (restant > 0) {
                // Split at the end of the file: with capacite 1000, debut 950 and longueur 100, 50
                // bytes go to offset 950 and then 50 to offset 0.
                long position = pos % capacite;

                int morceau = (int) Math.min(
                        restant,
                        capacite - position
                );

                ByteBuffer buffer = ByteBuffer.wrap(
                        donnees,
                        source,
                        morceau
                );

                ecrireExactement(buffer, position);

                source += morceau;
                restant -= morceau;
                pos += morceau;
            }

            synchronized (verrou) {
                // Published only after every byte is on the channel, so lire never sees a range
                // that is still being written.
                ecrit = debut + longueur;
            }
        } catch (Throwable erreur) {
            throw relancer(erreur);
        }
    }

    // ─── Lecture ────────────────────────────────────────────────
    public final int lire(byte[] tampon, int decalage, int demande) throws IOException {
        long debut;

        int quantite;

        synchronized (verrou) {
            long disponible = ecrit - lu;

            // Gives fewer bytes than asked when less is available. It gives 0 when the ring is
            // empty or demande is not positive.
            quantite = (int) Math.min(demande, disponible);

            debut = lu;

            // finLecture marque la fin de la zone en cours de lecture.
            if (quantite > 0) {
                finLecture = debut + quantite;
            }
        }

        if (quantite <= 0) return 0;

        long pos = debut;

        int restant = quantite;

        int destination = decalage;

        while (restant > 0) {
            long position = pos % capacite;

            int morceau = (int) Math.min(
                    restant,
                    capacite - position
            );

            ByteBuffer buffer = ByteBuffer.wrap(
                    tampon,
                    destination,
                    morceau
            );

            lireExactement(buffer, position);

            destination += morceau;
            restant -= morceau;
            pos += morceau;
        }

        synchronized (verrou) {
            lu = Math.min(debut + quantite, ecrit);
        }

        return quantite;
    }

    private final void ecrireExactement(ByteBuffer buffer, long position) throws IOException {
        long pos = position;

        while (buffer.hasRemaining()) {
            // FileChannel.write may write only part of the buffer, so the loop continues from the
            // advanced position until the buffer is empty.
            int ecrit = canal.write(buffer, pos);

            pos += ecrit;
        }
    }

    private final void lireExactement(ByteBuffer buffer, long position) throws IOException {
        long pos = position;

        while (buffer.hasRemaining()) {
            int lu = canal.read(buffer, pos);

            // -1 means the end of the file was reached before this range was filled; it is
            // reported through ErreurImpossible.throwIllegalState.
            if (lu < 0) {
                ErreurImpossible.throwIllegalState("tampon illisible");
                return;
            }

            pos += lu;
        }
    }

    public final long disponibles() {
        synchronized (verrou) {
            return ecrit - lu;
        }
    }

    public final long libre() {
        synchronized (verrou) {
            return capacite - (ecrit - lu);
        }
    }

    // ─── Recul de l'écriture ────────────────────────────────────
    // La position d'écriture ne descend jamais sous plancher().
    public final boolean ramenerEcritureA(long position) {
        synchronized (verrou) {
            // Only moves backwards: a position above ecrit or below the floor is refused, returns
            // false and changes nothing.
            if (position < plancher()) return false;
            if (position > ecrit) return false;

            ecrit = position;

            return true;
        }
    }

    public final long reculerEcriture(long octets) {
        synchronized (verrou) {
            // Returns how much was actually removed. With ecrit 5000, lu 3000 and finLecture 3500
            // under protection, the floor is 3500, so a request of 2000 moves ecrit back by only
            // 1500. A negative request removes nothing.
            long demande = octets < 0 ? 0 : octets;
            long marge = ecrit - plancher();

            long applique = Math.min(demande, marge >= 0 ? marge : 0);

            ecrit -= applique;

            return applique;
        }
    }

    // Avec protegerLecture, la zone en cours de lecture est aussi protégée.
    private final long plancher() {
        return protegerLecture ? Math.max(lu, finLecture) : lu;
    }

    // ─── Libération ─────────────────────────────────────────────
    // Ferme le canal et le fichier, puis supprime le fichier.
    public final void fermer() {
        // ferme makes repeat calls return at once. Each close and the delete have their own try,
        // so one failure does not skip the rest.
        if (ferme) return;

        ferme = true;

        try {
            canal.close();
        } catch (Throwable ignore) {
        }

        try {
            acces.close();
        } catch (Throwable ignore) {
        }

        try {
            fichier.delete();
        } catch (Throwable ignore) {
        }
    }

    // Relance une exception vérifiée sans la déclarer.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancer(Throwable erreur) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as is.
        // The RuntimeException return type only lets callers write throw relancer(e).
        throw (T) erreur;
    }
}
