/*
 * Audio processor that measures each input buffer's mean power and keeps a smoothed average of it.
 * It then asks a decision function, given the current debt in microseconds, whether to cut frames,
 * request stretching or do nothing. It only acts once armed and configured for 16-bit or float
 * input; setDetteUs, setBandeUs and setRetraitsPermis feed it from outside, and getters expose the
 * debt, totals and flags. Removed frames are counted per flush cycle: onFlush folds the current
 * count into a carried total, and tramesSautees returns both. Any exception during measurement
 * sets panne, after which audio passes through unchanged until nouvelleLecture clears the flag.
 */
package com.quavolix.app.synchroimageson;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import unnamed.GroupedLambda;
import unnamed.MathUtils;
import unnamed.QuadFunction;
import kotlin.Unit;

/**
 * Processeur audio qui, pendant les passages assez calmes, retire des trames pour rattraper la dette de son.
 *
 * Il mesure la puissance de chaque tampon et la compare à sa moyenne glissante ; la décision de retirer, d’étirer ou de ne
 * rien faire est laissée à {@code decider}. Les trames retirées sont comptées pour que {@link ChaineSon} les ajoute à celles
 * sautées par la chaîne silence.
 */
public final class CorrectionSon extends BaseAudioProcessor {
    @Deprecated
    public static final long ECART_RETRAITS_NS = 1000000000L;
    @Deprecated
    public static final double MOYENNE_S = 4.0;
    @NotNull
    private final Function1 surErreur;
    @NotNull
    private final QuadFunction decider;
    @NotNull
    private final Function0 horlogeNs;
    /**
     * Set from outside; onConfigure only accepts a format while this is true.
     */
    private volatile boolean armee;
    private volatile boolean enService;
    private volatile boolean retraitsPermis;
    /**
     * Set by any exception during processing; it blocks both processing in queueInput and format
     * acceptance in onConfigure.
     */
    private volatile boolean panne;
    /**
     * Passed to the decision function and lowered by the duration of each removal.
     */
    private volatile long detteUs;
    private volatile long bandeUs;
    /**
     * Only set to true here, when the decision asks to stretch; it is cleared through the setter
     * or nouvelleLecture.
     */
    private volatile boolean etirementDemande;
    private volatile int nombreRetraits;
    private volatile long retireTotalUs;
    private volatile long tramesRetireesDepuisVidage;
    // Cumul des trames retirées avant les vidages précédents.
    private volatile long tramesAvantVidage;
    /**
     * Long.MIN_VALUE means no removal yet, which lets the first removal bypass the one-second
     * spacing.
     */
    private long dernierRetraitNs;
    private int canaux;
    private int frequence;
    private boolean flottant;
    /**
     * Negative means no average yet; the first measured buffer seeds it directly.
     */
    private double moyennePuissance;
    @NotNull
    private static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * @param surErreur Remonte une erreur survenue dans la correction.
     * @param decider Dit ce qu’il faut faire du retard au niveau de silence constaté.
     * @param horlogeNs L’horloge en nanosecondes, pour l’intervalle entre deux retraits.
     */
    public CorrectionSon(@NotNull Function1 surErreur, @NotNull QuadFunction decider, @NotNull Function0 horlogeNs) {
        super();
        surErreur.getClass();
        decider.getClass();
        horlogeNs.getClass();
        this.surErreur = surErreur;
        this.decider = decider;
        this.horlogeNs = horlogeNs;
        // Initial band given to the decision function until setBandeUs changes it.
        this.bandeUs = 41667L;
        this.moyennePuissance = -1.0;
        this.dernierRetraitNs = Long.MIN_VALUE;
    }

    // Les bits de "defauts" disent quels arguments prennent leur valeur par défaut.
    public CorrectionSon(Function1 surErreur, QuadFunction decider, Function0 horlogeNs, int defauts, DefaultConstructorMarker marqueur) {
        // Bit 1 defaults the error callback. Bit 2 defaults the decision function to
        // DetteSonCalme.decider through DeciderReference, and bit 4 defaults the clock to
        // System.nanoTime through HorlogeReference. The no-argument constructor passes 7 to
        // default all three.
        this((defauts & 1) != 0 ? new GroupedLambda((byte) 14) : surErreur,
                (defauts & 2) != 0 ? new DeciderReference(DetteSonCalme.INSTANCE) : decider,
                (defauts & 4) != 0 ? HorlogeReference.INSTANCE : horlogeNs);
    }

