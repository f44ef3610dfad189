/*
 * Applies voix claires to 16-bit or float PCM output. onConfigure decides pass-through by
 * returning NOT_SET for other encodings, amp decoding or unhandled channel counts. queueInput
 * fetches the current calculation through calculAJour and either copies or processes each block. A
 * settings listener updates the volatile demande from outside the audio path. After an exception,
 * enEchec keeps audio unprocessed until onConfigure or onReset clears it.
 */
package com.quavolix.app.voixclaires;

import unnamed.ResultUtils;
import unnamed.MathUtils;
import unnamed.Failure;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.settings.SettingsStore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Unit;

/**
 * Les voix claires posées sur la sortie audio, en PCM 16 bits ou flottant. Le son passe tel quel
 * quand l’ampli décode, quand le nombre de canaux n’est pas traité, quand le niveau est neutre,
 * ou après une erreur de calcul (jusqu’à la prochaine configuration).
 */
public final class ProcesseurVoixClaires extends BaseAudioProcessor {

    private final Context appContext;

    private final ReglageVoixClaires reglage;

    /** Niveau demandé par le réglage, relu à chaque changement de celui-ci. */
    private volatile RegleVoixClaires.Niveau demande;

    private final SharedPreferences.OnSharedPreferenceChangeListener ecouteur;

    /**
     * Built lazily on the first active block. It is dropped on configure, reset and failure, so it
     * is rebuilt with the current rate and channel count.
     */
    private CalculVoixClaires calcul;

    /**
     * Latched by a failure in queueInput; while true, calculAJour returns null and audio passes
     * through.
     */
    private volatile boolean enEchec;

    /**
     * Grown only, never shrunk, and reused across blocks so most blocks allocate nothing.
     */
    private float[] echantillons;

    public ProcesseurVoixClaires(final Context context) {
        context.getClass();
        this.appContext = context.getApplicationContext();
        this.reglage = new ReglageVoixClaires(this.appContext);
        this.demande = this.reglage.niveauEffectif();
        this.ecouteur = this.reglage.ecouter(() -> suivreReglageLambda(this));
        this.echantillons = new float[0];
    }

    /**
     * Returns null for pass-through. With no calculation it creates one only for an active level.
     * With an existing one it pushes the latest level and skips processing when that level is
     * neutral, keeping the object for reuse.
     */
    private final CalculVoixClaires calculAJour() {
        if (this.enEchec) {
            return null;
        }
        final RegleVoixClaires.Niveau niveau = this.demande;
        CalculVoixClaires calculVoixClaires = this.calcul;
        if (calculVoixClaires == null) {
            if (!niveau.getActif()) {
                return null;
            }
            // Uses the input format accepted by the last onConfigure.
            this.calcul = calculVoixClaires = new CalculVoixClaires(this.inputAudioFormat.sampleRate, this.inputAudioFormat.channelCount, niveau);
        } else {
            calculVoixClaires.niveau(niveau);
            if (calculVoixClaires.estNeutre()) {
                return null;
            }
        }
        return calculVoixClaires;
    }

    /**
     * Runs on setting changes. On failure the error is logged and demande keeps its previous
     * level.
     */
    private final void suivreLeReglage() {
        Object resultat;
        try {
            this.reglage.egaliseurAllume();
            this.demande = this.reglage.niveauEffectif();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        final Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("voixclaires", "lire le réglage des voix claires", erreur);
        }
    }

