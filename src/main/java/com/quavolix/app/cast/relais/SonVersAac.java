/*
 * Turns compressed audio samples into stereo AAC frames. echantillon feeds each sample to the
 * FFmpeg decoder, and viderDecodeur pulls the decoded PCM out. pcm converts that PCM to 16-bit
 * stereo and routes it either through the voice processor, when that processor accepted the
 * format, or straight to encoder, which slices it into the AAC encoder. viderEncodeur then hands
 * each AAC frame to the sortie callback. Encoder timestamps are rebuilt from premierUs plus the
 * number of stereo frames queued, so the clock depends only on the amount of audio sent. The
 * expected call order is the constructor, any number of echantillon calls, terminer to flush every
 * stage, then liberer.
 */
package com.quavolix.app.cast.relais;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.decoder.ffmpeg.FfmpegAudioDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.common.Format;

/**
 * Décode le son d'une version (FFmpeg) et le ré-encode en AAC stéréo.
 *
 * Sur demande, les voix sont renforcées par un processeur audio avant l'encodage.
 * Les trames AAC ressortent par le rappel sortie(buffer, timeUs).
 */
public final class SonVersAac {
    private final FfmpegAudioDecoder decodeur;
    private final MediaCodec encodeur;
    /**
     * Shared by every dequeueOutputBuffer call in viderEncodeur and read only right after the call
     * that filled it.
     */
    private final MediaCodec.BufferInfo infoSortie = new MediaCodec.BufferInfo();
    /** Fréquence (échantillons/s) du son décodé et de l'AAC produit. */
    private final int frequence;
    /**
     * Null when the feature is off; even when set, it is only used while voixActives is true.
     */
    private final AudioProcessor voixClaires;
    /**
     * Receives each AAC frame as its own heap copy together with its presentation time in
     * microseconds.
     */
    private final Function2 sortie;

    /** Moment (µs) du premier échantillon, pour étiqueter l'horloge des trames AAC (-9223372036854775807L tant qu'inconnu). */
    private long premierUs = -9223372036854775807L;
    /** Nombre d'échantillons/canal déjà encodés (sert à avancer l'horloge en µs). */
    private long tramesEncodees = 0;
    /** Faux si les voix claires n'ont pas pu s'activer (la piste audio passe telle quelle). */
    private boolean voixActives;

