/*
 * Splits a fragmented MP4 byte stream, written in chunks of any size, into whole top-level boxes
 * and turns them into two callbacks. write appends to a growable buffer, and traiter cuts each
 * complete box off the front and passes it to boite. Boxes that come before the first moov or moof
 * are gathered as the header. moov is also parsed for each track's timescale, handler type and
 * default sample duration, and the header goes to surDebut once. Each moof is held until the next
 * mdat; the two are then joined and passed to surMorceau with a start and duration in microseconds
 * taken from the moof's tfdt and trun boxes. The pistes map filled from moov is the state that
 * header parsing and fragment timing share, so fragment times stay 0 unless moov came first.
 */
package com.quavolix.app.cast.relais;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Ref;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import unnamed.CollectionUtils;
import kotlin.text.Charsets;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import kotlin.Unit;

/**
 * Découpe un flux fMP4 en morceaux : le bloc d'entête, puis un morceau (moof + mdat)
 * par fragment, accompagné de son début et de sa durée en µs.
 */
public final class DecoupeurFmp4 extends OutputStream {

    /**
     * Receives the header bytes exactly once, from rendreDebut.
     */
    private final Function1 surDebut;
    /**
     * Receives each moof+mdat pair as one array, with its start and duration in µs passed as Long
     * values.
     */
    private final Function3 surMorceau;

    /**
     * Holds bytes that are written but not yet cut into a complete box; it starts at 1 MiB, grows
     * in write and never shrinks.
     */
    private byte[] tampon = new byte[1024 * 1024];
    /**
     * Number of valid bytes at the start of tampon; anything after that is stale.
     */
    private int rempli = 0;

    /** Boîtes d'entête (dont moov), gardées jusqu'au premier fragment. */
    private final ByteArrayOutputStream debut = new ByteArrayOutputStream();
    /**
     * Set on the first delivery, so surDebut fires only once and later non-fragment boxes are no
     * longer added to debut.
     */
    private boolean debutRendu = false;

    /** Pistes connues, indexées par identifiant. */
    private final HashMap<Long, Piste> pistes = new HashMap<>();

    /** Dernier bloc moof en attente de son mdat. */
    private byte[] moof = null;

    /**
     * @param surDebut appelé une fois, quand l'entête est disponible.
     * @param surMorceau appelé pour chaque fragment : morceau, début (µs), durée (µs).
     */
    public DecoupeurFmp4(Function1<byte[], Unit> surDebut, Function3<byte[], Long, Long, Unit> surMorceau) {
        this.surDebut = surDebut;
        this.surMorceau = surMorceau;
    }

    @Override
    public void write(int octet) throws IOException {
        // Wraps the single byte so it goes through the same buffering and box cutting as bulk
        // writes.
        write(new byte[]{(byte) octet}, 0, 1);
    }

    @Override
    public void write(byte[] octets, int debut, int nombre) throws IOException {
        // Zero or negative counts are ignored, so an empty write never starts parsing.
        if (nombre <= 0) return;
        // Grows to double the capacity, or to exactly the needed size if doubling is not enough:
        // with 1 MiB capacity and 900 KiB filled, a 300 KiB write gives 2 MiB, but a 3 MiB write
        // gives 3 MiB + 900 KiB.
        if (rempli + nombre > tampon.length) {
            tampon = Arrays.copyOf(tampon, Math.max(tampon.length * 2, rempli + nombre));
        }
        System.arraycopy(octets, debut, tampon, rempli, nombre);
        rempli += nombre;
        // Boxes are cut right after each write, so both callbacks run inside write, on the
        // writer's thread.
        traiter();
    }

