/*
 * Watches the playback of one film at a time and decides whether the host player may use tunnel
 * mode, or whether the sound should be corrected to follow the frames actually displayed. attacher
 * must run first; it stores the host and its setting, and it registers a per-frame callback that
 * feeds MesureAffichage. modePourFilm is then called at each playback start: it resets
 * per-playback state and starts a watch task every 500 ms. That task judges the cadence through
 * FilmMalCale, asks ChoixModeSynchro for an action, and then relaunches the film, sets a playback
 * speed, or lets CorrectionSon drop audio. Every entry point runs its work through garde, so any
 * Throwable cuts the module for the current film.
 */
package com.quavolix.app.synchroimageson;

import androidx.media3.common.audio.AudioProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import kotlin.Unit;

public final class SynchroImageSon {

    private static final Companion Companion = new Companion(null);
    /**
     * When false, every public entry except protegerInterface returns its neutral value without
     * touching the host.
     */
    private final boolean actif;
    private LecteurHote hote;
    private ReglageSynchroImageSon reglageModule;
    private ChoixParFilm choix;
    /**
     * Last mode read successfully from the module setting, so repli can still answer when reading
     * the setting throws.
     */
    private volatile ModeSynchro dernierReglage;
    private volatile String titre;
    private boolean basculeAuto;
    private boolean tunnelImpose;
    /**
     * Whether tunnel was allowed at the last playback start; choisirPourCeFilm relaunches only
     * when a new choice changes this.
     */
    private boolean dernierPermis = true;
    private long debutLectureMs;
    private FilmMalCale.Verdict verdict;
    private ChoixModeSynchro.Phrase phrase;
    /**
     * Host time at which correction first started for this film, or -1 while none has started;
     * modeAffiche and verifierRetour read it as "correcting".
     */
    private long correctionDepuisMs = -1;
    /**
     * Speed currently pushed to the host, or null while at 1.0; while it is set, corriger never
     * switches to audio drops.
     */
    private Double vitesseAppliquee;
    private boolean retourVerifie;
    /**
     * Playing time spent correcting outside tunnel, grown by 500 per watch tour and handed to
     * RetourApresEchecIntelligent.
     */
    private long tempsIntelligentMs;
    private boolean correctionArretee;
    /**
     * Speed that was in force when remettreVitesse went back to 1.0, kept so the bilan can still
     * report the stretch.
     */
    private Double etirementApplique;
    /**
     * Pending action from essayerAutreMode, fired by poserQuestionSiPret once enough playing tours
     * have passed.
     */
    private Function0 question;
    private int toursEnLecture;
    /**
     * True from relancer until modePourFilm sees the relaunched playback; tour does nothing while
     * it is set.
     */
    private boolean relanceEnCours;
    /**
     * Last non-null value reported by sonEnvoyeTelQuel; a null report keeps the previous value
     * until the next playback start.
     */
    private Boolean sonTelQuel;
    private Boolean exigeTunnel;
    private final CorrectionSon correction;

    /**
     * A single instance is kept so that annuler can cancel exactly the task that planifier
     * scheduled.
     */
    private final Runnable veille;
    /**
     * Set by couper; frames, watch tours, choixAffiche and the info lines all stop while it is
     * set. Only nouveauTitre and detacher clear it.
     */
    private volatile boolean coupe;

    @Deprecated
    public static final long VEILLE_MS = 500L;
    @Deprecated
    public static final int TOURS_AVANT_QUESTION = 3;
    private final MesureAffichage mesure = new MesureAffichage();
    /**
     * Decoder-input timing, used only when judging a film played in tunnel.
     */
    private final MesureEntreeDecodeur entree = new MesureEntreeDecodeur();

    /**
     * Clearing toursEnLecture makes a pending question wait for three fresh playing tours after
     * the restart; relanceEnCours freezes tour until modePourFilm handles the new playback.
     */
    private void relancer(LecteurHote hote, String phrase) {
        this.toursEnLecture = 0;
        this.relanceEnCours = true;
        hote.relancer(hote.positionMs(), phrase);
    }

    /**
     * Drops are forbidden first, then the speed goes back to 1.0, so neither form of correction
     * stays active.
     */
    private void arreterCorrection(LecteurHote hote) {
        this.correction.setRetraitsPermis(false);
        this.remettreVitesse(hote);
    }

    /**
     * Records the speed being abandoned (the verdict's target, or the applied value when there is
     * no verdict) before resetting the host and the measurement to 1.0. The measurement must be
     * told too, or later frame times would still be scaled by the old speed.
     */
    private void remettreVitesse(LecteurHote hote) {
        Double vApplique = this.vitesseAppliquee;
        if (vApplique == null) {
            return;
        }
        FilmMalCale.Verdict verdictCourant = this.verdict;
        this.etirementApplique = verdictCourant == null ? vApplique : verdictCourant.getVitesse();
        hote.vitesse(1.0);
        this.vitesseAppliquee = null;
        this.mesure.changerVitesse(1.0);
    }

    /**
     * Runs bloc and casts its result unchecked to T. Any Throwable, Errors included, goes to
     * couper under the given entry point, and defaut is returned. modePourFilm, for example,
     * passes null so that a failure falls back to repli.
     */
    private <T> T garde(Entree point, T defaut, Function0 bloc) {
        try {
            return (T) bloc.invoke();
        }
        catch (Throwable e) {
            this.couper(point, e);
            return defaut;
        }
    }