    /**
     * Lit les échantillons en flottants, applique le calcul, puis les réécrit au format d’entrée ;
     * les octets d’une trame incomplète passent tels quels.
     */
    private final void traiter(final CalculVoixClaires calculVoixClaires, final ByteBuffer byteBuffer, final ByteBuffer byteBuffer2) {
        // Encoding 4 is read as float, anything else reaching here as 16-bit; onConfigure only
        // lets 2 and 4 through.
        final boolean virguleFlottante = this.inputAudioFormat.encoding == 4;
        final int n = this.inputAudioFormat.channelCount;
        // Counts whole frames only. Example: 1003 bytes of 16-bit stereo gives 1003/4 = 250
        // frames, so 500 samples, 1000 bytes; 3 bytes remain.
        final int limit = byteBuffer.remaining() / ((virguleFlottante ? 4 : 2) * n) * n;
        if (this.echantillons.length < limit) {
            this.echantillons = new float[limit];
        }
        byteBuffer.order(ByteOrder.nativeOrder());
        int i = 0;
        while (i < limit) {
            // Dividing a short by 32768 maps -32768..32767 to -1.0..about 0.99997.
            this.echantillons[i] = (virguleFlottante ? byteBuffer.getFloat() : (byteBuffer.getShort() / 32768.0f));
            ++i;
        }
        calculVoixClaires.traiter(this.echantillons, 0, limit);
        for (int j = 0; j < limit; ++j) {
            final float n2 = this.echantillons[j];
            if (virguleFlottante) {
                byteBuffer2.putFloat(n2);
            } else {
                // Scales back and clamps: a processed 1.0 gives 32768, clamped to 32767; -1.5
                // gives -49152, clamped to -32768.
                byteBuffer2.putShort((short) MathUtils.clamp(Math.round(n2 * 32768.0f), -32768, 32767));
            }
        }
        // The partial-frame tail, 3 bytes in the example above, is copied unchanged so the output
        // byte count equals the input.
        while (byteBuffer.hasRemaining()) {
            byteBuffer2.put(byteBuffer.get());
        }
    }

    private static final Unit suivreReglageLambda(final ProcesseurVoixClaires processeurVoixClaires) {
        processeurVoixClaires.suivreLeReglage();
        return Unit.INSTANCE;
    }

    /**
     * Sample count is unchanged by processing, so duration is too.
     */
    @Override
    public long getDurationAfterProcessorApplied(final long n) {
        return n;
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat format) {
        format.getClass();
        // A new format invalidates the calculation and gives a failed one a fresh try.
        this.calcul = null;
        this.enEchec = false;
        final int encodage = format.encoding;
        if (encodage != 2 && encodage != 4) {
            final AudioProcessor.AudioFormat e;
            (e = AudioProcessor.AudioFormat.NOT_SET).getClass();
            return e;
        }
        Object ampliDecode;
        try {
            ampliDecode = new SettingsStore(this.appContext).ampDecoding();
        } catch (Throwable t) {
            ampliDecode = new Failure(t);
        }
        final Throwable erreur = ResultUtils.exceptionOrNull(ampliDecode);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("voixclaires", "lire le réglage de l'ampli", erreur);
        }
        // A failed amp read counts as false, so processing can still go ahead when that setting is
        // unreadable.
        if (((Boolean) (ampliDecode instanceof Failure ? false : ampliDecode)).booleanValue()) {
            final AudioProcessor.AudioFormat e2;
            (e2 = AudioProcessor.AudioFormat.NOT_SET).getClass();
            return e2;
        }
        // NOT_SET also for channel counts the calculation does not list as handled.
        if (!CalculVoixClaires.Companion.getCANAUX_TRAITES().contains(format.channelCount)) {
            final AudioProcessor.AudioFormat e3;
            (e3 = AudioProcessor.AudioFormat.NOT_SET).getClass();
            return e3;
        }
        return format;
    }

    @Override
    public void onReset() {
        this.calcul = null;
        this.enEchec = false;
    }

    @Override
    public void queueInput(final ByteBuffer byteBuffer) {
        byteBuffer.getClass();
        // Empty input produces no output buffer at all.
        final int remaining = byteBuffer.remaining();
        if (remaining == 0) {
            return;
        }
        // Saved so a failure midway can rewind the input and resend the whole block raw.
        final int position = byteBuffer.position();
        // Output sized to the input, which both the copy and traiter fill exactly.
        final ByteBuffer replaceOutputBuffer = this.replaceOutputBuffer(remaining);
        replaceOutputBuffer.getClass();
        try {
            final CalculVoixClaires calculAJour = this.calculAJour();
            if (calculAJour == null) {
                replaceOutputBuffer.put(byteBuffer);
            } else {
                this.traiter(calculAJour, byteBuffer, replaceOutputBuffer);
            }
        } catch (final Throwable t) {
            // Le calcul reste coupé ; le bloc repart tel quel depuis le début.
            this.enEchec = true;
            this.calcul = null;
            ((Buffer) byteBuffer).position(position);
            ((Buffer) replaceOutputBuffer).clear();
            replaceOutputBuffer.put(byteBuffer);
            Erreurs.INSTANCE.noter("voixclaires", "calcul des voix claires", t);
        }
        ((Buffer) replaceOutputBuffer).flip();
    }
}
