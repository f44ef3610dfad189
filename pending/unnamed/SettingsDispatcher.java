/*
 * Implements a one-argument Kotlin function whose behaviour is picked by a kind byte set at
 * construction. For most kinds, invoke casts its argument to the type a static helper needs and
 * returns that helper's result. A few kinds act on the argument itself, such as returning it,
 * testing it for null or taking its iterator. The JournalReplay constructor fixes kind 14, which
 * calls JournalReplay.creer and ignores the invoke argument.
 */
package unnamed;

import com.quavolix.app.backup.BackupEtat;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.decodeur.SelecteurSonSecours;
import com.quavolix.app.lofareplay.JournalReplay;
import com.quavolix.app.lofareplay.SentinelleLofa;
import com.quavolix.app.lofavod.SentinelleVod;
import com.quavolix.app.recherche.Partie;
import com.quavolix.app.recherche.SessionRecherche;
import com.quavolix.app.series.SaisonsTmdbOnDemand;
import com.quavolix.app.series.SeriesBootstrap;
import com.quavolix.app.series.SeriesDetailsOnDemand;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.series.SeriesSynchronizer;
import com.quavolix.app.ui.series.SeasonOrder;
import com.quavolix.app.ui.series.SeriesListeKt;
import com.quavolix.app.ui.settings.RubriquesReglagesKt;
import com.quavolix.app.ui.settings.SettingsPage;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class SettingsDispatcher implements Function1 {
    /**
     * Values 0 to 28 have their own cases, and any other value falls through to the BackupEtat
     * conversion.
     */
    public final byte kind;

    /**
     * host is neither stored nor read.
     */
    public SettingsDispatcher(JournalReplay host) {
        this.kind = 14;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 28:
                return SessionRecherche.texteDePartie((Partie) object);
            case 27:
                return SeriesSynchronizer.terminerEtape((SeriesSynchronizer.Progress) object);
            case 26:
                return SeriesSynchronizer.suivreEtape((SeriesSynchronizer.Progress) object);
            case 25:
                return SeriesSynchronizer.publierProgression((SeriesSynchronizer.Progress) object);
            case 24:
                return SeriesSynchronizer.journaliser((String) object);
            case 23:
                return SeriesSynchronizer.horodater((Long) object);
            case 22:
                return SeriesListeKt.cleItem((CatalogItem) object);
            case 21:
                return SeriesDetailsOnDemand.chargerParId((Integer) object);
            case 20:
                return SeriesDetailsOnDemand.chargerDetails((String) object);
            case 19:
                return SeriesBootstrap.suivreProgression((SeriesSynchronizer.Progress) object);
            case 18:
                return SeriesBootstrap.journaliserProgression((SeriesSynchronizer.Progress) object);
            case 17:
                return SeriesBootstrap.afficherProgression((SeriesSynchronizer.Progress) object);
            case 16:
                // Kind 16 returns a boxed Boolean, so a null argument yields true.
                return object == null;
            case 15:
                // Kind 15 is the identity function.
                return object;
            case 14:
                // The invoke argument is not used here.
                return JournalReplay.creer();
            case 13:
                {
                    Iterable iterable = (Iterable) object;
                    // Kinds 13 and 12 return an iterator over an Iterable or a Kotlin Sequence,
                    // and an argument of another type throws ClassCastException.
                    return iterable.iterator();
                }
            case 12:
                {
                    Sequence iterableSource = (Sequence) object;
                    return iterableSource.iterator();
                }
            case 11:
                return SentinelleVod.verifierNom((String) object);
            case 10:
                return SentinelleLofa.oublierSignature((Long) object);
            case 9:
                return SentinelleLofa.marquerSignature((Long) object);
            case 8:
                return SelecteurSonSecours.choisirPiste((String) object);
            case 7:
                return SeasonOrder.seasonNumberKey((SeriesRepository.Season) object);
            case 6:
                return SeasonOrder.isSpecialSeason((SeriesRepository.Season) object);
            case 5:
                return SaisonsTmdbOnDemand.chargerSaisons((String) object);
            case 4:
                return RubriquesReglagesKt.estPageVisible((SettingsPage) object);
            case 3:
                return RubriquesReglagesKt.clePage((SettingsPage) object);
            case 2:
                return RubriquesReglagesKt.iconePage((SettingsPage) object);
            case 1:
                return RubriquesReglagesKt.sousTitrePage((SettingsPage) object);
            case 0:
                return RubriquesReglagesKt.titrePage((SettingsPage) object);
        }
        // This is reached for any kind outside 0 to 28 and converts a BackupEtat into a
        // SettingsPage.
        return SettingsPage.depuisEtatSauvegarde((BackupEtat) object);
    }

    /**
     * Each case casts without a check, so kind must match the argument type later passed to
     * invoke.
     */
    public SettingsDispatcher(byte kind) {
        this.kind = kind;
    }
}