    // Coupe le module pour ce film ; chaque étape du retour en arrière est tentée sans laisser d'erreur remonter
    private void couper(Entree point, Throwable e) {
        this.coupe = true;
        this.correction.setArmee(false);
        this.correction.setRetraitsPermis(false);
        this.noter(point, e);
        LecteurHote hote = this.hote;
        if (hote != null) {
            try {
                hote.annuler(this.veille);
            }
            catch (Throwable th) {
            }
            try {
                if (this.vitesseAppliquee != null) {
                    this.vitesseAppliquee = null;
                    hote.vitesse(1.0);
                }
            }
            catch (Throwable th2) {
            }
            try {
                hote.incident("Synchronisation image et son : module coupé pour ce film (erreur interne), le réglage général décide");
            }
            catch (Throwable th3) {
            }
        }
    }

    private void corriger(LecteurHote hote, FilmMalCale.Verdict v) {
        // Only the first call for this film stamps the start time and logs the drift.
        if (this.correctionDepuisMs < 0) {
            this.correctionDepuisMs = hote.maintenantMs();
            hote.incident("Synchronisation image et son : correction du son, dérive " + this.pourcent(v.getDerive()));
        }
        double cible = v.getVitesse();
        // The screen is "cale" when the fraction is an integer within 1e-9, for example 2.0 but
        // not 2.5; only then is the measured debt trusted. The band is one refresh period in µs,
        // for example 60 Hz gives 1000000/60, rounded to 16667.
        boolean ecranCale = Math.abs(v.getFraction() - MathUtils.roundToLong(v.getFraction())) < 1.0E-9d;
        long bande = MathUtils.roundToLong(1000000.0d / v.getEcranHz());
        this.correction.setBandeUs(bande);
        Long detteMesuree = ecranCale ? this.mesure.detteUs() : null;
        // Audio drops are used only for a drift of at most 0.5 % with a target speed of at least
        // 1. They also need DetteSonCalme's approval, CorrectionSon in service, not failed and
        // with no stretch requested, and no speed already applied. In every other case the speed
        // path is taken, with drops off.
        if (!(v.getDerive() <= 0.005d) || !(cible >= 1.0d) || !DetteSonCalme.INSTANCE.retraitsPossibles(bande, ecranCale) || !this.correction.getEnService() || this.correction.getPanne() || this.correction.getEtirementDemande() || !(this.vitesseAppliquee == null)) {
            this.correction.setRetraitsPermis(false);
            double appliquee = ReglageVitesse.INSTANCE.vitesse(cible, detteMesuree, bande, this.vitesseAppliquee);
            this.appliquerVitesse(hote, appliquee);
            return;
        }
        // Drops stay off until a debt has been measured; the next tour tries again.
        if (detteMesuree == null) {
            this.correction.setRetraitsPermis(false);
            return;
        }
        this.correction.setDetteUs(detteMesuree.longValue());
        this.correction.setRetraitsPermis(true);
    }

    private void appliquerVitesse(LecteurHote hote, double vitesse) {
        Double appliquee = this.vitesseAppliquee;
        // The exact double comparison skips the host call when a tour asks for the speed already
        // in force.
        if (appliquee != null && appliquee == vitesse) {
            return;
        }
        hote.vitesse(vitesse);
        this.vitesseAppliquee = vitesse;
        // The measurement is told the new speed so that displayed-frame times are interpreted at
        // that rate.
        this.mesure.changerVitesse(vitesse);
    }

    /**
     * Formats a fraction as a percentage with the French locale, for example 0.0042 gives "0,420
     * %"; null gives "?".
     */
    private String pourcent(Double derive) {
        if (derive == null) {
            return "?";
        }
        return String.format(Locale.FRANCE, "%.3f %%", Arrays.copyOf(new Object[]{derive * 100}, 1));
    }

    /**
     * Fallback answer for "tunnel allowed?" when the module cannot decide. It uses the setting's
     * current mode, or the last mode seen if the setting is absent, returns null or throws. A
     * successful read refreshes dernierReglage.
     */
    private boolean repli() {
        ModeSynchro mode;
        try {
            ReglageSynchroImageSon r = this.reglageModule;
            mode = r != null ? r.mode() : null;
        }
        catch (Throwable th) {
            mode = null;
        }
        ModeSynchro vu = mode != null ? mode : this.dernierReglage;
        if (mode != null) {
            this.dernierReglage = mode;
        }
        return ChoixModeSynchro.INSTANCE.repliTunnelPermis(vu);
    }

    /**
     * coupe is cleared only here, after everything else is reset, so a cut stays in force until
     * another film starts.
     */
    private void nouveauTitre(String lecture) {
        this.oublierTitre();
        this.titre = lecture;
        this.coupe = false;
    }

    /**
     * Resets every per-film field, the trial held by ChoixParFilm, both measurements, and disarms
     * CorrectionSon; debutLectureMs and dernierReglage are left as they are.
     */
    private void oublierTitre() {
        this.titre = null;
        this.basculeAuto = false;
        this.tunnelImpose = false;
        this.dernierPermis = true;
        this.verdict = null;
        this.phrase = null;
        this.correctionDepuisMs = -1;
        this.vitesseAppliquee = null;
        this.retourVerifie = false;
        this.tempsIntelligentMs = 0;
        this.correctionArretee = false;
        this.etirementApplique = null;
        this.question = null;
        this.toursEnLecture = 0;
        this.relanceEnCours = false;
        this.sonTelQuel = null;
        this.exigeTunnel = null;
        ChoixParFilm chaque = this.choix;
        if (chaque != null) {
            chaque.oublierEssai();
        }
        this.mesure.raz();
        this.entree.raz();
        this.correction.setArmee(false);
        this.correction.nouvelleLecture();
    }