    /** Extrait toutes les boîtes complètes accumulées. */
    private void traiter() throws IOException {
        // Loops while at least a size and a type are buffered; each pass removes one whole box
        // from the front.
        while (rempli >= 8) {
            long taille = u32(tampon, 0);
            String type = new String(tampon, 4, 4, Charsets.UTF_8);
            // A 32-bit size of 1 means the real size is the 64-bit field after the type, so 16
            // bytes must be buffered before it can be read.
            if (taille == 1) {                          // taille sur 64 bits
                if (rempli < 16) return;
                taille = u64(tampon, 8);
            }
            // Sizes below the 8-byte header, including 0, and sizes too large for an int are
            // reported through ErreurImpossible.throwIllegalState, and cutting stops for this write.
            if (taille < 8 || taille > Integer.MAX_VALUE) {
                ErreurImpossible.throwIllegalState("Boîte MP4 illisible");
                return;
            }
            // The box is incomplete: the partial bytes stay at the front of tampon until more
            // writes arrive.
            if (rempli < taille) return;                // pas encore complète
            // Copies the box out, then slides the remaining bytes down to index 0, so the next box
            // header always starts at offset 0.
            byte[] boite = Arrays.copyOfRange(tampon, 0, (int) taille);
            System.arraycopy(tampon, (int) taille, tampon, 0, rempli - (int) taille);
            rempli -= (int) taille;
            boite(type, boite);
        }
    }

    /**
     * Dispatches on the top-level box type; the order of moov, moof and mdat in the stream decides
     * what each callback gets.
     */
    private void boite(String type, byte[] donnees) throws IOException {
        switch (type) {
            case "moov":
                debut.write(donnees);
                // moov is parsed after it is added to debut, so pistes is filled before any
                // fragment needs it.
                lireMoov(donnees);
                rendreDebut();
                break;
            case "moof":
                // A fragment also ends the header phase when no moov came first, releasing
                // whatever boxes have been gathered so far.
                rendreDebut();
                // Only the latest moof is kept: if a second moof arrives before an mdat, it
                // replaces the first.
                moof = donnees;
                break;
            case "mdat":
                byte[] m = moof;
                // An mdat with no pending moof is dropped.
                if (m == null) return;
                // Clearing moof pairs each moof with exactly one mdat.
                moof = null;
                Pair info = lireMoof(m);
                long base = ((Number) info.getFirst()).longValue();
                long duree = ((Number) info.getSecond()).longValue();
                // For example, a 600-byte moof and a 40,000-byte mdat yield one 40,600-byte array,
                // with the moof first.
                surMorceau.invoke(ArraysKt.plus(m, donnees), base, duree);
                break;
            default:
                // Autres boîtes : ajoutées à l'entête tant qu'il n'a pas été rendu.
                if (!debutRendu) debut.write(donnees);
                break;
        }
    }

    /**
     * With nothing gathered yet, the header stays pending, so a later moov or moof can still
     * deliver it.
     */
    private void rendreDebut() {
        if (debutRendu) return;
        if (debut.size() == 0) return;
        debutRendu = true;
        surDebut.invoke(debut.toByteArray());
    }

    // -- Lecture des boîtes --------------------------------------------

    /** Entrées publiques des lecteurs de boîtes enfants. */
    public static Unit enfantMoov(DecoupeurFmp4 fmp, byte[] moov, String type, int d, int f) {
        return lireMoovEnfant(fmp, moov, type, d, f);
    }

    public static Unit enfantMvex(DecoupeurFmp4 fmp, byte[] moov, String type, int d, int f) {
        return lireMvexEnfant(fmp, moov, type, d, f);
    }

    public static Unit enfantMdia(Ref.LongRef echelle, byte[] b, DecoupeurFmp4 fmp, Ref.ObjectRef<String> genre, String type,
            int d, int f) {
        return lireMdiaEnfant(echelle, b, fmp, genre, type, d, f);
    }

    /**
     * Walks the children of moov after its 8-byte header.
     */
    private void lireMoov(byte[] moov) {
        enfants(moov, 8, moov.length, new Function3() {
            @Override
            public Unit invoke(Object contenu, Object debut, Object fin) {
                return DecoupeurFmp4.lireMoovEnfant(
                        DecoupeurFmp4.this,
                        moov,
                        (String) contenu,
                        (Integer) debut,
                        (Integer) fin
                );
            }
        });
    }

    /**
     * d is the start of the child's content, just after its header, and f is its end, both as
     * offsets into the whole moov array, so nested readers keep indexing into that same array.
     */
    private static Unit lireMoovEnfant(DecoupeurFmp4 fmp, byte[] moov, String type, int d, int f) {
        if (type.equals("trak")) {
            fmp.lireTrak(moov, d, f);
        } else if (type.equals("mvex")) {
            // mvex is walked one level deeper, with a visitor over lireMvexEnfant built from this
            // decoder and the moov bytes.
            fmp.enfants(moov, d, f, (Function3) (contenu, debut, fin) -> lireMvexEnfant(fmp, moov, (String) contenu, (Integer) debut, (Integer) fin));
        }
        return Unit.INSTANCE;
    }

