/*
 * Plays live channels on the phone with one engine and two views: the preview view the engine
 * starts attached to, and a full-screen view it can switch to. A jouer call goes through stages:
 * wait for the provider network to be idle, record the channel in history, fetch candidate stream
 * URLs on a background task, then start the engine back through surEcran. The generation counter
 * ties these stages together. Each stage compares its number with the current one, so a newer
 * jouer, arreter or liberer silently drops every pending stage of older requests. Engine reports
 * reach the screen through surEtat and surPistes.
 */
package com.quavolix.app.telephone.lecture;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.moteur.EssaiRate;
import com.quavolix.app.moteur.EtatFlux;
import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.moteur2.MoteurDirect2;
import com.quavolix.app.playback.ProviderNetworkGate;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.tv.NomChaine;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import androidx.media3.ui.PlayerView;

/**
 * Le lecteur des chaînes en direct du téléphone, avec une vue d'aperçu et une vue
 * plein écran.
 */
public final class LecteurDirect {
    private final MoteurLecture moteur;
    private final PlayerView vueApercu;
    private final PlayerView vuePleinEcran;
    /**
     * The default ignores every state until setSurEtat replaces it. It is read at each report, so
     * a later setter applies from the next state on.
     */
    private Function1 surEtat;
    private Function0 surPistes;
    final CadreTelephone cadre;
    private final Donnees donnees;
    /**
     * False at start because the engine is first attached to the preview view; only basculer
     * changes it.
     */
    private boolean pleinEcran;
    /**
     * Holds the channel of the latest accepted request and is set before its stream starts, so a
     * non-null value does not prove that playback runs.
     */
    private CatalogItem chaine;
    /** Numéro de la dernière demande ; la suite d'une demande dépassée s'arrête. */
    private int generation;

    public LecteurDirect(CadreTelephone cadre, Donnees donnees) {
        this.cadre = cadre;
        this.donnees = donnees;
        this.surEtat = etat -> ignorerEtat((EtatFlux) etat);
        this.surPistes = LecteurDirect::ignorerPistes;
        this.vueApercu = this.vue();
        this.vuePleinEcran = this.vue();
        // Deux vues : la lecture en cours passe de l'une à l'autre par changerVue.
        MoteurDirect2 direct = new MoteurDirect2(cadre.getActivity(), new MoteurLecture.Rapports(){

            // Only state and track reports are handled; the other engine reports are ignored here.
            @Override
            public void bilan(String message) {
            }

            @Override
            public void premiereImage() {
            }

            @Override
            public void imageEnMouvement() {
            }

            @Override
            public void cacheAugmente(int partsKo) {
            }

            @Override
            public void cacheReduit(int partsKo) {
            }

            @Override
            public void autreVersionVoulue(boolean auMoinsUneVideo) {
            }

            @Override
            public void essaiRate(EssaiRate essai) {
            }

            @Override
            public void signalerEtat(EtatFlux etat) {
                // Reports are posted through surEcran before they touch the views or the
                // listeners.
                cadre.surEcran(() -> {
                    // L'écran reste allumé tant que le flux joue ou se prépare.
                    LecteurDirect.this.garderEcranAllume(etat instanceof EtatFlux.EnLecture
                            || etat instanceof EtatFlux.Ouverture
                            || etat instanceof EtatFlux.Reprise
                            || etat instanceof EtatFlux.Patience);
                    LecteurDirect.this.getSurEtat().invoke(etat);
                    return Unit.INSTANCE;
                });
            }

            @Override
            public void pistesChangees() {
                cadre.surEcran(() -> signalerPistes(LecteurDirect.this));
            }
        }, true, false);
        direct.attacher(this.vueApercu);
        this.moteur = direct;
    }