    public CorrectionSon() {
        this((Function1) null, (QuadFunction) null, (Function0) null, 7, (DefaultConstructorMarker) null);
    }

    private static final Unit ignorerErreurInterne(Throwable e) {
        e.getClass();
        return Unit.INSTANCE;
    }

    /**
     * Accepts any throwable and returns Unit, doing nothing beyond rejecting null.
     */
    public static Unit ignorerErreur(Throwable e) {
        return ignorerErreurInterne(e);
    }

    // région Signal

    private final double db(double puissance) {
        // Flooring at 1e-12 keeps log10 finite: silence gives -120 dB instead of negative
        // infinity.
        double lineaire = puissance < 1.0E-12 ? 1.0E-12 : puissance;
        return 10.0 * Math.log10(lineaire);
    }

    /** Mesure la puissance du tampon et, si la décision le demande, ressort les échantillons après retrait. Null si inchangé. */
    @Nullable
    private final float[] traiter(@NotNull ByteBuffer src) {
        int octets = this.flottant ? 4 : 2;
        // Counts whole frames only; for example, 4096 bytes of stereo 16-bit audio give 1024
        // frames, and trailing partial bytes are ignored.
        int trames = src.remaining() / (this.canaux * octets);
        if (trames <= 0) {
            return null;
        } else {
            int echantillons = trames * this.canaux;
            int depart = src.position();
            double sommeCarres = 0.0;

            for (int i = 0; i < echantillons; ++i) {
                float lu;
                if (this.flottant) {
                    lu = src.getFloat();
                } else {
                    // 16-bit samples are scaled to roughly [-1, 1) by dividing by 32768.
                    lu = (float) src.getShort() / 32768.0F;
                }

                double v = lu;
                sommeCarres += v * v;
            }

            double puissance = sommeCarres / (double) echantillons;
            double a = this.moyennePuissance;
            // The smoothing weight is the buffer duration over MOYENNE_S seconds. 1024 frames at
            // 48000 Hz last about 21.3 ms, giving alpha ≈ 0.0053; a buffer longer than four
            // seconds is clamped to alpha 1.
            double alpha = MathUtils.clamp((double) trames / (double) this.frequence / 4.0, 0.0, 1.0);
            // The average is updated before any early return, so it keeps tracking the signal even
            // while removals are not permitted.
            double x = a < (double) 0.0F ? puissance : a + (puissance - a) * alpha;
            this.moyennePuissance = x;
            if (!this.retraitsPermis) {
                return null;
            } else if (a < (double) 0.0F) {
                // The first buffer only seeds the average; no decision is taken without a previous
                // value.
                return null;
            } else {
                // Au moins ECART_RETRAITS_NS entre deux retraits.
                long maintenant = ((Number) this.horlogeNs.invoke()).longValue();
                long dernier = this.dernierRetraitNs;
                if (dernier != Long.MIN_VALUE && maintenant - dernier < (long) 1000000000) {
                    return null;
                } else {
                    // The decision sees the debt, this buffer's power in dB, the previous average
                    // in dB (before this buffer was folded in) and the band.
                    DetteSonCalme.Decision decision = (DetteSonCalme.Decision) this.decider.invoke(this.detteUs, this.db(puissance), this.db(a), this.bandeUs);
                    if (decision instanceof DetteSonCalme.Decision.Retirer) {
                        // The number of frames in 5000 µs at the current rate, at least 1; that is
                        // 240 at 48000 Hz. It is the minimum passed to Retrait.
                        int minimumRetrait = (int) ((long) this.frequence * 5000L / 1000000L);
                        if (minimumRetrait < 1) {
                            minimumRetrait = 1;
                        }

                        long freq = (long) this.frequence;
                        // Converts the requested microseconds to frames: 20000 µs at 48000 Hz
                        // gives 960 frames.
                        int demandeTrames = (int) (((DetteSonCalme.Decision.Retirer) decision).getUs() * freq / 1000000L);
                        // Removals shorter than 10000 µs worth of frames (480 at 48000 Hz) are
                        // skipped entirely, and no counter changes.
                        int minimumUtile = (int) ((long) this.frequence * 10000L / 1000000L);
                        // The request is capped by Retrait.maxi for this buffer's frame count.
                        int aRetirer = Math.min(demandeTrames, Retrait.INSTANCE.maxi(trames, minimumRetrait));
                        if (aRetirer < minimumUtile) {
                            return null;
                        } else {
                            ((Buffer) src).position(depart);
                            float[] tamponSortie = new float[echantillons];

                            int i;
                            for (i = 0; i < echantillons; ++i) {
                                float lu;
                                if (this.flottant) {
                                    lu = src.getFloat();
                                } else {
                                    lu = (float) src.getShort() / 32768.0F;
                                }

                                tamponSortie[i] = lu;
                            }

                            float[] echantillons_traites = Retrait.INSTANCE.couper(tamponSortie, this.canaux, aRetirer, minimumRetrait);
                            // The counters use the frames actually cut: 480 frames at 48000 Hz
                            // count as 10000 µs taken off the debt.
                            long retireUs = (long) aRetirer * 1000000L / (long) this.frequence;
                            this.tramesRetireesDepuisVidage += (long) aRetirer;
                            this.retireTotalUs += retireUs;
                            this.detteUs -= retireUs;
                            ++this.nombreRetraits;
                            // Only an actual removal restarts the one-second spacing; Etirer and
                            // Rien leave it untouched.
                            this.dernierRetraitNs = maintenant;
                            return echantillons_traites;
                        }
                    } else if (EqualsUtil.areEqual(decision, DetteSonCalme.Decision.Etirer.INSTANCE)) {
                        this.etirementDemande = true;
                        return null;
                    } else if (EqualsUtil.areEqual(decision, DetteSonCalme.Decision.Rien.INSTANCE)) {
                        return null;
                    } else {
                        ErreurImpossible.throwNoBranch();
                        return null;
                    }
                }
            }
        }
    }

