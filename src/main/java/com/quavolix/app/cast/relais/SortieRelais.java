/*
 * Keeps the ordered pieces of a relayed stream on disk and hands them out to waiting readers. The
 * encoding side calls ecrireDebut, then ajouter for each piece, then terminer. Server threads use
 * liste, attendreMorceau or fichier to get pieces by number, while effacerDerriere follows the
 * TV's playback position to drop old pieces. Every read or change of the list holds its lock.
 * toutPrepare, debut and each piece's erased flag are volatile, so they can be read without that
 * lock.
 */
package com.quavolix.app.cast.relais;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import kotlin.io.FilesKt;

//  La sortie du relais : les morceaux préparés, dans l'ordre, rangés dans un dossier.
//  Celui qui encode y dépose chaque morceau à mesure (avec son début et sa durée) ; le
//  serveur les sert un à un et peut attendre le prochain s'il n'est pas encore là.
//
//  Les morceaux restés derrière la lecture de la télé sont marqués effacés et leur
//  fichier supprimé.
//
//  Thread-safe par le verrou de la liste : appelé depuis l'encodeur et les threads du serveur.
public final class SortieRelais {
    private final java.io.File dossier;
    private final java.util.ArrayList<Morceau> morceaux = new java.util.ArrayList<>();
    private volatile boolean toutPrepare = false;

    //  Le début du flux, déposé par ecrireDebut.
    private volatile byte[] debut = null;

    public SortieRelais(java.io.File dossier) {
        this.dossier = dossier;
        // Creates the folder before any piece is written into it; the result of mkdirs is not
        // checked.
        dossier.mkdirs();
    }

    //  Dépose le morceau préparé : ses octets, écrits dans le dossier, son début et sa
    //  durée dans le film, en microsecondes.
    public void ajouter(byte[] octets, long debutUs, long dureeUs) {
        synchronized (morceaux) {
            // Numbers start at 0 and have no gaps, so a piece's number is also its index in the
            // list, which every lookup by number relies on.
            int numero = morceaux.size();
            java.io.File ou = new java.io.File(dossier, RegleServeurRelais.INSTANCE.cheminMorceau(numero));
            // The file is written while the lock is held, so a reader can never find a piece in
            // the list before its bytes are on disk.
            FilesKt.writeBytes(ou, octets);
            //  Un morceau sans son début annoncé (autre que le premier) s'enchaîne au
            //  précédent.
            long debutReel = (debutUs > 0 || morceaux.isEmpty())
                    ? debutUs / 1000L : CollectionUtils.last(morceaux).getFinMs();
            //  Durée en millisecondes, au moins 1.
            long duree = dureeUs / 1000L;
            // Example: the previous piece runs from 0 to 4000 ms and this one comes with debutUs
            // 0, so it starts at 4000 ms; a dureeUs of 500 gives 0 ms and is stored as 1, so every
            // end stays after its start.
            morceaux.add(new Morceau(numero, debutReel,
                    duree < 1 ? 1 : duree, ou, octets.length));
        }
    }

    //  Le morceau demandé : son fichier si déjà là, null s'il a été effacé. Attend qu'il
    //  arrive, sauf si l'arrêt est demandé ou si tout est préparé sans lui.
    public java.io.File attendreMorceau(int numero, Function0 arret) throws InterruptedException {
        // Polls every 200 ms and checks for a stop first on each turn; a null result means
        // stopped, erased or past the end, with no way to tell these apart.
        while (true) {
            if ((Boolean) arret.invoke()) {
                return null;
            }
            synchronized (morceaux) {
                Morceau m = CollectionUtils.getOrNull(numero, morceaux);
                if (m != null) {
                    return m.getEfface() ? null : m.getFichier();
                }
                if (toutPrepare) {
                    return null;   // terminé, et ce morceau n'est pas parmi eux
                }
            }
            // The sleep happens outside the lock so ajouter is not held up while waiting; an
            // interrupt leaves through the declared InterruptedException.
            Thread.sleep(200);
        }
    }

    //  Le début du plus vieux morceau encore là ; sans lui, la fin de ce qui est prêt.
    public long debutPretMs() {
        synchronized (morceaux) {
            // List order is number order, so this is the lowest-numbered piece not yet erased.
            for (Morceau m : morceaux) {
                if (!m.getEfface()) {
                    return m.getDebutMs();
                }
            }
            // Gives 0 for an empty list and the end of the last piece when every piece is erased;
            // the nested lock is the same monitor, and Java locks are reentrant.
            return finPreteMs();
        }
    }

