/*
 * Turns the engine's synchronisation mode and the player's current state into text and signals for
 * diagnostics and monitoring. Each function reads the engine's mode, settings, diagnostic data and
 * player, then passes the result on. One sends a word derived from the mode to the journal and
 * display cadence. Another rewrites and extends the list of diagnostic lines, and another hands
 * the tunnel monitor a timestamped "playback expected" flag. All state is read through the
 * engine's getters, so callers only need a fully built engine with a player.
 */
package com.quavolix.app.vod.player;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.os.SystemClock;

import com.quavolix.app.equalizer.EqualizerAudioProcessor;
import com.quavolix.app.equalizer.EqualizerRenderersFactory;
import com.quavolix.app.equalizer.StereoPourTunnel;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.moteur.InfoFlux;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;
import unnamed.ArrayUtils;

public final class VodPlayerSynchroKt {

    /**
     * The mode's journal word is written to both the journal and the cadence, and each target is
     * skipped when absent. Measured images is the inverse of the tunnel flag, so tunnel mode is
     * always recorded as not measuring frames.
     */
    public static final void noterModeAuJournal(VodPlayerEngine vodPlayerEngine) {
        vodPlayerEngine.getClass();
        String d = RegleTunnel.INSTANCE.motJournal(vodPlayerEngine.getModeSynchro$app());
        PlaybackJournal journal = vodPlayerEngine.getJournal$app();
        if (journal != null) {
            journal.setSynchro(d);
        }
        PlaybackJournal journal2 = vodPlayerEngine.getJournal$app();
        if (journal2 != null) {
            journal2.setImagesMesurees(!vodPlayerEngine.getModeSynchro$app().getTunnel());
        }
        CadenceAffichage cadence = vodPlayerEngine.getCadence$app();
        if (cadence != null) {
            cadence.setSynchro(d);
        }
    }

    /**
     * Combines the format's mime type and encoding with the ampDecoding setting and passes them to
     * RegleTunnel.signatureSon, so the setting is part of the signature as well as the format.
     */
    public static final String signatureSon(VodPlayerEngine vodPlayerEngine, Format format) {
        vodPlayerEngine.getClass();
        format.getClass();
        return RegleTunnel.INSTANCE.signatureSon(format.sampleMimeType, format.pcmEncoding, vodPlayerEngine.getReglages$app().ampDecoding());
    }