    /**
     * The order of the tests matters. Tunnel wins; a stopped correction shows NORMAL even if
     * intelligent was wanted; otherwise INTELLIGENT is shown when it was wanted, when correction
     * has started, or after an automatic switch.
     */
    private TextesSynchroImageSon.ModeAffiche modeAffiche(boolean duTunnel, ChoixModeSynchro.Voulu voulu) {
        TextesSynchroImageSon.ModeAffiche modeAffiche;
        if (duTunnel) {
            modeAffiche = TextesSynchroImageSon.ModeAffiche.TUNNEL;
        } else if (this.correctionArretee) {
            modeAffiche = TextesSynchroImageSon.ModeAffiche.NORMAL;
        } else if (voulu.getMode() == ModeSynchro.INTELLIGENT || this.correctionDepuisMs >= 0 || this.basculeAuto) {
            modeAffiche = TextesSynchroImageSon.ModeAffiche.INTELLIGENT;
        } else {
            modeAffiche = TextesSynchroImageSon.ModeAffiche.NORMAL;
        }
        return modeAffiche;
    }

    /**
     * Best-effort report to the host under the lowercased entry name, for example "veille". Its
     * own failures are swallowed so that couper can never throw.
     */
    private void noter(Entree entree, Throwable e) {
        try {
            LecteurHote hoteCourant = this.hote;
            if (hoteCourant != null) {
                String nom = entree.name().toLowerCase(Locale.ROOT);
                hoteCourant.noterErreur(nom, e);
            }
        }
        catch (Throwable th) {
        }
    }

    /**
     * Cancelling before scheduling ensures a new playback never leaves two watch chains running.
     */
    private void demarrerVeille(LecteurHote hote) {
        hote.annuler(this.veille);
        hote.planifier(VEILLE_MS, this.veille);
    }

    private void ecrireBilan(LecteurHote hote, ChoixModeSynchro.Voulu voulu, boolean enTunnel) {
        // Whole seconds since the playback start, truncated by the integer division.
        long secondes = (hote.maintenantMs() - this.debutLectureMs) / 1000L;
        TextesSynchroImageSon textes = TextesSynchroImageSon.INSTANCE;
        TextesSynchroImageSon.ModeAffiche affiche = this.modeAffiche(enTunnel, voulu);
        ChoixModeSynchro.Source source = voulu.getSource();
        FilmMalCale.Verdict verdictCourant = this.verdict;
        // Frame skips are passed as null while in tunnel.
        Integer sauts = enTunnel ? null : Integer.valueOf(this.mesure.sauts());
        int nombreRetraits = this.correction.getNombreRetraits();
        Double vApplique = this.vitesseAppliquee;
        // The speed reported is the applied one, or else the last stretch; the final flag tells
        // the text that the stretch is over.
        hote.bilan(textes.bilanJournal(affiche, source, verdictCourant, sauts, secondes, nombreRetraits,
                vApplique == null ? this.etirementApplique : vApplique, this.phrase,
                vApplique == null && this.etirementApplique != null));
    }

    /**
     * Returns null when there is not yet enough data; tour keeps verdict null and tries again next
     * tour. With an fps measured by the engine, it judges on that exact value. Without a
     * measurement, it judges on fps alone or on decoder-input instants. With no fps at all, it
     * judges on nothing but the screen rate.
     */
    private FilmMalCale.Verdict juger(LecteurHote hote, boolean enTunnel, boolean avecEntree) {
        CadenceMoteur moteur = hote.cadenceDuMoteur();
        if (moteur == null) {
            return null;
        }
        Double annoncee = hote.cadenceAnnoncee();
        if (enTunnel) {
            Double ips = moteur.getIps();
            if (ips != null) {
                double valeur = ips;
                if (moteur.getMesuree()) {
                    FilmMalCale cale = FilmMalCale.INSTANCE;
                    return cale.juger(annoncee, new FilmMalCale.Mesure(cale.exacte(valeur), true, true),
                            moteur.getEcranHz());
                }
                if (!avecEntree) {
                    return FilmMalCale.INSTANCE.juger(ips, null, moteur.getEcranHz());
                }
                // Decoder instants accumulate across tours in entree until it can produce a
                // measurement.
                List<Long> instants = hote.instantsEntreeDecodeur();
                if (instants != null) {
                    this.entree.ajouter(instants);
                }
                FilmMalCale.Mesure mesureEntree = this.entree.mesure();
                if (mesureEntree == null) {
                    return null;
                }
                return FilmMalCale.INSTANCE.juger(ips, mesureEntree, moteur.getEcranHz());
            }
            return FilmMalCale.INSTANCE.juger(null, null, moteur.getEcranHz());
        }
        // Outside tunnel the judgment rests on displayed frames only.
        FilmMalCale.Mesure mesureAffichee = this.mesure.mesureCadence();
        if (mesureAffichee == null) {
            return null;
        }
        FilmMalCale.Verdict verdictMesure = FilmMalCale.INSTANCE.juger(annoncee, mesureAffichee, moteur.getEcranHz());
        // Once a cadence is found, the measurement is aligned to it, using the refresh period in
        // ns, for example 1e9/60 ≈ 16666667 ns at 60 Hz.
        if (verdictMesure.getCadence() != null) {
            this.mesure.caler(verdictMesure.getFraction(), 1.0E9d / verdictMesure.getEcranHz());
        }
        return verdictMesure;
    }

