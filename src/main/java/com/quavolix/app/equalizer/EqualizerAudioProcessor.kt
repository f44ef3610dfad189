/*
 * Equalizes decoded PCM audio inside the player's audio chain, and passes it through untouched
 * when the equalizer is disabled, flat, unsupported or failed. onConfigure decides for each format
 * whether processing runs and sets status. queueInput then asks currentBank for a filter bank
 * built from the latest settings given to update, and feeds every sample through it into the
 * output buffer. The bank, its gains and its format survive across calls: onFlush keeps them only
 * when VidageSon judges the flush to be inside the same stream and format, and onReset drops them.
 * problemText and engineText turn status into display text.
 */
package com.quavolix.app.equalizer

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor

import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Égaliseur appliqué au son PCM décodé avant sa sortie.
 *
 * Le banc de filtres (`EqualizerFilterBank`) est bâti au format qui entre et gardé d'un vidage
 * à l'autre tant que le flux continue dans le même format (`VidageSon`).
 */
class EqualizerAudioProcessor(
    private val onError: (Throwable) -> Unit = {},
) : BaseAudioProcessor() {
    // WAITING holds until the first configure and again after onReset; FAILED holds until
    // onConfigure runs again.
    enum class Status { WAITING, BYPASSED, UNSUPPORTED_FORMAT, ACTIVE, FAILED }

    // Written by the audio callbacks and read by problemText and engineText; @Volatile makes each
    // write visible to other threads.
    @Volatile var status: Status = Status.WAITING
        private set

    /** Vrai quand c'est l'ampli qui décode le son : le traitement est alors contourné. */
    @Volatile var ampDecoding: Boolean = false

    // Disabled until update is called, so any configure before then bypasses.
    @Volatile private var requested: EqualizerSettings.State = EqualizerSettings.State(
        enabled = false,
        presetId = EqualizerPresets.NORMAL,
        gains = EqualizerPresets.PRESETS.first().gains,
    )

    private var bank: EqualizerFilterBank? = null
    // Gains the current bank was built with; currentBank compares them by list equality and
    // rebuilds on any difference.
    private var bankGains: List<Int>? = null
    /** Le format pour lequel le banc a été bâti. */
    private var bankFormat: VidageSon.Format? = null
    // These three feed VidageSon.vraiDebut at the next flush: whether end of stream was queued,
    // whether a non-empty buffer arrived, and the format seen at the previous flush.
    private var finDemandee = false
    private var donnees = false
    private var formatVu: VidageSon.Format? = null

    // Processing needs enabled settings and no amp decoding at configure time; changing either
    // later does not reconfigure, which is why the BYPASSED text asks for a new playback.
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Seuls les codages PCM 2 (16 bits) et 4 (flottant) sont traités.
        if (inputAudioFormat.encoding != 2 && inputAudioFormat.encoding != 4) {
            status = Status.UNSUPPORTED_FORMAT
            return AudioProcessor.AudioFormat.NOT_SET
        }
        return if (requested.enabled && !ampDecoding) {
            status = Status.ACTIVE
            inputAudioFormat
        } else {
            status = Status.BYPASSED
            AudioProcessor.AudioFormat.NOT_SET
        }
    }

    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        // Le banc n'est gardé que si le vidage ne commence pas un nouveau flux et que le format
        // qui entre est celui pour lequel il a été bâti.
        val entree = VidageSon.Format(
            inputAudioFormat.sampleRate,
            inputAudioFormat.channelCount,
            inputAudioFormat.encoding,
        )
        // Example: with end of stream queued, data received, the same format at both flushes and a
        // nonzero position, vraiDebut is false, so the bank survives if bankFormat matches too.
        val vraiDebut = VidageSon.vraiDebut(finDemandee, donnees, formatVu, entree, streamMetadata.positionOffsetUs)
        finDemandee = false
        donnees = false
        formatVu = entree
        if (!VidageSon.garderFiltres(vraiDebut, bankFormat, entree)) {
            bank = null
            bankGains = null
        }
    }

    override fun onQueueEndOfStream() {
        finDemandee = true
    }

    override fun onReset() {
        bank = null
        bankGains = null
        bankFormat = null
        finDemandee = false
        donnees = false
        formatVu = null
        status = Status.WAITING
    }

    override fun getDurationAfterProcessorApplied(durationUs: Long): Long = durationUs

    // Fills an output buffer of the same size, either as a plain copy or as filtered samples read
    // in native byte order.
    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        // An empty buffer leaves donnees untouched and produces no output.
        if (remaining == 0) return
        donnees = true
        // Saved so the failure path can rewind and copy the original bytes.
        val start = inputBuffer.position()
        val output = replaceOutputBuffer(remaining)
        try {
            val activeBank = currentBank()
            if (activeBank == null) {
                output.put(inputBuffer)
            } else {
                // Called once per buffer, before its first sample goes through process.
                activeBank.resetChannel()
                val order = ByteOrder.nativeOrder()
                inputBuffer.order(order)
                val encoding = inputAudioFormat.encoding
                // 4 : PCM flottant ; sinon PCM 16 bits.
                if (encoding == 4) {
                    while (inputBuffer.remaining() >= 4) {
                        val value = activeBank.process(inputBuffer.float.toDouble())
                        output.putFloat(value.coerceIn(-1.0, 1.0).toFloat())
                    }
                } else {
                    while (inputBuffer.remaining() >= 2) {
                        // Example: -32768 becomes -1.0; a filtered -1.2 gives -39320.4, which
                        // truncates to -39320 and is clamped to -32768.
                        val value = activeBank.process(inputBuffer.short / 32768.0)
                        val pcm = (value * 32767.0).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        output.putShort(pcm.toShort())
                    }
                }
                // Bytes left over that are shorter than one sample are copied unchanged, so the
                // output length always equals the input length.
                while (inputBuffer.hasRemaining()) {
                    output.put(inputBuffer.get())
                }
            }
        } catch (error: Throwable) {
            // Le son d'origine repart tel quel jusqu'à la prochaine configuration.
            status = Status.FAILED
            // With status FAILED, currentBank returns null, so later buffers are copied through.
            bank = null
            inputBuffer.position(start)
            // Discards any samples already written, so the whole original buffer replaces them.
            output.clear()
            output.put(inputBuffer)
            // A throwing callback is caught and logged, so it cannot escape queueInput.
            runCatching { onError(error) }.onFailure { erreur ->
                Erreurs.noter("equalizer", "signaler l'erreur de calcul du son", erreur)
            }
        }
        // Makes the output readable from position 0.
        output.flip()
    }

    // Returns null (plain copy) unless status is ACTIVE, the settings are enabled and at least one
    // gain is non-zero, so turning the equalizer off or picking a flat preset during playback
    // takes effect from the next buffer. The bank is rebuilt on any gain change, with a channel
    // count of at least 1, and its format is recorded for onFlush.
    private fun currentBank(): EqualizerFilterBank? {
        if (status != Status.ACTIVE) return null
        val state = requested
        if (!state.enabled || state.gains.none { it != 0 }) {
            return null
        }
        if (bank == null || bankGains != state.gains) {
            bank = EqualizerFilterBank(inputAudioFormat.sampleRate, inputAudioFormat.channelCount.coerceAtLeast(1), state.gains)
            bankGains = state.gains
            bankFormat = VidageSon.Format(
                inputAudioFormat.sampleRate, inputAudioFormat.channelCount, inputAudioFormat.encoding,
            )
        }
        return bank
    }

    /** `null` si le traitement travaille ; sinon le motif à afficher. */
    fun problemText(codec: String? = null): String? {
        // The codec only matters while WAITING; it separates a passthrough format the box cannot
        // decode from one that started out bypassed because the equalizer was off.
        val passthroughFormat = EqualizerRenderersFactory.isPassthroughFormat(codec)
        return when (status) {
            Status.ACTIVE -> null
            Status.BYPASSED -> Tr.t("égaliseur activé pendant la lecture : il s’appliquera dès la prochaine lecture (film, épisode, replay ou changement de chaîne)")
            Status.WAITING -> when {
                passthroughFormat && !EqualizerRenderersFactory.canDecode(codec) -> Tr.f("son %1\$s envoyé tel quel à l’ampli : la box ne sait pas le décoder, réglez le son sur l’ampli", label(codec))
                passthroughFormat -> Tr.f("son %1\$s envoyé tel quel à l’ampli car l’égaliseur était désactivé au début de la lecture : changez de chaîne ou relancez la lecture pour que la box le décode et que l’égaliseur agisse", label(codec))
                else -> Tr.t("lecture pas encore commencée")
            }
            Status.UNSUPPORTED_FORMAT -> Tr.t("ce format de son ne peut pas être modifié")
            Status.FAILED -> Tr.t("erreur de calcul, son d’origine rétabli jusqu’à la prochaine lecture")
        }
    }

    // Every codec not listed, null included, is labelled DTS.
    private fun label(codec: String?): String = when (codec?.lowercase()) {
        "audio/ac3" -> "AC3"
        "audio/eac3", "audio/eac3-joc" -> "E-AC3"
        "audio/true-hd" -> "TrueHD"
        "audio/ac4" -> "AC-4"
        else -> "DTS"
    }

    // While ACTIVE, the new state applies from the next buffer; enabling during BYPASSED waits for
    // the next configure.
    fun update(state: EqualizerSettings.State) {
        requested = state
    }

    // Non-null only while processing runs.
    fun engineText(): String? = if (status == Status.ACTIVE) Tr.t("traitement du son quavoLix") else null
}