    /**
     * Returns a new list and leaves the input unchanged. First the dropped-frames line is reworded
     * in tunnel mode. Then the mode line and the InfosSynchro lines are inserted after the first
     * line.
     */
    public static final List<String> avecSynchronisation(VodPlayerEngine vodPlayerEngine, List<String> list) {
        vodPlayerEngine.getClass();
        list.getClass();
        RegleTunnel.Mode modeSynchro$app = vodPlayerEngine.getModeSynchro$app();
        Tr tr = Tr.INSTANCE;
        // Start of the translated dropped-frames line, used to recognise it below
        String framesPrefix = StringUtils.substringBefore(tr.f("Images perdues : %1$d · erreurs de décodage : %2$d", 0, 0), '0');
        // The list size, or 10 if it is unknown, only sets the initial capacity.
        ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(list, 10));
        for (String str : list) {
            if (modeSynchro$app.getTunnel() && StringUtils.startsWith(str, framesPrefix, false)) {
                // In tunnel mode the dropped-frame count is not measured
                Pattern digits = Pattern.compile("\\d+");
                digits.getClass();
                String replacement = Tr.INSTANCE.t("non mesurées en mode tunnel");
                replacement.getClass();
                // replaceFirst replaces only the first run of digits, which is the dropped-frames
                // count, so the decoding-error count stays. For example, "Images perdues : 12 ·
                // erreurs de décodage : 3" becomes "Images perdues : non mesurées en mode tunnel ·
                // erreurs de décodage : 3".
                str = digits.matcher(str).replaceFirst(replacement);
                str.getClass();
            }
            arrayList.add(str);
        }
        ArrayList arrayList2 = new ArrayList(arrayList);
        InfosSynchro infosSynchro = InfosSynchro.INSTANCE;
        boolean tunnel = modeSynchro$app.getTunnel();
        String decodeurAudio = vodPlayerEngine.getDiagnostic$app().getDecodeurAudio();
        EqualizerRenderersFactory.Companion companion = EqualizerRenderersFactory.Companion;
        ExoPlayerImpl player = (ExoPlayerImpl) vodPlayerEngine.getPlayer();
        // The player's audio format is read only after this thread check, so this function must
        // run on the player's application thread.
        player.verifyApplicationThread();
        Format format = player.audioFormat;
        // A null mime type is passed when there is no audio format. The result is thrown away at
        // the null check below in that case anyway.
        InfosSynchro.Son son = infosSynchro.son(tunnel, decodeurAudio, companion.isPassthroughFormat(format != null ? format.sampleMimeType : null));
        String decodeurVideo = vodPlayerEngine.getDiagnostic$app().getDecodeurVideo();
        Boolean estLogiciel = decodeurVideo != null ? InfoFlux.INSTANCE.estLogiciel(decodeurVideo) : null;
        // Null means "not reported", which happens while ampDecoding is on. Otherwise the value is
        // true only when the equalizer status is ACTIVE.
        Boolean equalizerActive = vodPlayerEngine.getReglages$app().ampDecoding() ? null
                : Boolean.valueOf(vodPlayerEngine.getEqualizer$app().getStatus() == EqualizerAudioProcessor.Status.ACTIVE);
        ExoPlayerImpl player2 = (ExoPlayerImpl) vodPlayerEngine.getPlayer();
        player2.verifyApplicationThread();
        // With no audio format at all, no sound facts are given to InfosSynchro.
        if (player2.audioFormat == null) {
            son = null;
        }
        CadenceAffichage cadence = vodPlayerEngine.getCadence$app();
        InfosSynchro.Cadence etat = cadence != null ? cadence.getEtat() : null;
        SurveillanceTunnel.Cause causeRetour$app = vodPlayerEngine.getCauseRetour$app();
        int audioDelayMs = vodPlayerEngine.getReglages$app().audioDelayMs();
        StereoPourTunnel stereoTunnel$app = vodPlayerEngine.getStereoTunnel$app();
        InfosSynchro.Faits faits = new InfosSynchro.Faits(modeSynchro$app, estLogiciel, son, etat, causeRetour$app, equalizerActive, audioDelayMs, stereoTunnel$app != null && stereoTunnel$app.getEnService());
        TextesSynchro textesSynchro = TextesSynchro.INSTANCE;
        List<String> lignes = infosSynchro.lignes(faits, textesSynchro);
        // The insert position is min(size, 1): after the first line, or at 0 for an empty list.
        // For example, ["A", "B"] becomes ["A", mode line, InfosSynchro lines…, "B"].
        int size = arrayList2.size();
        if (size > 1) {
            size = 1;
        }
        arrayList2.addAll(size, CollectionUtils.plus(ArrayUtils.listOf(RegleTunnel.INSTANCE.ligne(modeSynchro$app, textesSynchro)), lignes));
        return arrayList2;
    }

    /**
     * Keeps only the groups whose media type equals trackType, in their original order. Returns
     * null when no group of that type has a selected track.
     */
    public static final Format formatChoisi(VodPlayerEngine vodPlayerEngine, Tracks tracks, int trackType) {
        vodPlayerEngine.getClass();
        tracks.getClass();
        List<Tracks.Group> groups = tracks.groups;
        groups.getClass();
        ArrayList arrayList = new ArrayList();
        for (Tracks.Group group : groups) {
            if (group.mediaTrackGroup.type == trackType) {
                arrayList.add(group);
            }
        }
        // Format of the first selected track among the groups of that type
        Iterator groupIterator = arrayList.iterator();
        while (groupIterator.hasNext()) {
            Tracks.Group group2 = (Tracks.Group) groupIterator.next();
            int length = group2.length;
            // Scans the indices 0 to length-1 for the first one whose selected flag is set. If
            // none is set, the group gives no format and the next group is tried.
            Iterator indices = MathUtils.until(0, length).iterator();
            Object selectedIndex;
            while (true) {
                if (!indices.hasNext()) {
                    selectedIndex = null;
                    break;
                }
                Object next = indices.next();
                if (group2.trackSelected[((Number) next).intValue()]) {
                    selectedIndex = next;
                    break;
                }
            }
            Integer index = (Integer) selectedIndex;
            Format trackFormat = index != null ? group2.getTrackFormat(index.intValue()) : null;
            if (trackFormat != null) {
                return trackFormat;
            }
        }
        return null;
    }

    /**
     * Playback counts as expected only when the state is 3, playWhenReady is set and the
     * suppression reason is 0. elapsedRealtime is a monotonic clock, so the monitor's timing is
     * not affected by changes to the wall clock.
     */
    public static final void majLectureAttendue(VodPlayerEngine vodPlayerEngine) {
        vodPlayerEngine.getClass();
        vodPlayerEngine.getSurveillanceTunnel$app().lectureAttendue(SystemClock.elapsedRealtime(), ((ExoPlayerImpl) vodPlayerEngine.getPlayer()).getPlaybackState() == 3 && ((ExoPlayerImpl) vodPlayerEngine.getPlayer()).getPlayWhenReady() && ((ExoPlayerImpl) vodPlayerEngine.getPlayer()).getPlaybackSuppressionReason() == 0);
    }
}