    public void ecrireDebut(byte[] octets) {
        debut = octets;
    }

    //  Ce qui est prêt s'arrête là où finit le dernier morceau.
    public long finPreteMs() {
        synchronized (morceaux) {
            Morceau dernier = CollectionUtils.lastOrNull(morceaux);
            // Erased pieces still count here, so the prepared end never moves back when old files
            // go.
            return dernier == null ? 0L : dernier.getFinMs();
        }
    }

    //  Marque puis efface les morceaux que RegleTamponRelais juge derrière la position
    //  de la télé.
    public void effacerDerriere(long positionTeleMs) {
        java.util.ArrayList<Morceau> aEffacer;
        // Works in two phases: pieces are marked under the lock, and their files are deleted after
        // it is released, so disk work does not block the encoder or the server threads; because
        // marking comes first, attendreMorceau and fichier already return null before a file
        // disappears.
        synchronized (morceaux) {
            aEffacer = new java.util.ArrayList<>();
            for (Morceau m : morceaux) {
                // Pieces already erased are skipped, so repeating a call with the same position
                // deletes nothing twice.
                if (!m.getEfface() && RegleTamponRelais.INSTANCE.aEffacer(m.getFinMs(), positionTeleMs)) {
                    aEffacer.add(m);
                }
            }
            for (Morceau m : aEffacer) {
                m.setEfface(true);
            }
        }
        // A failed delete is ignored and its result is not checked; the piece stays marked erased
        // either way.
        for (Morceau m : aEffacer) {
            try {
                //noinspection ResultOfMethodCallIgnored
                m.getFichier().delete();
            } catch (Throwable ignore) {
            }
        }
    }

    public long octets() {
        synchronized (morceaux) {
            long c = 0;
            // Only pieces still kept are counted, so this is the disk space held right now.
            for (Morceau m : morceaux) {
                if (!m.getEfface()) {
                    c += m.getOctets();
                }
            }
            return c;
        }
    }

    public int nombre() {
        synchronized (morceaux) {
            // Includes erased pieces, so this is also the next number ajouter will give.
            return morceaux.size();
        }
    }

    //  Le fichier d'un morceau, s'il est encore là.
    public java.io.File fichier(int numero) {
        synchronized (morceaux) {
            Morceau m = CollectionUtils.getOrNull(numero, morceaux);
            return (m == null || m.getEfface()) ? null : m.getFichier();
        }
    }

    //  La liste servie à la télé : numéro et durée de chaque morceau.
    public String liste() {
        synchronized (morceaux) {
            // Erased pieces stay in the list, so the numbers the TV sees still match the piece
            // numbers; whether preparation is finished is passed along with the durations.
            java.util.ArrayList<Pair<Integer, Long>> durees = new java.util.ArrayList<>(IterableUtils.collectionSizeOrDefault(morceaux, 10));
            for (Morceau m : morceaux) {
                durees.add(new Pair<>(m.getNumero(), m.getDureeMs()));
            }
            return RegleServeurRelais.INSTANCE.liste(durees, toutPrepare);
        }
    }

    public void terminer() {
        // After this, attendreMorceau stops waiting for numbers past the last piece; ajouter does
        // not check the flag.
        toutPrepare = true;
    }

    public boolean getToutPrepare() {
        return toutPrepare;
    }

    public byte[] getDebut() {
        return debut;
    }

    /**
     * One prepared piece: its number, its start and duration in milliseconds, its file and its
     * byte size; only the erased flag ever changes.
     */
    public static final class Morceau {
        private final int numero;
        private final long debutMs;
        private final long dureeMs;
        private final java.io.File fichier;
        private final long octets;
        /**
         * Set by effacerDerriere under the list lock but also read through getEfface, so it must
         * be visible to other threads.
         */
        private volatile boolean efface;

        public Morceau(int numero, long debutMs, long dureeMs, java.io.File fichier, long octets) {
            this.numero = numero;
            this.debutMs = debutMs;
            this.dureeMs = dureeMs;
            this.fichier = fichier;
            this.octets = octets;
        }

        public long getDebutMs() {
            return debutMs;
        }

        public long getDureeMs() {
            return dureeMs;
        }

        public boolean getEfface() {
            return efface;
        }

        public java.io.File getFichier() {
            return fichier;
        }

        public long getFinMs() {
            return debutMs + dureeMs;
        }

        public int getNumero() {
            return numero;
        }

        public long getOctets() {
            return octets;
        }

        public void setEfface(boolean efface) {
            this.efface = efface;
        }
    }
}