    public final boolean getArmee() {
        return this.armee;
    }

    public final long getBandeUs() {
        return this.bandeUs;
    }

    public final long getDetteUs() {
        return this.detteUs;
    }

    @Override
    public long getDurationAfterProcessorApplied(long durationUs) {
        // Reports the duration unchanged; removed frames are reported through tramesSautees
        // instead.
        return durationUs;
    }

    public final boolean getEnService() {
        return this.enService;
    }

    public final boolean getEtirementDemande() {
        return this.etirementDemande;
    }

    public final int getNombreRetraits() {
        return this.nombreRetraits;
    }

    public final boolean getPanne() {
        return this.panne;
    }

    public final long getRetireTotalUs() {
        return this.retireTotalUs;
    }

    public final boolean getRetraitsPermis() {
        return this.retraitsPermis;
    }

    public final long getTramesRetireesDepuisVidage() {
        return this.tramesRetireesDepuisVidage;
    }

    // région Cycle de vie

    public final void nouvelleLecture() {
        // Resets per-playback state but leaves the flush counters, the power average and armee as
        // they are.
        this.panne = false;
        this.retraitsPermis = false;
        this.detteUs = 0L;
        this.etirementDemande = false;
        this.nombreRetraits = 0;
        this.retireTotalUs = 0L;
        this.dernierRetraitNs = Long.MIN_VALUE;
    }

    @Override
    @NotNull
    public AudioProcessor.AudioFormat onConfigure(@NotNull AudioProcessor.AudioFormat formatEntree) {
        formatEntree.getClass();
        // Because enService starts false and canaux starts at 0, any rejected format leaves
        // queueInput in pass-through.
        this.enService = false;
        this.canaux = 0;
        if (this.armee && !this.panne) {
            int encodage = formatEntree.encoding;
            // Only encodings 2 and 4 are accepted; the code reads 4 as 4-byte floats and 2 as
            // 16-bit shorts.
            if (encodage != 2 && encodage != 4) {
                AudioProcessor.AudioFormat aucun = AudioProcessor.AudioFormat.NOT_SET;
                aucun.getClass();
                return aucun;
            } else {
                int canaux = formatEntree.channelCount;
                if (canaux > 0 && formatEntree.sampleRate > 0) {
                    this.canaux = canaux;
                    this.frequence = formatEntree.sampleRate;
                    this.flottant = encodage == 4;
                    this.enService = true;
                    return formatEntree;
                } else {
                    AudioProcessor.AudioFormat aucun = AudioProcessor.AudioFormat.NOT_SET;
                    aucun.getClass();
                    return aucun;
                }
            }
        } else {
            AudioProcessor.AudioFormat aucun = AudioProcessor.AudioFormat.NOT_SET;
            aucun.getClass();
            return aucun;
        }
    }