    /** trex : durée d'échantillon par défaut de la piste. */
    private static Unit lireMvexEnfant(DecoupeurFmp4 fmp, byte[] moov, String type, int d, int f) {
        if (type.equals("trex")) {
            // Offsets count from the start of the trex content: 4 bytes of version and flags, then
            // the track ID at +4, the sample description index at +8 and the default sample
            // duration at +12.
            Long id = fmp.u32(moov, d + 4);
            // Get-or-create, as in lireTrak, so trak and mvex can come in either order inside
            // moov.
            Piste piste = fmp.pistes.get(id);
            if (piste == null) {
                piste = new Piste();
                fmp.pistes.put(id, piste);
            }
            piste.setDureeParDefaut(fmp.u32(moov, d + 12));
        }
        return Unit.INSTANCE;
    }

    /**
     * Calls voir(type, contentStart, end) for each sibling box in [d, f) and stops at the first
     * size that is too small or runs past f; for example, a 24-byte box at p = 8 gives voir(type,
     * 16, 32), and the next box is read at 32.
     */
    private void enfants(byte[] b, int d, int f, Function3 voir) {
        int p = d;
        while (p + 8 <= f) {
            long taille = u32(b, p);
            int entete = 8;
            // A 64-bit size is used only when its 16-byte header fits before f; otherwise the size
            // stays 1 and the check below ends the walk.
            if (taille == 1 && p + 16 <= f) {
                taille = u64(b, p + 8);
                entete = 16;
            }
            // A size of 0 means the box runs to the end of the range.
            if (taille == 0) taille = f - p;
            if (taille < entete) return;
            if (p + taille > f) return;
            String type = new String(b, p + 4, 4, Charsets.UTF_8);
            voir.invoke(type, p + entete, (int) (p + taille));
            p += (int) taille;
        }
    }

    /**
     * Gets the track ID from tkhd, and the timescale and handler type from mdia, then stores them
     * in pistes; a trak with no tkhd leaves id at -1 and is ignored.
     */
    private void lireTrak(byte[] b, int d, int f) {
        final Ref.LongRef id = new Ref.LongRef();
        id.element = -1L;
        final Ref.LongRef echelle = new Ref.LongRef();
        final Ref.ObjectRef<String> type = new Ref.ObjectRef<String>();
        type.element = "";
        enfants(b, d, f, new Function3() {
            @Override
            public Unit invoke(Object contenu, Object debut, Object fin) {
                return DecoupeurFmp4.traiterTrak(id, b, DecoupeurFmp4.this, echelle, type, (String) contenu, (Integer) debut, (Integer) fin);
            }
        });
        if (id.element >= 0) {
            Piste p = pistes.get(id.element);
            if (p == null) pistes.put(id.element, p = new Piste());
            p.setEchelle(echelle.element);
            p.setGenre(type.element);
        }
    }

    /** tkhd : identifiant de la piste ; mdia : échelle et genre. */
    private static Unit traiterTrak(Ref.LongRef id, byte[] b, DecoupeurFmp4 fmp, Ref.LongRef echelle, Ref.ObjectRef<String> genre,
            String type, int d, int f) {
        if (type.equals("tkhd")) {
            // A version 1 tkhd has 64-bit creation and modification times, so the track ID is at
            // +20 rather than +12 from the version byte at d.
            id.element = fmp.u32(b, b[d] == 1 ? d + 20 : d + 12);
        } else if (type.equals("mdia")) {
            // mdia is walked with a visitor over lireMdiaEnfant that carries the same echelle and genre
            // references lireTrak reads afterwards.
            fmp.enfants(b, d, f, (Function3) (contenu, debut, fin) -> lireMdiaEnfant(echelle, b, fmp, genre, (String) contenu, (Integer) debut, (Integer) fin));
        }
        return Unit.INSTANCE;
    }

