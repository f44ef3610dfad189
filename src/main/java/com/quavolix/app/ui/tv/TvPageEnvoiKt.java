/*
 * Handles sending the playing channel to a cast target and keeps the page's cast buttons in step.
 * `preparerEnvoiTele` clears the stored request, disables every registered button, and queues an
 * `AnalyseTask` on the catalog worker. There, `resoudreEnvoi` builds a send request, or a refusal
 * reason when there is none, and posts both back through the page handler.
 * `appliquerEnvoiAuxBoutons` stores the request and updates every button, but only if the analysed
 * channel is still the one playing. The page's `demandeTele` and `boutonsTele` are the shared
 * state, read by the two button builders and the stop, zap and history helpers.
 */
package com.quavolix.app.ui.tv;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavolix.app.cast.BoutonCast;
import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.cast.DemandeEnvoi;
import com.quavolix.app.cast.DemandesDirect;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.tv.NomChaine;
import com.quavolix.app.ui.boutonsjeu.BoutonJeu;

import java.util.Iterator;
import java.util.List;

import unnamed.AnalyseTask;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.Failure;
import unnamed.OrdreBouton;
import unnamed.PageAction;
import unnamed.PageCallbackListener;
import unnamed.Result;
import kotlin.Unit;

public final class TvPageEnvoiKt {
    public static void preparerEnvoiEnFond(TvPage tvPage, List<CatalogItem> chaines, CastEnvoi envoi, CatalogItem catalogItem) {
        resoudreEnvoi(tvPage, chaines, envoi, catalogItem);
    }

    public static DemandeEnvoi demandeTelePourBouton(TvPage tvPage) {
        return lireDemandeTele(tvPage);
    }

    public static void appliquerEnvoi(TvPage tvPage, CatalogItem catalogItem, DemandeEnvoi demande, String raison) {
        appliquerEnvoiAuxBoutons(tvPage, catalogItem, demande, raison);
    }

    public static Unit arreterAvantEnvoi(TvPage tvPage) {
        return arreterPourTeleAction(tvPage);
    }

    public static Unit zapApresEnvoi(TvPage tvPage, CatalogItem catalogItem) {
        return zapVersChaineEnvoyee(tvPage, catalogItem);
    }

    public static DemandeEnvoi demandeTelePourBoutonMarvin(TvPage tvPage) {
        return lireDemandeTeleCourante(tvPage);
    }

    public static Unit noterEnvoi(TvPage tvPage, CatalogItem catalogItem) {
        return noterChaineEnvoyee(tvPage, catalogItem);
    }

    public static boolean boutonMarvinDetache(BoutonCast boutonCast) {
        return castSansParent(boutonCast);
    }

    public static boolean boutonDetache(BoutonCast boutonCast) {
        return teleSansParent(boutonCast);
    }

    private static final DemandeEnvoi lireDemandeTele(TvPage tvPage) {
        return tvPage.getDemandeTele$app();
    }

    private static final DemandeEnvoi lireDemandeTeleCourante(TvPage tvPage) {
        return tvPage.getDemandeTele$app();
    }

    /**
     * Fullscreen is closed first. The switch generation is then incremented (for example 5 to 6)
     * and the pending flag cleared, so any check comparing against 5 no longer matches. Only then
     * is the engine stopped and the current URL set to null.
     */
    private static final void arreterPourTele(TvPage tvPage) {
        if (tvPage.getFullscreenOverlay$app() != null) {
            TvPagePleinEcranKt.closeFullscreen(tvPage, false);
        }
        tvPage.setStreamSwitchGeneration$app(tvPage.getStreamSwitchGeneration$app() + 1);
        tvPage.getStreamSwitchGeneration$app();
        tvPage.setStreamSwitchPending$app(false);
        tvPage.getPlayerEngine$app().stop();
        tvPage.setCurrentStreamUrl$app(null);
    }