    @Override
    public void onFlush() {
        // Moves the current cycle's count into the carried total, so tramesSautees keeps the same
        // value across a flush.
        this.tramesAvantVidage += this.tramesRetireesDepuisVidage;
        this.tramesRetireesDepuisVidage = 0L;
    }

    @Override
    public void onReset() {
        this.tramesRetireesDepuisVidage = 0L;
        this.tramesAvantVidage = 0L;
        // Forgets the average, so the next buffer seeds it afresh.
        this.moyennePuissance = -1.0;
        this.enService = false;
    }

    /**
     * Remet à zéro le cumul des trames retirées avant les vidages précédents.
     */
    public final void pointDeRepriseActif() {
        // After this, tramesSautees counts only the frames removed since the last flush.
        this.tramesAvantVidage = 0L;
    }

    // chemin audio

    @Override
    public void queueInput(@NotNull ByteBuffer inputBuffer) {
        inputBuffer.getClass();
        int avail = inputBuffer.remaining();
        if (avail == 0) {
            return;
        }

        float[] echantillons = null;
        if (this.canaux > 0 && !this.panne) {
            try {
                // Works on a duplicate in native byte order, so the measuring pass leaves
                // inputBuffer's position where it was, ready to be copied through when nothing is
                // cut.
                ByteBuffer copie = inputBuffer.duplicate().order(ByteOrder.nativeOrder());
                copie.getClass();
                ByteBuffer dup = copie;
                echantillons = this.traiter(dup);
            } catch (Throwable e) {
                // Une erreur met la correction en panne ; le son passe ensuite tel quel.
                this.panne = true;
                this.enService = false;

                try {
                    // Any exception from the callback itself is swallowed, so audio keeps flowing.
                    this.surErreur.invoke(e);
                } catch (Throwable ignoree) {
                }
            }
        }

        if (echantillons == null) {
            ByteBuffer out = this.replaceOutputBuffer(avail);
            out.getClass();
            // Copies the input unchanged; this also advances inputBuffer to its limit, marking it
            // consumed.
            out.put(inputBuffer);
            ((Buffer) out).flip();
        } else {
            ((Buffer) inputBuffer).position(inputBuffer.limit());
            int octets = this.flottant ? 4 : 2;
            ByteBuffer out = this.replaceOutputBuffer(echantillons.length * octets);
            out.getClass();
            ByteBuffer buffer = out;
            if (this.flottant) {
                for (float v : echantillons) {
                    buffer.putFloat(v);
                }
            } else {

                float minv, maxv;

                for (float v : echantillons) {
                    minv = (float) -32768;
                    maxv = (float) 32767;
                    // Scales back to 16 bits and clamps: 1.0 becomes 32768, which is clamped to
                    // 32767.
                    short court = (short) ((int) MathUtils.clamp(v * (float) 32768, minv, maxv));
                    buffer.putShort(court);
                }
            }

            ((Buffer) out).flip();
        }
    }

    public final void setArmee(boolean armee) {
        this.armee = armee;
    }

    public final void setBandeUs(long bandeUs) {
        this.bandeUs = bandeUs;
    }

    public final void setDetteUs(long detteUs) {
        this.detteUs = detteUs;
    }

    public final void setEtirementDemande(boolean etirementDemande) {
        this.etirementDemande = etirementDemande;
    }

    public final void setRetraitsPermis(boolean retraitsPermis) {
        this.retraitsPermis = retraitsPermis;
    }

    // région Bilan

    public final long tramesSautees() {
        // Frames removed before earlier flushes plus those removed since the last one; ChaineSon
        // adds this to the silence-skipped count.
        return this.tramesAvantVidage + this.tramesRetireesDepuisVidage;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker initMarker) {
            this();
        }
    }
}