    private static final Unit jouerSiCourant(int numero, LecteurDirect lecteur, CatalogItem chaine) {
        // A newer jouer, arreter or liberer raised generation during the wait, so this request
        // stops before recording history.
        if (numero != lecteur.generation) {
            return Unit.INSTANCE;
        }
        try {
            lecteur.donnees.getHistorique().recordTv(chaine, NomChaine.INSTANCE.affiche(chaine), lecteur.donnees.getFournisseur());
        }
        catch (Throwable e) {
            // A history failure is noted but does not block playback.
            Erreurs.INSTANCE.noter("telephone", "noter la chaîne regardée", e);
        }
        lecteur.cadre.enFond(() -> chargerFlux(lecteur, chaine, numero));
        return Unit.INSTANCE;
    }

    private static final Unit chargerFlux(LecteurDirect lecteur, CatalogItem chaine, int numero) {
        // Runs in the background task started by enFond; the URL list goes back to the screen
        // through surEcran.
        List<String> urls = lecteur.donnees.getTv().streamCandidates(lecteur.donnees.getProfile(), chaine);
        lecteur.cadre.surEcran(() -> lancerPistes(numero, lecteur, urls));
        return Unit.INSTANCE;
    }

    private static final Unit lancerPistes(int numero, LecteurDirect lecteur, List urls) {
        // Checked again because the URL lookup can outlast a channel change. For example, jouer A
        // takes number 1, then jouer B takes number 2 while A's lookup runs, so A's URLs are
        // discarded here.
        if (numero != lecteur.generation) {
            return Unit.INSTANCE;
        }
        // With no candidate URL nothing is played and nothing is reported, while chaine still
        // holds the channel.
        if (!urls.isEmpty()) {
            lecteur.moteur.play(urls, false);
        }
        return Unit.INSTANCE;
    }

    private static final Unit ignorerEtat(EtatFlux etat) {
        return Unit.INSTANCE;
    }

    private static final Unit ignorerPistes() {
        return Unit.INSTANCE;
    }

    /**
     * Attend que le fournisseur soit libre, au plus ESSAIS_MAX essais espacés de ATTENTE_MS,
     * puis lance la suite si la demande est toujours la dernière.
     */
    private final void attendreFournisseurLibre(final int numero, final int essais, final Function0 faire) {
        if (numero != generation) {
            return;
        }
        // essais starts at 0 and grows by one per ATTENTE_MS delay. After 90 busy checks (about 90
        // seconds) playback goes ahead even if the provider is still busy.
        if (ProviderNetworkGate.INSTANCE.isApiIdle() || essais >= ESSAIS_MAX) {
            faire.invoke();
            return;
        }
        // Each retry is posted on the cadre handler instead of blocking. It carries the same
        // numero, so a newer request ends the chain at its next check.
        cadre.getHandler().postDelayed(() -> attendreSuivant(
                this,
                numero,
                essais,
                faire), ATTENTE_MS);
    }

    private static final void attendreSuivant(LecteurDirect lecteur, int numero, int essais, Function0 faire) {
        lecteur.attendreFournisseurLibre(numero, essais + 1, faire);
    }

    /**
     * Both views are set because the engine can be drawing to either one.
     */
    final void garderEcranAllume(boolean allume) {
        this.vueApercu.setKeepScreenOn(allume);
        this.vuePleinEcran.setKeepScreenOn(allume);
    }

    private static Unit signalerPistes(LecteurDirect lecteur) {
        lecteur.getSurPistes().invoke();
        return Unit.INSTANCE;
    }

    /**
     * Both views come from here with identical settings; only basculer decides which one the
     * engine draws to.
     */
    private final PlayerView vue() {
        PlayerView vue = new PlayerView(this.cadre.getActivity());
        vue.setUseController(false);
        vue.setResizeMode(0);
        vue.setShutterBackgroundColor(-16777216);
        vue.setKeepContentOnPlayerReset(true);
        vue.setKeepScreenOn(false);
        return vue;
    }

    /**
     * Raising generation drops any pending wait, lookup or start of the current request before the
     * engine stops.
     */
    public final void arreter() {
        ++this.generation;
        this.chaine = null;
        this.garderEcranAllume(false);
        this.moteur.stop();
    }