    // La question en attente n'est posée qu'après quelques tours de veille passés en lecture
    private void poserQuestionSiPret(LecteurHote hote) {
        Function0 enAttente = this.question;
        if (enAttente != null) {
            int tours;
            // A paused tour restarts the count, so play, play, pause, play still needs two more
            // playing tours.
            if (hote.enLecture()) {
                tours = this.toursEnLecture + 1;
            } else {
                tours = 0;
            }
            this.toursEnLecture = tours;
            if (tours >= 3) {
                this.question = null;
                enAttente.invoke();
            }
        }
    }

    /**
     * Runs only while correcting and not yet stopped, and at most once per playback, because
     * retourVerifie is set before the decision. If RetourApresEchecIntelligent says to go back,
     * the failure is remembered for this title and correction stops. When the intelligent mode
     * came from an automatic switch, the film is relaunched so that tunnel comes back.
     */
    private void verifierRetour(LecteurHote hote, ChoixModeSynchro.Voulu voulu, String titre, boolean enTunnel) {
        if (this.correctionDepuisMs >= 0 && !this.correctionArretee) {
            RetourApresEchecIntelligent retour = RetourApresEchecIntelligent.INSTANCE;
            if (retour.aEvaluer(this.tempsIntelligentMs, this.retourVerifie)) {
                Long dernierAffichage = this.mesure.dernierAffichageNs();
                // Without any displayed frame there is no window to count skips in; the check
                // waits for a later tour.
                if (dernierAffichage != null) {
                    // Sauts comptés sur la dernière minute d'images affichées
                    long depuisNs = dernierAffichage - 60000000000L;
                    this.retourVerifie = true;
                    if (retour.doitRevenir(voulu, this.tempsIntelligentMs, this.mesure.sautsDepuis(depuisNs), false)) {
                        hote.reglage().noterEchecAuto(titre);
                        this.correctionArretee = true;
                        this.phrase = ChoixModeSynchro.Phrase.RETOUR_AUTO;
                        hote.incident("Synchronisation image et son : sauts d'image encore présents après 3 minutes de mode intelligent, retour au mode d'avant, gardé pour ce film");
                        this.arreterCorrection(hote);
                        if (this.basculeAuto && !enTunnel) {
                            this.basculeAuto = false;
                            this.relancer(hote,
                                    "Synchronisation image et son : relance du film en tunnel (sauts d'image encore présents)");
                        }
                    }
                }
            }
        }
    }

    // Un tour de surveillance, puis la veille se replanifie tant que le module tourne
    private void tourDeVeille() {
        Entree point = Entree.VEILLE;
        Unit unit = Unit.INSTANCE;
        this.garde(point, unit, () -> tourDeVeille$lambda$19(this));
        LecteurHote hote = this.hote;
        if (!this.coupe && this.titre != null && hote != null) {
            this.garde(point, unit, () -> tourDeVeille$lambda$20(hote, this));
        }
    }

    /**
     * Entry points named to garde; the lowercased name is what the host receives with each error.
     */
    public enum Entree {
        SON,
        ATTACHER,
        MODE,
        DETACHER,
        OUBLIER,
        ESSAI,
        GARDER,
        CHOIX_FILM,
        LIRE_CHOIX,
        INFOS,
        VEILLE,
        IMAGES,
        INTERFACE;

        private static final EnumEntries entrees = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return entrees;
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public SynchroImageSon(boolean actif) {
        this.actif = actif;
        // Sound-processing errors are only reported under SON; they do not cut the module.
        this.correction = new CorrectionSon(e -> correction$lambda$0(this, (Throwable) e), null, null, 6, null);
        this.veille = () -> lancerVeille(this);
    }

    public final CorrectionSon getCorrection() {
        return this.correction;
    }

    /**
     * Nothing else works before this; tour, choices and infos all return early while hote or choix
     * is null.
     */
    public final void attacher(LecteurHote hotePlateforme) {
        if (!this.actif) return;

        this.garde(Entree.ATTACHER, Unit.INSTANCE, () -> attacher$lambda$3(this, hotePlateforme));
    }

    /**
     * Cancelling and forgetting run in two separate gardes so that a failure in the first still
     * lets the second run. coupe is cleared last because either garde may have set it.
     */
    public final void detacher() {
        if (!this.actif) return;

        Unit unit = Unit.INSTANCE;
        this.garde(Entree.DETACHER, unit, () -> detacher$lambda$7(this));
        this.garde(Entree.OUBLIER, unit, () -> detacher$lambda$8(this));
        this.coupe = false;
    }

    /**
     * Records the user's mode for the current title and relaunches only if that changes whether
     * tunnel is allowed.
     */
    public final void choisirPourCeFilm(ModeSynchro mode) {
        if (!this.actif) return;

        this.garde(Entree.CHOIX_FILM, Unit.INSTANCE, () -> choisirPourCeFilm$lambda$13(this, mode));
    }