    /** mdhd : échelle de temps ; hdlr : genre de la piste (« vide », « soun »…). */
    private static Unit lireMdiaEnfant(Ref.LongRef echelle, byte[] b, DecoupeurFmp4 fmp, Ref.ObjectRef<String> genre, String type,
            int d, int f) {
        if (type.equals("mdhd")) {
            // As in tkhd, version 1 widens the two times, which moves the timescale from +12 to
            // +20.
            echelle.element = fmp.u32(b, b[d] == 1 ? d + 20 : d + 12);
        } else if (type.equals("hdlr")) {
            // The handler type follows 4 bytes of version and flags and 4 pre-defined bytes.
            genre.element = new String(b, d + 8, 4, Charsets.UTF_8);
        }
        return Unit.INSTANCE;
    }

    /** Début et durée du fragment en µs : piste vidéo de préférence, sinon la première. */
    private Pair lireMoof(byte[] moof) {
        // One TrafFragment per traf, in moof order.
        final ArrayList<TrafFragment> trafs = new ArrayList<>();
        enfants(moof, 8, moof.length, new Function3() {
            @Override
            public Unit invoke(Object contenu, Object debut, Object fin) {
                return DecoupeurFmp4.lireMoofEnfant(DecoupeurFmp4.this, moof, trafs, (String) contenu, (Integer) debut, (Integer) fin);
            }
        });
        TrafFragment choisi = null;
        for (TrafFragment traf : trafs) {
            Piste piste = pistes.get(traf.getId());
            // The first traf whose track has handler type vide wins; tracks not described in moov
            // never match.
            if (EqualsUtil.areEqual(piste != null ? piste.getGenre() : null, "vide")) {
                choisi = traf;
                break;
            }
        }
        if (choisi == null) {
            choisi = CollectionUtils.firstOrNull(trafs);
            // A moof with no traf gives a start and duration of 0.
            if (choisi == null) return new Pair(0L, 0L);
        }
        Piste piste = pistes.get(choisi.getId());
        if (piste != null) {
            long echelle = piste.getEchelle();
            // A timescale of 0, or a track missing from pistes, falls through to (0, 0).
            if (echelle > 0L) {
                // Converts track units to µs: base 180,000 and duree 180,000 at timescale 90,000
                // give 2,000,000 µs each; integer division truncates any remainder.
                Long base = choisi.getBase() * 1000000L / echelle;
                Long duree = choisi.getDuree() * 1000000L / echelle;
                return new Pair(base, duree);
            }
        }
        return new Pair(0L, 0L);
    }

    private static Unit lireMoofEnfant(DecoupeurFmp4 fmp, byte[] b, ArrayList<TrafFragment> trafs, String type,
            int d, int f) {
        // Children of moof other than traf, such as mfhd, are ignored.
        if (!type.equals("traf")) return Unit.INSTANCE;
        final Ref.LongRef id = new Ref.LongRef();
        id.element = -1L;
        final Ref.LongRef dureeParDefaut = new Ref.LongRef();
        // A value of -1 means tfhd gave no default duration, which makes trun fall back to the
        // trex default of the track.
        dureeParDefaut.element = -1L;
        final Ref.LongRef base = new Ref.LongRef();
        final Ref.LongRef duree = new Ref.LongRef();
        fmp.enfants(b, d, f, new Function3() {
            @Override
            public Unit invoke(Object contenu, Object debut, Object fin) {
                return DecoupeurFmp4.lireTrafEnfant(fmp, b, id, dureeParDefaut, base, duree, (String) contenu, (Integer) debut, (Integer) fin);
            }
        });
        // Added even when there is no tfhd; id then stays -1 and matches no track.
        trafs.add(new TrafFragment(id.element, base.element, duree.element));
        return Unit.INSTANCE;
    }

