/*
 * Decides what the TV page shows when the engine asks for another version of a channel.
 * `proposerAutreQualite` moves to the UI thread through an `AutreVersionAction`.
 * `proposerAutreQualiteSiPossible` then builds a chooser from the channel's other versions, or
 * falls back to the unreadable-image message. Picking a choice leads to `zapAutreVersion`, which
 * records the decoder outcome before zapping. The public static methods are thin entry points to
 * the private helpers.
 */
package com.quavolix.app.ui.tv;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.decodeur.GardienDecodeur;
import com.quavolix.app.decodeur.PropositionAutreVersion;
import com.quavolix.app.decodeur.RecitDecodeur;
import com.quavolix.app.decodeur.TextesDecodeur;
import com.quavolix.app.epg.ChannelVariants;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.messagesclient.BoiteMessages;
import com.quavolix.app.tv.NomChaine;

import java.util.ArrayList;
import java.util.List;

import unnamed.AutreVersionAction;
import unnamed.ChoixAction;
import unnamed.ChoixCallback;
import unnamed.CollectionUtils;
import unnamed.Failure;
import kotlin.collections.IndexedValue;
import unnamed.IterableUtils;
import unnamed.Result;
import kotlin.Unit;

public final class TvPageDecodeurKt {
    public static Unit refuserAutreVersion(TvPage tvPage, boolean enLecture) {
        return signalerRefusAutreVersion(enLecture, tvPage);
    }

    public static Unit choisirAutreVersion(TvPage tvPage, int target) {
        return zapAutreVersion(tvPage, target);
    }

    public static void proposerSurUi(TvPage tvPage, boolean enLecture) {
        proposerAutreQualiteSiPossible(tvPage, enLecture);
    }

    /**
     * The decoder guard is told the outcome is `AUTRE_VERSION` before `zapToIndex` changes
     * channel, so the outcome is recorded against the channel being left.
     */
    private static final Unit zapAutreVersion(TvPage tvPage, int target) {
        GardienDecodeur gardien = tvPage.getPlayerEngine$app().getGardienDecodeur();
        if (gardien != null) {
            gardien.issue(RecitDecodeur.Issue.AUTRE_VERSION);
        }
        TvPageChainesKt.zapToIndex(tvPage, target);
        return Unit.INSTANCE;
    }

    /**
     * A refusal is silent when `transcode` is true. Otherwise the failure message is shown.
     */
    private static final Unit signalerRefusAutreVersion(boolean transcode, TvPage tvPage) {
        if (!transcode) {
            messageImageIllisible(tvPage);
        }
        return Unit.INSTANCE;
    }

    private static final void messageImageIllisible(TvPage tvPage) {
        Object resultat;
        // Any throw from the message box becomes a `Failure`, so it is logged under "decodeur" and
        // not passed on to the caller.
        try {
            BoiteMessages.INSTANCE.demande(tvPage.getActivity$app(), TextesDecodeur.INSTANCE.titreEchec(), TextesDecodeur.INSTANCE.echec());
            resultat = Unit.INSTANCE;
        } catch (Throwable th) {
            resultat = new Failure(th);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "\u00e9crire le message d'\u00e9chec", erreur);
        }
    }

    public static final void proposerAutreQualite(TvPage tvPage, boolean enLecture) {
        tvPage.getActivity$app().runOnUiThread(new AutreVersionAction((byte) 8, tvPage, enLecture));
    }

    // Propose les autres versions de la chaîne ; à défaut, montre le message d'échec sauf pour la chaîne en lecture.
    private static final void proposerAutreQualiteSiPossible(TvPage tvPage, boolean playerIsTranscoded) {
        if (tvPage.getReleased$app()) {
            return;
        }
        // With a transcoded player the playing channel is used, otherwise the selected one. For
        // example, playing 3 with focus on 7 gives 3 when true and 7 when false.
        int index = playerIsTranscoded ? tvPage.getPlayingChannelIndex$app() : tvPage.getChannelIndex$app();
        // `getOrNull` returns null for an index outside the list, and that case is handled
        // together with event channels.
        CatalogItem channel = CollectionUtils.getOrNull(index, tvPage.getChannels$app());
        // No chooser is built for a missing or event channel. The message appears only when the
        // player is not transcoded.
        if (channel == null || ChannelVariants.INSTANCE.isEvent(channel.getName())) {
            if (playerIsTranscoded) {
                return;
            }
            messageImageIllisible(tvPage);
            return;
        }
        List<IndexedValue<CatalogItem>> list = TvPageAutreVersionKt.autresVersionsDe(tvPage, index, playerIsTranscoded);
        if (!list.isEmpty()) {
            List<IndexedValue<CatalogItem>> list2 = list;
            // The list size is used as the initial capacity.
            ArrayList<PropositionAutreVersion.Choix> arrayList = new ArrayList<>(IterableUtils.collectionSizeOrDefault(list2, 10));
            for (IndexedValue<CatalogItem> indexedValue : list2) {
                int i = indexedValue.getIndex();
                CatalogItem catalogItem2 = indexedValue.getValue();
                // Each choice is labelled with the raw display name. Its `ChoixAction` carries the
                // catalog index from the `IndexedValue`, not the choice's position in this list.
                arrayList.add(new PropositionAutreVersion.Choix(NomChaine.INSTANCE.afficheBrut(catalogItem2), new ChoixAction(tvPage, i, (byte) 2)));
            }
            PropositionAutreVersion.INSTANCE.montrer(tvPage.getActivity$app(), playerIsTranscoded, arrayList, new ChoixCallback((byte) 1, tvPage, playerIsTranscoded));
            return;
        }
        // An empty list follows the same rule as the missing-channel case: it stays silent when
        // transcoded and shows the message otherwise.
        if (playerIsTranscoded) {
            return;
        }
        messageImageIllisible(tvPage);
    }
}