    /**
     * Starts a trial of another mode, relaunches the film, and leaves a question that fires after
     * three playing tours.
     */
    public final void essayerAutreMode(Function1<? super Function1<? super Boolean, Unit>, Unit> retour) {
        if (!this.actif) return;

        this.garde(Entree.ESSAI, Unit.INSTANCE, () -> essayerAutreMode$lambda$12(this, retour));
    }

    /**
     * Runs an interface action under garde. Returns true when it completed, and false when it
     * threw, in which case the module is cut. Unlike the other entries, it is not gated on actif.
     */
    public final boolean protegerInterface(Function0 action) {
        return this.garde(Entree.INTERFACE, Boolean.FALSE, () -> executerProtege(action))
                .booleanValue();
    }

    public final ModeSynchro choixAffiche() {
        return !this.actif
                || this.coupe ? null
                : this.<ModeSynchro>garde(Entree.LIRE_CHOIX, null, () -> choixAffiche$lambda$14(this));
    }

    /**
     * Answers whether the playback starting now may use tunnel; inactive means yes. A garde
     * failure yields null, and repli answers instead.
     */
    public final boolean modePourFilm(String lecture) {
        if (!this.actif) return true;
        Boolean cube = this.garde(Entree.MODE, null, () -> modePourFilm$lambda$6(lecture, this));
        return cube != null ? cube : this.repli();
    }

    public final List<String> lignesInfos() {
        List vide = EmptyList.INSTANCE;
        if (!this.actif) return vide;
        if (this.coupe) {
            return vide;
        }
        return this.garde(Entree.INFOS, vide, () -> lignesInfos$lambda$18(this));
    }

    /**
     * Substitutes the platform's engine line, then appends the module's own lines. If the first
     * garde cut the module, lignesInfos adds nothing.
     */
    public final List<String> completerInfos(List<String> lignesPlateforme) {
        if (!this.actif) return lignesPlateforme;
        if (this.coupe) {
            return lignesPlateforme;
        }
        List infos = (List) this.garde(Entree.INFOS, lignesPlateforme, () -> completerInfos$lambda$16(this, lignesPlateforme));
        return CollectionUtils.plus(infos, this.lignesInfos());
    }

    /**
     * Only an active module exposes CorrectionSon as the audio processor factory.
     */
    public final AudioProcessor processeurSon() {
        return this.actif ? this.correction : null;
    }

    /**
     * Called per displayed frame with its pts identifier and screen time in ns; frames are ignored
     * while cut or between films.
     */
    private void image(long idPts, long ecranNs) {
        if (this.coupe || this.titre == null) return;

        this.garde(Entree.IMAGES, Unit.INSTANCE, () -> image$lambda$24(this, idPts, ecranNs));
    }

