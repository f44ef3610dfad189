/*
 * Lets one class serve as many different no-argument callbacks: the byte chosen at construction
 * decides which static method each invoke call runs and returns. Selectors 0 through 28 each map
 * to one fixed target spread over backup, casting, guide, reminder, replay, remote, security,
 * series and UI classes, and every other byte value reaches the default branch. Nothing is cached,
 * so each invoke repeats its target call.
 */
package unnamed;

import com.quavolix.app.backup.RegleFusionRestauration;
import com.quavolix.app.backup.RestorePointCipher;
import com.quavolix.app.cast.relais.RegleSonRelais;
import com.quavolix.app.epgcore.internal.RetentionGuide;
import com.quavolix.app.lofareplay.ReplayDecodeur;
import com.quavolix.app.lofareplay.SentinelleLofa;
import com.quavolix.app.lofavod.SentinelleVod;
import com.quavolix.app.reminder.Reminders;
import com.quavolix.app.security.SecretBox;
import com.quavolix.app.series.SeriesDetailsOnDemand;
import com.quavolix.app.telecommande.Routeur;
import com.quavolix.app.telephone.pages.tv.ReplayDepuisDirect;
import com.quavolix.app.ui.attente.RegleAttente;
import com.quavolix.app.ui.looping.RubanLumiere;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinDonneesKt;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.series.SeriesFicheKt;
import com.quavolix.app.ui.series.SeriesPage;
import kotlin.jvm.functions.Function0;

public final class SelectorCallable implements Function0 {
    /**
     * Set once at construction, so one instance always dispatches to the same target.
     */
    public final byte selector;
    public SelectorCallable(byte selector) {
        this.selector = selector;
    }
    @Override public final Object invoke() {
        // The chosen method's result is passed back as is, with no conversion or wrapping.
        switch (selector) {
            // A selector's number is its only link to its target, so renumbering these cases
            // changes what every instance built with that number does.
            case 0: return RegleAttente.cadreMascotteBounds();
            case 1: return RegleFusionRestauration.obtenirUnite();
            case 2: return RegleSonRelais.iso3ToIso2Map();
            case 3: return Reminders.mainHandler();
            case 4: return ReplayDecodeur.noop();
            case 5: return ReplayDepuisDirect.ignorerFermeture();
            case 6: return ReplayDepuisDirect.ignorerVerification();
            case 7: return ReplayMarvinDonneesKt.couleurTexteMessage();
            case 8: return ReplayMarvinDonneesKt.couleurFondCase();
            case 9: return ReplayMarvinDonneesKt.couleurTexte();
            case 10: return ReplayMarvinDonneesKt.couleurTexteGris();
            case 11: return ReplayMarvinPage.couleurTexteMarvin();
            case 12: return ReplayPage.unit();
            case 13: return RestorePointCipher.deriveKey();
            case 14: return RetentionGuide.jamaisAnnuleParCanaux();
            case 15: return RetentionGuide.jamaisAnnule();
            case 16: return Routeur.defaultLook();
            case 17: return RubanLumiere.alwaysTrue();
            case 18: return SecretBox.openKeyStore();
            case 19: return SentinelleLofa.rienAFaire();
            case 20: return SentinelleLofa.toujoursFaux();
            case 21: return SentinelleLofa.valeurInconnue();
            case 22: return SentinelleLofa.zeroDelai();
            case 23: return SentinelleLofa.zeroPosition();
            case 24: return SentinelleVod.lireDernierOctetMs();
            case 25: return SeriesDetailsOnDemand.creerClientWikidata();
            case 26: return SeriesDetailsOnDemand.rienFaire();
            case 27: return SeriesFicheKt.valeurParDefaut();
            case 28: return SeriesPage.doNothing();
            // Selectors 29 through 127 and all negative values land here, since the field is a
            // signed byte.
            default: return SeriesPage.ignoreClick();
        }
    }
}