    /**
     * Passe la lecture en cours dans la vue plein écran ou dans la vue d'aperçu.
     */
    public final void basculer(boolean pleinEcran) {
        // A request for the mode already in use does nothing.
        if (this.pleinEcran == pleinEcran) {
            return;
        }
        RegleLecteurTelephone.Bascule bascule = RegleLecteurTelephone.INSTANCE.bascule(pleinEcran);
        switch (bascule) {
            case CHANGER_DE_VUE: {
                // The mode flag is updated only after the engine has moved to the new view.
                this.moteur.changerVue(pleinEcran ? this.vuePleinEcran : this.vueApercu);
                this.pleinEcran = pleinEcran;
                break;
            }
            default: {
                // Only CHANGER_DE_VUE is handled here; any other rule result leaves both the view
                // and the flag untouched.
                ErreurImpossible.throwNoBranch();
            }
        }
    }

    public final CatalogItem getChaine() {
        return this.chaine;
    }

    public final MoteurLecture getMoteur() {
        return this.moteur;
    }

    public final Function1 getSurEtat() {
        return this.surEtat;
    }

    public final Function0 getSurPistes() {
        return this.surPistes;
    }

    public final PlayerView getVueApercu() {
        return this.vueApercu;
    }

    public final PlayerView getVuePleinEcran() {
        return this.vuePleinEcran;
    }

    public final void jouer(CatalogItem chaine) {
        RegleLecteurTelephone regle = RegleLecteurTelephone.INSTANCE;
        CatalogItem courante = this.chaine;
        String idPrecedent = courante != null ? courante.getExternalId() : null;
        // RegleLecteurTelephone decides from the previous and new external ids whether a new start
        // is needed. When it refuses, chaine and generation stay as they are.
        if (!regle.aOuvrir(idPrecedent, chaine.getExternalId())) {
            return;
        }
        this.chaine = chaine;
        // The number is taken after chaine is set, and every later stage compares against it.
        final int numero = ++this.generation;
        this.attendreFournisseurLibre(numero, 0, () -> jouerSiCourant(
                numero,
                this,
                chaine));
    }

    /**
     * Unlike arreter, also detaches both views from their parents and releases the engine. A
     * release failure is noted rather than thrown.
     */
    public final void liberer() {
        ++this.generation;
        this.chaine = null;
        this.garderEcranAllume(false);
        ViewParent viewParent = this.vueApercu.getParent();
        ViewGroup viewGroup = viewParent instanceof ViewGroup ? (ViewGroup)viewParent : null;
        if (viewGroup != null) {
            viewGroup.removeView(this.vueApercu);
        }
        viewParent = this.vuePleinEcran.getParent();
        viewGroup = viewParent instanceof ViewGroup ? (ViewGroup)viewParent : null;
        if (viewGroup != null) {
            viewGroup.removeView(this.vuePleinEcran);
        }
        try {
            this.moteur.release();
        }
        catch (Throwable e) {
            Erreurs.INSTANCE.noter("telephone", "libérer le lecteur du direct", e);
        }
    }

    public final void relancer() {
        CatalogItem chaine = this.chaine;
        if (chaine == null) {
            return;
        }
        // Clearing chaine first makes aOuvrir compare against no previous id, so the same channel
        // starts again under a new number.
        this.chaine = null;
        this.jouer(chaine);
    }

    public final void setSurEtat(Function1 surEtat) {
        this.surEtat = surEtat;
    }

    public final void setSurPistes(Function0 surPistes) {
        this.surPistes = surPistes;
    }

    public static final Companion Companion = new Companion(null);
    /**
     * Together these cap the wait for an idle provider at ESSAIS_MAX times ATTENTE_MS, that is 90
     * × 1000 ms.
     */
    private static final long ATTENTE_MS = 1_000L;
    private static final int ESSAIS_MAX = 90;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }


}