    /**
     * One watch step; see the comments inside for the order of checks.
     */
    private void tour() {
        LecteurHote hote = this.hote;
        if (hote == null) return;
        ChoixParFilm chaque = this.choix;
        if (chaque == null) return;
        String titre = this.titre;
        if (titre == null) return;
        // A closed film stops the chain, restores speed and forgets everything; the next film goes
        // through modePourFilm.
        if (hote.filmFerme()) {
            hote.annuler(this.veille);
            this.remettreVitesse(hote);
            this.oublierTitre();
            return;
        }
        if (this.relanceEnCours) return;
        // A failed CorrectionSon is handed to ErreurImpossible.throwIllegalState; anything it
        // raises is caught by the garde in tourDeVeille.
        if (this.correction.getPanne()) {
            ErreurImpossible.throwIllegalState("Check failed.");
            return;
        }
        this.poserQuestionSiPret(hote);
        ChoixModeSynchro.Voulu voulu = chaque.voulu(titre);
        boolean enTunnel = hote.enTunnel();

        // When tunnel is wanted, correction is stopped and the verdict is judged once without
        // decoder input, only for the phrase and bilan; no other action follows.
        if (voulu.getMode() == ModeSynchro.TUNNEL) {
            if (!(this.vitesseAppliquee == null) || this.correction.getRetraitsPermis()) {
                this.arreterCorrection(hote);
            }
            if (this.verdict == null) {
                FilmMalCale.Verdict v = this.juger(hote, enTunnel, false);
                this.verdict = v;
            }
            ChoixModeSynchro selecteur = ChoixModeSynchro.INSTANCE;
            ModeSynchro mode = voulu.getMode();
            FilmMalCale.Verdict verdict = this.verdict;
            FilmMalCale.Etat etat = verdict != null ? verdict.getEtat() : null;
            ChoixModeSynchro.Phrase phrase = selecteur.apresMesure(mode, enTunnel, etat, null, null, false).getPhrase();
            this.phrase = phrase;
            this.ecrireBilan(hote, voulu, enTunnel);
            return;
        }

        if (!enTunnel) {
            // Host clock samples feed the measurement only outside tunnel, together with the total
            // audio removed in µs, so the dropped audio is counted.
            long[] horloge = hote.horloge();
            if (horloge != null) {
                this.mesure.horloge(horloge[0], horloge[1], this.correction.getRetireTotalUs());
            }
        }
        Boolean balise = hote.sonEnvoyeTelQuel();
        if (balise != null) {
            Boolean bool = balise;
            this.sonTelQuel = bool;
        }
        // Once the host reports the sound sent unchanged, speed and drops are both stopped.
        if (EqualsUtil.areEqual(this.sonTelQuel, Boolean.TRUE)) {
            if (!(this.vitesseAppliquee == null) || this.correction.getRetraitsPermis()) {
                this.arreterCorrection(hote);
            }
        }
        ChoixModeSynchro selecteur2 = ChoixModeSynchro.INSTANCE;
        ModeSynchro mode = voulu.getMode();
        boolean echecAuto = this.basculeAuto;
        Boolean tel = this.sonTelQuel;
        // An automatic switch that meets unchanged sound goes back to tunnel by relaunch.
        if (selecteur2.retourTunnelPourAmpli(mode, echecAuto, tel)) {
            this.basculeAuto = false;
            this.phrase = ChoixModeSynchro.Phrase.AUTO_SON_TEL_QUEL;
            this.arreterCorrection(hote);
            this.relancer(hote,
                    "Synchronisation image et son : relance du film en tunnel (piste son envoyée telle quelle à l'ampli)");
            return;
        }

        if (this.exigeTunnel == null) {
            // Asked once per playback; modePourFilm clears it.
            this.exigeTunnel = hote.contenuExigeTunnel();
        }
        FilmMalCale.Verdict verdict = this.verdict;
        if (verdict == null) {
            // Judged with decoder input until a verdict exists, then kept for the playback.
            FilmMalCale.Verdict v = this.juger(hote, enTunnel, true);
            verdict = v;
            this.verdict = v;
        }
        // After an automatic switch, a measurement that is not conclusive sends the film back to
        // tunnel; the failure is kept for this title.
        if (selecteur2.revenirApresBascule(voulu.getMode(), this.basculeAuto, enTunnel, verdict != null ? verdict.getEtat() : null)) {
            this.basculeAuto = false;
            hote.reglage().noterEchecAuto(titre);
            this.phrase = ChoixModeSynchro.Phrase.RETOUR_MESURE;
            this.arreterCorrection(hote);
            FilmMalCale.Etat etatMesure = verdict != null ? verdict.getEtat() : null;
            String etatTexte = etatMesure != null ? etatMesure.name().toLowerCase(Locale.ROOT) : "?";
            hote.incident("Synchronisation image et son : mesure sur les images affichées non concluante ("
                    + etatTexte + "), retour au tunnel, gardé pour ce film");
            this.relancer(hote, "Synchronisation image et son : relance du film en tunnel (mesure non concluante)");
            return;
        }

        ChoixModeSynchro.Suite suite = selecteur2.apresMesure(voulu.getMode(), enTunnel,
                verdict != null ? verdict.getEtat() : null, this.sonTelQuel, this.exigeTunnel,
                hote.reglage().echecAutoGarde(titre));

        // The phrase is merged with the previous one rather than simply replaced.
        this.phrase = selecteur2.phraseSuivante(this.phrase, suite.getPhrase());
        ChoixModeSynchro.Action acte = suite.getAction();

        switch (acte) {
            // The first IMPOSER_TUNNEL or BASCULER_INTELLIGENT for a film relaunches it; its flag
            // makes any later one only stop correction.
            case IMPOSER_TUNNEL:
                if (!this.tunnelImpose) {
                    this.tunnelImpose = true;
                    hote.incident("Synchronisation image et son : ce film ne se lit qu'en tunnel sur cet appareil, relance en tunnel");
                    this.relancer(hote,
                            "Synchronisation image et son : relance du film en tunnel (il ne se lit qu'en tunnel sur cet appareil)");
                    return;
                }
                this.arreterCorrection(hote);
                break;
            case BASCULER_INTELLIGENT:
                if (!this.basculeAuto) {
                    this.basculeAuto = true;
                    hote.incident("Synchronisation image et son : film mal calé (dérive "
                            + this.pourcent(verdict != null ? Double.valueOf(verdict.getDerive()) : null)
                            + "), passage au mode intelligent");
                    this.relancer(hote,
                            "Synchronisation image et son : relance du film en mode intelligent (film mal calé)");
                    return;
                }
                this.arreterCorrection(hote);
                break;
            case CORRIGER:
                if (verdict != null) {
                    this.corriger(hote, verdict);
                }
                break;
            case RIEN:
                this.arreterCorrection(hote);
                break;
            default:
                ErreurImpossible.throwNoBranch();
                return;
        }

        // Time is added only while playing outside tunnel, for example six such tours give 3000
        // ms. A paused film outside tunnel interrupts the measurement instead.
        if (enTunnel || hote.enLecture()) {
            if (this.correctionDepuisMs >= 0 && !this.correctionArretee && !enTunnel) {
                this.tempsIntelligentMs += 500;
            }
        } else {
            this.mesure.interrompre();
        }
        // The bilan is written after the return check, so it shows any phrase that check set.
        this.verifierRetour(hote, voulu, titre, enTunnel);
        this.ecrireBilan(hote, voulu, enTunnel);
    }

    // Méthodes statiques

    private static boolean executerProtege(Function0 action) {
        action.invoke();
        return true;
    }

    private static void lancerVeille(SynchroImageSon sync) {
        sync.tourDeVeille();
    }

    private static Unit correction$lambda$0(SynchroImageSon sync, Throwable e) {
        sync.noter(Entree.SON, e);
        return Unit.INSTANCE;
    }