    public static final void poserBoutonTele(TvPage tvPage, LinearLayout layout) {
        // With no cast target available, no button is created.
        if (CastEnvoi.Companion.de(tvPage.getActivity$app()) == null) {
            return;
        }
        // Square button whose side comes from `BoutonJeu.hauteurCase`. The start margin is
        // `vw(0.006)`.
        BoutonCast boutonCast = new BoutonCast(tvPage.getActivity$app(), 56, new PageAction(tvPage, (byte) 21));
        // A new button can only send if a request has already been resolved for the playing
        // channel.
        boutonCast.setEnvoyable(tvPage.getDemandeTele$app() != null);
        // oublier les boutons qui ne sont plus affichés
        List<BoutonCast> boutons = tvPage.getBoutonsTele$app();
        CollectionUtils.removeAll(new OrdreBouton((byte) 11), boutons);
        tvPage.getBoutonsTele$app().add(boutonCast);
        int hauteurCase = BoutonJeu.Companion.hauteurCase(tvPage.getUi$app());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(hauteurCase, hauteurCase);
        params.setMarginStart(tvPage.getUi$app().vw(0.006F));
        layout.addView(boutonCast, params);
    }

    public static final void poserBoutonTeleMarvin(TvPage tvPage, LinearLayout layout, int hauteur) {
        if (CastEnvoi.Companion.de(tvPage.getActivity$app()) == null) {
            return;
        }
        BoutonCast boutonCast = new BoutonCast(tvPage.getActivity$app(), 56, new PageAction(tvPage, (byte) 23));
        boutonCast.setEnvoyable(tvPage.getDemandeTele$app() != null);
        // oublier les boutons qui ne sont plus affichés
        List<BoutonCast> boutons = tvPage.getBoutonsTele$app();
        CollectionUtils.removeAll(new OrdreBouton((byte) 12), boutons);
        tvPage.getBoutonsTele$app().add(boutonCast);
        // Width 0 with weight 1 makes the button share the row's width with its siblings, at the
        // given height.
        layout.addView(boutonCast, new LinearLayout.LayoutParams(0, hauteur, 1.0F));
    }

    public static final void preparerEnvoiTele(TvPage tvPage, CatalogItem catalogItem) {
        CastEnvoi envoi = CastEnvoi.Companion.de(tvPage.getActivity$app());
        if (envoi == null) {
            return;
        }
        // The stored request is cleared and every button disabled before the background work
        // starts. They stay disabled until a result is posted back and applied.
        tvPage.setDemandeTele$app(null);
        Iterator<BoutonCast> iterator = tvPage.getBoutonsTele$app().iterator();
        while (iterator.hasNext()) {
            iterator.next().setEnvoyable(false);
        }
        // The current channel list is read here and handed to the worker task.
        List<CatalogItem> chaines = tvPage.getChannels$app();
        tvPage.getCatalogWorker$app().execute(new AnalyseTask(tvPage, chaines, envoi, catalogItem));
    }

    // Hors du fil principal : préparer la demande d'envoi ou, à défaut, la raison du refus, puis la rendre aux boutons.
    private static final void resoudreEnvoi(TvPage tvPage, List<CatalogItem> chaines, CastEnvoi envoi, CatalogItem catalogItem) {
        DemandesDirect.Chaines demandeChaines = new DemandesDirect.Chaines(tvPage.getProfile$app(), tvPage.getRepository$app(), chaines, new PageCallbackListener(tvPage, (byte) 4), new PageAction(tvPage, (byte) 22), new PageCallbackListener(tvPage, (byte) 5));
        Object resultat;
        try {
            // When `permis(true)` is false the result is null, so no request is made and only the
            // reason is looked up.
            if (envoi.permis(true)) {
                resultat = DemandesDirect.INSTANCE.demande(demandeChaines, catalogItem);
            } else {
                resultat = null;
            }
        } catch (Throwable th) {
            resultat = new Failure(th);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("tv", "pr\u00e9parer l'envoi de la cha\u00eene", erreur);
        }
        // A `Failure` is mapped to null, so both an error and a refusal lead on to the reason
        // lookup.
        DemandeEnvoi demande = (DemandeEnvoi) (resultat instanceof Failure ? null : resultat);
        String raison = null;
        if (demande == null) {
            Object resultatRaison;
            try {
                // Permission is asked again here, and its answer is passed in so the reason
                // matches it.
                resultatRaison = DemandesDirect.INSTANCE.raison(demandeChaines, catalogItem, envoi.permis(true));
            } catch (Throwable th2) {
                resultatRaison = new Failure(th2);
            }
            // If the reason lookup fails, `raison` stays null and nothing is logged.
            if (!(resultatRaison instanceof Failure)) {
                raison = (String) resultatRaison;
            }
        }
        // The request and reason go back through the page handler, not applied from the worker
        // thread.
        tvPage.getHandler$app().post(new AnalyseTask(tvPage, catalogItem, demande, raison, (byte) 19));
    }