    /**
     * @param frequence fréquence du son décodé, reprise pour l'encodeur AAC.
     * @param voixClaires processeur prêt à l'emploi ou null si la fonction est coupée.
     */
    public SonVersAac(@NonNull Format formatAudio, int frequence,
                      AudioProcessor voixClaires,
                      @NonNull Function2<ByteBuffer, Long, Unit> sortie) {
        FfmpegAudioDecoder decodeurCree = null;
        MediaCodec encodeurCree = null;
        try {
            this.frequence = frequence;
            this.voixClaires = voixClaires;
            this.sortie = sortie;
            // A non-positive maximum input size in the format falls back to 65536 bytes for the
            // decoder's input buffers.
            int tailleEntree = formatAudio.maxInputSize <= 0 ? 65536 : formatAudio.maxInputSize;
            // Décodage : PCM 16 bits dans des tampons de sortie natifs (directs).
            decodeurCree = new FfmpegAudioDecoder(formatAudio, 16, 16, tailleEntree, false);
            this.decodeur = decodeurCree;
            MediaCodec encodeur = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            this.encodeur = encodeur;
            encodeurCree = encodeur;
            // The output is always two channels at the decoded rate, because pcm converts every
            // decoded buffer to stereo before it reaches the encoder.
            MediaFormat formatOut = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, frequence, 2);
            formatOut.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            formatOut.setInteger(MediaFormat.KEY_BIT_RATE, 192_000);
            // Each encoder input buffer is limited to 65536 bytes, so encoder splits larger PCM
            // chunks across several buffers.
            formatOut.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
            // No surface and no crypto are given, so the encoder takes plain byte buffers; start
            // must follow configure.
            encodeur.configure(formatOut, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encodeur.start();

            // Voix claires : activées si le processeur accepte ce format
            // (canaux/fréquence pris en charge). Sinon on laisse passer la
            // piste audio sans renfort (jamais d'encodage refusé).
            if (voixClaires != null) {
                AudioProcessor.AudioFormat formatAccepte;
                try {
                    // An exception from configure is treated like a refusal, so a processor
                    // problem never makes the constructor fail.
                    formatAccepte = voixClaires.configure(new AudioProcessor.AudioFormat(frequence, 2, 2));
                } catch (Throwable t) {
                    formatAccepte = null;
                }
                // Both an accepted format and isActive are required; otherwise voixActives stays
                // false and pcm sends audio straight to the encoder.
                boolean actives = formatAccepte != null && voixClaires.isActive();
                this.voixActives = actives;
                if (actives) {
                    // Flushed once after configuration so the processor starts empty before the
                    // first queueInput.
                    voixClaires.flush(AudioProcessor.StreamMetadata.DEFAULT);
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the constructor unchanged through relancer.
            try { if (decodeurCree != null) decodeurCree.release(); } catch (Throwable e) { }
            try { if (encodeurCree != null) encodeurCree.release(); } catch (Throwable e) { }
            throw relancer(t);
        }
    }

    /**
     * Pousse un échantillon compressé au décodeur et transmet l'AAC produit
     * via le rappel sortie. Attend qu'une entrée du décodeur se libère.
     */
    @WorkerThread
    public final void echantillon(@NonNull byte[] donnees, int nombre,
                                  long moment) {
        try {
            // With no free decoder input, the decoder output is drained, which also feeds the
            // encoder and frees inputs, then the dequeue is retried every 2 ms with no retry
            // limit.
            DecoderInputBuffer entree = decodeur.dequeueInputBuffer();
            while (entree == null) {
                viderDecodeur();
                Thread.sleep(2);
                entree = decodeur.dequeueInputBuffer();
            }
            // Only the first nombre bytes of donnees are sent, and ensureSpaceForWrite is given that count
            // before the copy.
            entree.ensureSpaceForWrite(nombre);
            ByteBuffer tampon = entree.data;
            tampon.put(donnees, 0, nombre);
            // The sample time travels through the decoder, and pcm takes the first decoded time as
            // premierUs.
            entree.timeUs = moment;
            entree.flip();
            decodeur.queueInputBuffer(entree);
            // Draining after every queued sample keeps PCM and AAC flowing, instead of waiting
            // until no input is free.
            viderDecodeur();
        } catch (Throwable t) {
            throw relancer(t);
        }
    }

    /**
     * Flushes the stages in order so no queued audio is lost: decoder end of stream, then the
     * processor's remainder, then the encoder's end of stream. The decoder waits are bounded: 500
     * tries of 2 ms for a free input and 1000 empty polls for the last outputs.
     */
    @WorkerThread
    public final void terminer() throws InterruptedException {
        // 1) Fin du flux côté décodeur.
        DecoderInputBuffer fin = decodeur.dequeueInputBuffer();
        int essaisFin = 0;
        while (fin == null && essaisFin < 500) {
            viderDecodeur();
            Thread.sleep(2);
            fin = decodeur.dequeueInputBuffer();
            essaisFin++;
        }
        if (fin != null) {
            // Flag 4 marks this input as the last one; the loop below stops when an output carries
            // the same flag.
            fin.flags = 4;
            decodeur.queueInputBuffer(fin);
            boolean eos = false;
            int essais = 0;
            while (!eos && essais < 1000) {
                // Unlike viderDecodeur, this loop does not test shouldBeSkipped, so every output
                // without flag 4 goes to pcm.
                SimpleDecoderOutputBuffer sortieDecodee = decodeur.dequeueOutputBuffer();
                if (sortieDecodee == null) {
                    Thread.sleep(2);
                    essais++;
                    continue;
                }
                if (sortieDecodee.getFlag(4)) {
                    eos = true;
                } else {
                    pcm(sortieDecodee.data, sortieDecodee.timeUs);
                }
                // Every dequeued output, including the final one, is handed back to the decoder.
                sortieDecodee.release();
            }
        }
        // 2) Côté voix : on signale la fin et on encode ce que rend encore le processeur.
        if (voixActives) {
            if (voixClaires != null) {
                // queueEndOfStream comes before getOutput so the processor returns what it still
                // held; the copy is needed because the processor reuses its buffers.
                voixClaires.queueEndOfStream();
            }
            if (voixClaires != null) {
                ByteBuffer reste = voixClaires.getOutput();
                if (reste != null) {
                    encoder(copier(reste));
                }
            }
        }
        // 3) Fin du flux AAC.
        int idx = encodeur.dequeueInputBuffer(10_000);
        if (idx >= 0) {
            encodeur.queueInputBuffer(idx, 0, 0, tempsCourantUs(),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // Drain mode waits for the end-of-stream frame, up to 100 empty polls of 10 ms each.
        viderEncodeur(true);
    }

    /**
     * Each release sits in its own try block, so one failing step does not stop the rest; this can
     * run after terminer or after an exception.
     */
    @AnyThread
    public final void liberer() {
        try { decodeur.release(); } catch (Throwable t) { }
        try { encodeur.stop(); } catch (Throwable t) { }
        try { encodeur.release(); } catch (Throwable t) { }
        try { if (voixClaires != null) voixClaires.reset(); } catch (Throwable t) { }
    }

    /** Vide le décodeur : PCM → (voix) → encodeur. */
    private void viderDecodeur() {
        SimpleDecoderOutputBuffer sortieDecodee;
        // Loops until the decoder has no ready output; skipped buffers and the end marker are
        // released without being encoded.
        while ((sortieDecodee = decodeur.dequeueOutputBuffer()) != null) {
            if (!sortieDecodee.getFlag(4) && !sortieDecodee.shouldBeSkipped) {
                pcm(sortieDecodee.data, sortieDecodee.timeUs);
            }
            sortieDecodee.release();
        }
    }

    /**
     * Aiguille le PCM décodé, ramené en stéréo : si les voix claires sont actives,
     * il passe d'abord dans le processeur ; sinon il va droit à l'encodeur.
     */
    private void pcm(ByteBuffer donnees, long moment) {
        // An empty or null buffer returns before premierUs is set, so the clock starts at the
        // first non-empty PCM.
        if (donnees == null || !donnees.hasRemaining()) {
            return;
        }
        // Only the first decoded time is kept; later times are ignored, and tempsCourantUs
        // advances from this value by frame count.
        if (premierUs == -9223372036854775807L) {
            premierUs = moment;
        }
        // Toujours au moins un canal.
        int canaux = Math.max(1, decodeur.getChannelCount());
        // Reads little-endian 16-bit samples, and an odd trailing byte is dropped by the division.
        // For example, 4096 bytes give 2048 shorts, which is 1024 frames with 2 channels.
        short[] source = new short[donnees.remaining() / 2];
        donnees.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(source);
        // versStereo receives the interleaved samples and the channel count and returns the
        // samples that are encoded as two channels.
        short[] stereo = RegleSonRelais.INSTANCE.versStereo(source, canaux);
        // A direct buffer in native order, the same form that copier produces, is what both the
        // processor and the encoder receive.
        ByteBuffer pcmStereo = ByteBuffer.allocateDirect(stereo.length * 2)
                .order(ByteOrder.nativeOrder());
        pcmStereo.asShortBuffer().put(stereo);
        AudioProcessor voix = voixClaires;
        if (!voixActives || voix == null) {
            encoder(pcmStereo);
            return;
        }
        // Output is read in the same call as the input; anything the processor holds back is only
        // collected in terminer.
        voix.queueInput(pcmStereo);
        // Les tampons du processeur sont réutilisés au prochain appel :
        // on en fait une copie AVANT de les pousser à l'encodeur.
        ByteBuffer prete = voix.getOutput();
        encoder(copier(prete));
    }

    /**
     * Pousse le PCM à l'encodeur AAC (taille alignée sur 4 octets, une trame stéréo 16 bits).
     */
    private void encoder(ByteBuffer donnees) {
        // Loops until every byte is queued; when no input frees up within 10 ms, the output is
        // drained so the encoder can free inputs, then the dequeue is retried.
        while (donnees.hasRemaining()) {
            int entree = encodeur.dequeueInputBuffer(10_000);
            if (entree < 0) {
                viderEncodeur(false);
                continue;
            }
            ByteBuffer tampon = encodeur.getInputBuffer(entree);
            if (tampon == null) continue;
            tampon.clear();
            int aEnvoyer = Math.min(tampon.remaining(), donnees.remaining());
            // Rounds down to whole stereo 16-bit frames of 4 bytes; for example, 65535 available
            // bytes become 65532, which is 16383 frames.
            aEnvoyer = (aEnvoyer / 4) * 4;
            // Tranche : on copie cette plage puis on avance le curseur de la source.
            ByteBuffer tranche = donnees.duplicate();
            tranche.limit(tranche.position() + aEnvoyer);
            tampon.put(tranche);
            donnees.position(donnees.position() + aEnvoyer);
            // The timestamp is taken before tramesEncodees grows, so each buffer carries the time
            // of its first frame.
            encodeur.queueInputBuffer(entree, 0, aEnvoyer, tempsCourantUs(), 0);
            tramesEncodees += aEnvoyer / 4;
            viderEncodeur(false);
        }
    }

    /** ByteBuffer direct renvoyé par le processeur, copié avant réutilisation. */
    private static ByteBuffer copier(ByteBuffer source) {
        // Copies from the source's position to its limit, which moves the source position forward;
        // flip makes the copy readable from 0.
        ByteBuffer copie = ByteBuffer.allocateDirect(source.remaining())
                .order(ByteOrder.nativeOrder());
        copie.put(source);
        copie.flip();
        return copie;
    }

    private long tempsCourantUs() {
        // Before any PCM has arrived, the base is 0. For example, premierUs 1000000 with 48000
        // frames at frequence 48000 gives 2000000 µs; frequence must not be zero.
        long base = premierUs == -9223372036854775807L ? 0 : premierUs;
        return base + (tramesEncodees * 1_000_000L) / frequence;
    }

    /**
     * Without drainer, the poll does not wait and stops at the first empty answer. With drainer,
     * each poll waits 10 ms and up to 100 empty answers are tolerated, unless the end-of-stream
     * output comes first.
     */
    private void viderEncodeur(boolean drainer) {
        // Attentes vides tolérées quand on draine jusqu'à la fin du flux.
        int inactives = 0;
        while (true) {
            int indice = encodeur.dequeueOutputBuffer(
                    infoSortie, drainer ? 10_000 : 0);
            if (indice == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (drainer && inactives++ < 100) {
                    continue;
                }
                break;
            }
            // Other negative codes, such as a format or buffer change, are skipped and polling
            // goes on.
            if (indice < 0) {
                continue;
            }
            ByteBuffer tampon = encodeur.getOutputBuffer(indice);
            // Codec configuration data is not passed to sortie; only real AAC frames with a
            // non-zero size go out.
            boolean specificite = (infoSortie.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (tampon != null && infoSortie.size > 0 && !specificite) {
                tampon.position(infoSortie.offset);
                tampon.limit(infoSortie.offset + infoSortie.size);
                // Copied so the callback holds data that stays valid after releaseOutputBuffer
                // gives the codec buffer back.
                ByteBuffer copie = ByteBuffer.allocate(infoSortie.size);
                copie.put(tampon);
                copie.flip();
                sortie.invoke(copie, infoSortie.presentationTimeUs);
            }
            // The end flag is read before the release, and the loop ends after the last frame.
            boolean fin = (infoSortie.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            encodeur.releaseOutputBuffer(indice, false);
            if (fin) {
                break;
            }
        }
    }

    /** Relance l'erreur telle quelle, même vérifiée, sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancer(Throwable erreur) throws T {
        // The cast to the type parameter lets a checked exception pass without a throws clause,
        // and the RuntimeException return type lets callers write throw relancer(t).
        throw (T) erreur;
    }
}