    private static Unit attacher$lambda$3(SynchroImageSon sync, LecteurHote hotePlateforme) {
        sync.hote = hotePlateforme;
        ReglageSynchroImageSon r = hotePlateforme.reglage();
        sync.reglageModule = r;
        sync.choix = new ChoixParFilm(r);
        sync.dernierReglage = r.mode();
        // Frames reach image through this callback for as long as the host keeps it.
        hotePlateforme.brancherImages((idPts, ecranNs) -> attacher$lambda$3$lambda$2(sync, (Long) idPts, (Long) ecranNs));

        return Unit.INSTANCE;
    }

    private static Unit attacher$lambda$3$lambda$2(SynchroImageSon sync, long idPts, long ecranNs) {
        sync.image(idPts, ecranNs);
        return Unit.INSTANCE;
    }

    private static Unit detacher$lambda$7(SynchroImageSon sync) {
        LecteurHote hotePlateforme = sync.hote;
        if (hotePlateforme != null) {
            hotePlateforme.annuler(sync.veille);
            sync.remettreVitesse(hotePlateforme);
        }
        return Unit.INSTANCE;
    }

    private static Unit detacher$lambda$8(SynchroImageSon sync) {
        sync.oublierTitre();
        return Unit.INSTANCE;
    }

    private static Unit choisirPourCeFilm$lambda$13(SynchroImageSon sync, ModeSynchro mode) {
        LecteurHote hotePlateforme = sync.hote;
        if (hotePlateforme == null) {
            return Unit.INSTANCE;
        }
        ChoixParFilm chaque = sync.choix;
        if (chaque == null) {
            return Unit.INSTANCE;
        }
        ChoixParFilm chaque2 = chaque;
        chaque2.choisir(sync.titre, mode);
        ChoixModeSynchro.Voulu voulu = chaque2.voulu(sync.titre);
        ChoixModeSynchro selecteur = ChoixModeSynchro.INSTANCE;
        boolean modeVoulu = selecteur.tunnelPermis(voulu.getMode(), sync.basculeAuto, sync.tunnelImpose);
        // Relaunching only on a change of permission avoids restarting the film when the choice
        // keeps tunnel as it was.
        if (modeVoulu != sync.dernierPermis) {
            String string = voulu.getMode().name().toLowerCase(Locale.ROOT);
            sync.relancer(hotePlateforme,
                    "Synchronisation image et son : relance du film pour le mode choisi pour ce film (" + string + ")");
        }

        return Unit.INSTANCE;
    }

    private static Unit essayerAutreMode$lambda$12(SynchroImageSon sync, Function1 retour) {
        LecteurHote hotePlateforme = sync.hote;
        if (hotePlateforme == null) {
            return Unit.INSTANCE;
        }
        ChoixParFilm chaque = sync.choix;
        if (chaque == null) {
            return Unit.INSTANCE;
        }
        ChoixParFilm chaque2 = chaque;
        String id = sync.titre;
        if (id == null) {
            return Unit.INSTANCE;
        }
        ModeSynchro essai = chaque2.essayer(hotePlateforme.enTunnel());
        hotePlateforme.incident("Synchronisation image et son : essai du mode " + essai.name().toLowerCase(Locale.ROOT) + " demandé");
        // The title is captured now, so the answer applies to the film of the trial; keeping it
        // runs under GARDER.
        sync.question = () -> essayerAutreMode$lambda$12$lambda$11(retour, sync, chaque2, id);
        String string2 = essai.name().toLowerCase(Locale.ROOT);
        sync.relancer(hotePlateforme,
                "Synchronisation image et son : relance du film demandée pour essayer le mode ".concat(string2));
        return Unit.INSTANCE;
    }

    private static Unit essayerAutreMode$lambda$12$lambda$11(Function1 retour, SynchroImageSon sync, ChoixParFilm chaque, String id) {
        retour.invoke((Function1) gardes -> essayerAutreMode$lambda$12$lambda$11$lambda$10(sync, chaque, id, (Boolean) gardes));
        return Unit.INSTANCE;
    }

    private static Unit essayerAutreMode$lambda$12$lambda$11$lambda$10(SynchroImageSon sync, ChoixParFilm chaque, String id, boolean gardes) {
        sync.garde(Entree.GARDER, Unit.INSTANCE, () -> essayerAutreMode$lambda$12$lambda$11$lambda$10$lambda$9(gardes, chaque, id));
        return Unit.INSTANCE;
    }

    private static Unit essayerAutreMode$lambda$12$lambda$11$lambda$10$lambda$9(boolean gardes, ChoixParFilm chaque, String id) {
        if (gardes) {
            chaque.garderEssai(id);
        }
        return Unit.INSTANCE;
    }

    private static ModeSynchro choixAffiche$lambda$14(SynchroImageSon sync) {
        return sync.titre == null ? null : sync.choix != null ? sync.choix.affiche(sync.titre) : null;
    }