    private static final void appliquerEnvoiAuxBoutons(TvPage tvPage, CatalogItem catalogItem, DemandeEnvoi demande, String str) {
        if (tvPage.getReleased$app()) {
            return;
        }
        // External ids are compared, not indexes. If the user zapped from channel A to B while A
        // was being analysed, the result for A is dropped and the buttons keep their state.
        CatalogItem catalogItem2 = CollectionUtils.getOrNull(tvPage.getPlayingChannelIndex$app(), tvPage.getChannels$app());
        if (EqualsUtil.areEqual(catalogItem2 != null ? catalogItem2.getExternalId() : null, catalogItem.getExternalId())) {
            tvPage.setDemandeTele$app(demande);
            Iterator<BoutonCast> it = tvPage.getBoutonsTele$app().iterator();
            while (it.hasNext()) {
                it.next().setEnvoyable(demande != null);
            }
            Iterator<BoutonCast> it2 = tvPage.getBoutonsTele$app().iterator();
            while (it2.hasNext()) {
                it2.next().setRaison(str);
            }
        }
    }

    private static final Unit zapVersChaineEnvoyee(TvPage tvPage, CatalogItem catalogItem) {
        if (tvPage.getReleased$app()) {
            return Unit.INSTANCE;
        }
        // Linear search by external id. The first match wins, and -1 when there is none, in which
        // case no zap happens.
        Iterator<CatalogItem> iterator = tvPage.getChannels$app().iterator();
        int index = 0;
        while (true) {
            if (!iterator.hasNext()) {
                index = -1;
                break;
            }
            if (EqualsUtil.areEqual(iterator.next().getExternalId(), catalogItem.getExternalId())) {
                break;
            }
            index++;
        }
        if (index >= 0) {
            TvPageChainesKt.zapToIndex(tvPage, index);
        }
        return Unit.INSTANCE;
    }

    private static final Unit arreterPourTeleAction(TvPage tvPage) {
        arreterPourTele(tvPage);
        return Unit.INSTANCE;
    }

    private static final Unit noterChaineEnvoyee(TvPage tvPage, CatalogItem catalogItem) {
        Object resultat;
        try {
            // The send is recorded in the history with the display name and the profile's provider
            // key. Errors are logged, never thrown.
            tvPage.getHistoryStore$app().recordTv(catalogItem, NomChaine.INSTANCE.affiche(catalogItem), tvPage.getRepository$app().providerKey(tvPage.getProfile$app()));
            resultat = Unit.INSTANCE;
        } catch (Throwable th) {
            resultat = new Failure(th);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("tv", "noter la cha\u00eene envoy\u00e9e", erreur);
        }
        return Unit.INSTANCE;
    }

    /**
     * A button with no parent view is no longer in any layout.
     */
    private static final boolean castSansParent(BoutonCast boutonCast) {
        return boutonCast.getParent() == null;
    }

    private static final boolean teleSansParent(BoutonCast boutonCast) {
        return boutonCast.getParent() == null;
    }
}