    /** tfhd : piste et durée par défaut ; tfdt : début ; trun : somme des durées. */
    private static Unit lireTrafEnfant(DecoupeurFmp4 fmp, byte[] b, Ref.LongRef id, Ref.LongRef dureeParDefaut,
            Ref.LongRef base, Ref.LongRef duree, String type, int d, int f) {
        switch (type) {
            case "tfhd": {
                // The flags are read as a 32-bit word that includes the version byte; the masks
                // test only the low flag bits.
                long drapeaux = fmp.u32(b, d);
                id.element = fmp.u32(b, d + 4);
                int p = d + 8;
                // Optional fields after the track ID: base data offset (8 bytes, flag 1), sample
                // description index (4 bytes, flag 2), then default sample duration (flag 8).
                // Flags 0x08 put the duration at d+8; flags 0x0B put it at d+20.
                if ((drapeaux & 1L) != 0L) p = d + 16;
                if ((drapeaux & 2L) != 0L) p += 4;
                if ((drapeaux & 8L) != 0L) dureeParDefaut.element = fmp.u32(b, p);
                break;
            }
            case "tfdt":
                // Version 1 stores the decode time on 64 bits.
                base.element = b[d] == 1 ? fmp.u64(b, d + 4) : fmp.u32(b, d + 4);
                break;
            case "trun": {
                long drapeaux = fmp.u32(b, d);
                int nombre = (int) fmp.u32(b, d + 4);
                int p = d + 8;
                // Flag 1 adds a 4-byte data offset, and flag 4 a 4-byte first-sample-flags field,
                // before the per-sample records.
                if ((drapeaux & 1L) != 0L) p = d + 12;
                if ((drapeaux & 4L) != 0L) p += 4;
                boolean avecDuree = (drapeaux & 0x100L) != 0L;
                // Record stride is 4 bytes for each of duration, size, flags and composition
                // offset whose flag (0x100, 0x200, 0x400, 0x800) is set; duration and size alone
                // give 8.
                int pas = (avecDuree ? 4 : 0) + ((drapeaux & 0x200L) != 0L ? 4 : 0)
                        + ((drapeaux & 0x400L) != 0L ? 4 : 0) + ((drapeaux & 0x800L) != 0L ? 4 : 0);
                if (avecDuree) {
                    // Caps the count to the records that fit before f; pas is at least 4 here
                    // because the duration flag is set.
                    int lisibles = f > p ? (f - p) / pas : 0;
                    int compte = Math.min(nombre, lisibles);
                    for (int n = 0; n < compte; n++) {
                        // Durations are added to the running total, so several trun boxes in one
                        // traf add up to one duration.
                        duree.element += fmp.u32(b, n * pas + p);
                    }
                } else {
                    // Without per-sample durations, each sample takes the tfhd default, then the
                    // trex default of the track, then 0; for example, 48 samples of 1,024 add
                    // 49,152.
                    long parEchantillon = 0L;
                    if (dureeParDefaut.element >= 0L) {
                        parEchantillon = dureeParDefaut.element;
                    } else {
                        Piste piste = fmp.pistes.get(id.element);
                        if (piste != null) parEchantillon = piste.getDureeParDefaut();
                    }
                    duree.element = parEchantillon * nombre + duree.element;
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }

    private long u32(byte[] b, int i) {
        // Reads past the end of the array give 0 instead of an exception, so fields of a truncated
        // box read as zero.
        if (i + 4 > b.length) return 0;
        // Unsigned big-endian: masking with 0xFF stops sign extension of each byte.
        return ((long) (b[i] & 0xFF) << 24)
                | ((long) (b[i + 1] & 0xFF) << 16)
                | ((long) (b[i + 2] & 0xFF) << 8)
                | (b[i + 3] & 0xFF);
    }

    private long u64(byte[] b, int i) {
        // The high word comes first, in big-endian order.
        return (u32(b, i) << 32) | u32(b, i + 4);
    }

    /**
     * Per-track data gathered from moov: timescale from mdhd, handler type from hdlr and default
     * sample duration from trex. The fields are mutable because trak and trex fill them
     * separately.
     */
    public static final class Piste {


        public Piste() {
            // A timescale of 0 makes lireMoof report zero times until mdhd sets a real one.
            this(0,"",0);
        }

        public Piste(long echelle, String genre, long dureeParDefaut) {
            this.echelle = echelle;
            this.genre = genre;
            this.dureeParDefaut = dureeParDefaut;
        }

        public long getDureeParDefaut() {
            return dureeParDefaut;
        }

        public long getEchelle() {
            return echelle;
        }

        public String getGenre() {
            return genre;
        }

        public void setDureeParDefaut(long dureeParDefaut) {
            this.dureeParDefaut = dureeParDefaut;
        }

        public void setEchelle(long echelle) {
            this.echelle = echelle;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        private long echelle;
        private String genre;
        private long dureeParDefaut;
    }
}