    private static Boolean modePourFilm$lambda$6(String lecture, SynchroImageSon sync) {
        // A different title starts fresh per-film state; the speed is reset first while the old
        // title's values are still in place.
        if (!EqualsUtil.areEqual(lecture, sync.titre)) {
            LecteurHote hotePlateforme = sync.hote;
            if (hotePlateforme != null) {
                sync.remettreVitesse(hotePlateforme);
            }
            sync.nouveauTitre(lecture);
        }
        LecteurHote hotePlateforme2 = sync.hote;
        ChoixParFilm chaque = sync.choix;
        // Per-playback values are reset, but per-film flags such as basculeAuto, tunnelImpose,
        // phrase and question survive a relaunch.
        if (!sync.coupe && hotePlateforme2 != null && chaque != null) {
            sync.relanceEnCours = false;
            sync.mesure.raz();
            sync.entree.raz();
            sync.verdict = null;
            sync.correctionDepuisMs = -1;
            sync.sonTelQuel = null;
            sync.exigeTunnel = null;
            sync.remettreVitesse(hotePlateforme2);
            sync.tempsIntelligentMs = 0;
            sync.correctionArretee = false;
            sync.retourVerifie = false;
            sync.etirementApplique = null;
            sync.correction.nouvelleLecture();
            sync.debutLectureMs = hotePlateforme2.maintenantMs();
            ReglageSynchroImageSon r = sync.reglageModule;
            if (r != null) {
                sync.dernierReglage = r.mode();
            }
            ChoixParFilm chaque2 = chaque;
            ChoixModeSynchro.Voulu voulu = chaque2.voulu(sync.titre);
            ChoixModeSynchro selecteur = ChoixModeSynchro.INSTANCE;
            boolean choixAffiche = selecteur.tunnelPermis(voulu.getMode(), sync.basculeAuto, sync.tunnelImpose);
            // Correction is armed when tunnel is not allowed, or when the mode is AUTOMATIQUE.
            sync.correction.setArmee(!choixAffiche || voulu.getMode() == ModeSynchro.AUTOMATIQUE);
            sync.dernierPermis = choixAffiche;
            sync.demarrerVeille(hotePlateforme2);
            return Boolean.valueOf(choixAffiche);
        }
        return sync.repli();
    }

    /**
     * Builds the film, mode, verdict or "measuring", correction and phrase lines; empty without
     * host, choice or title.
     */
    private static List lignesInfos$lambda$18(SynchroImageSon sync) {
        LecteurHote interlocuteur;
        LecteurHote hotePlateforme = sync.hote;
        if (hotePlateforme != null) {
            interlocuteur = hotePlateforme;
        } else {
            return EmptyList.INSTANCE;
        }
        ChoixParFilm chaque = sync.choix;
        if (chaque != null && sync.titre != null) {
            ChoixParFilm chaque2 = chaque;
            ChoixModeSynchro.Voulu voulu = chaque2.voulu(sync.titre);
            boolean enTunnel = interlocuteur.enTunnel();
            ArrayList lignes = new ArrayList();
            TextesSynchroImageSon textes = TextesSynchroImageSon.INSTANCE;
            lignes.add(textes.ligneFilm(chaque2.affiche(sync.titre)));
            lignes.add(textes.ligneMode(sync.modeAffiche(enTunnel, voulu), voulu.getSource()));
            FilmMalCale.Verdict verdict = sync.verdict;
            if (verdict == null) {
                lignes.add(textes.mesureEnCours());
            } else {
                CollectionUtils.addAll(lignes, textes.lignesVerdict(verdict));
            }
            Double vApplique = sync.vitesseAppliquee;
            if (vApplique != null) {
                lignes.add(textes.correctionVitesse(vApplique.doubleValue() - 1.0));
            } else if (sync.correction.getEnService() && sync.correction.getRetraitsPermis()) {
                lignes.add(textes.correctionRetraits(sync.correction.getNombreRetraits()));
            }
            ChoixModeSynchro.Phrase phrase = sync.phrase;
            if (phrase == null) {
                // With no phrase yet, wanting tunnel while not in tunnel is reported as
                // TUNNEL_IMPOSSIBLE.
                phrase = voulu.getMode() == ModeSynchro.TUNNEL && !enTunnel ? ChoixModeSynchro.Phrase.TUNNEL_IMPOSSIBLE : null;
            }
            ChoixModeSynchro.Phrase phrase2 = phrase;
            if (phrase2 != null) {
                lignes.add(textes.phrase(phrase2, interlocuteur.raisonSansTunnel()));
            }
            return lignes;
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Replaces only lines equal to the engine-setting text, keeping the order and the other
     * platform lines.
     */
    private static List completerInfos$lambda$16(SynchroImageSon sync, List lignesPlateforme) {
        if (sync.titre == null || sync.hote == null) {
            return lignesPlateforme;
        }
        String complet = TextesSynchroImageSon.INSTANCE.ligneMoteurReglage$app();
        ArrayList<String> lignes = new ArrayList<>(IterableUtils.collectionSizeOrDefault(lignesPlateforme, 10));
        for (String ligne : (List<String>) lignesPlateforme) {
            if (EqualsUtil.areEqual(ligne, complet)) {
                ligne = TextesSynchroImageSon.INSTANCE.ligneMoteurChoixDuModule$app();
            }
            lignes.add(ligne);
        }
        return lignes;
    }

    private static Unit image$lambda$24(SynchroImageSon sync, long idPts, long ecranNs) {
        // The total audio removed is passed with each frame, as with the clock samples.
        sync.mesure.image(idPts, ecranNs, sync.correction.getRetireTotalUs());
        return Unit.INSTANCE;
    }

    private static Unit tourDeVeille$lambda$19(SynchroImageSon sync) {
        sync.tour();
        return Unit.INSTANCE;
    }

    private static Unit tourDeVeille$lambda$20(LecteurHote hote, SynchroImageSon sync) {
        hote.planifier(VEILLE_MS, sync.veille);
        return Unit.INSTANCE;
    }

}
