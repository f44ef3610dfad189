/*
 * Decides whether guide refresh work is due for a connection profile, both for the provider's own
 * guide (Xtream profiles only) and for the active external sources. Every check first raises the
 * requested maximum age to a floor of 21600000 before asking the EPG store whether data is fresh.
 * Per-source wait deadlines are read from the shared FAILED_UNTIL and INCHANGE_UNTIL maps on
 * EpgImporter.Companion, keyed by source key and compared with wall-clock time. The time since the
 * last merge attempt is measured on the monotonic SystemClock instead.
 */
package com.quavolix.app.epgcore.internal;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.connection.ConnectionType;
import com.quavolix.app.epgcore.EpgSourceSettings;
import com.quavolix.app.messages.Erreurs;

import java.util.List;

import unnamed.EqualsUtil;
import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;

public final class BesoinsGuideKt {
    /**
     * Answers only for external sources and relinking, never for the provider guide, and passes
     * the three facts it gathers to LectureGuideKt.alternativesNeedWork for the final decision.
     */
    public static final boolean alternativesNeedRefresh(EpgImporter importer, ConnectionProfile profile, long maxAge) {
        List<ExternalSource> activeSources;
        // Callers cannot ask for a shorter freshness window than 21600000; a maxAge of 0 becomes
        // 21600000.
        if (maxAge < 21600000) {
            maxAge = 21600000;
        }
        String providerKey = importer.getCatalogStore$app().providerKey(profile);
        activeSources = SourcesGuideKt.activeSources(importer);
        boolean sourceDue = false;
        if (activeSources == null || !activeSources.isEmpty()) {
            for (ExternalSource externalSource : activeSources) {
                long currentTimeMillis = System.currentTimeMillis();
                Long l = EpgImporter.Companion.getFAILED_UNTIL().get(externalSource.getKey());
                // A source is due unless one of these holds: its failure deadline has not passed
                // (a missing entry counts as 0), it is waiting after an unchanged result, it is
                // fresh with its choice and address both still current, or it is paused as
                // pointless. Because && binds tighter than ||, the freshness, choice and address
                // checks form one group. The first due source stops the loop.
                if (!(currentTimeMillis < (l != null ? l.longValue() : 0L)
                        || attendApresInchange(importer, providerKey, externalSource)
                        || importer.getEpgStore$app().isFresh(providerKey, externalSource.getKey(), maxAge)
                        && ChoixGuideKt.choixAJour(importer, providerKey, externalSource.getKey())
                        && SourcesGuideKt.adresseAJour(importer, providerKey, externalSource)
                        || importer.enPauseSansObjet$app(providerKey, externalSource.getKey()))) {
                    sourceDue = true;
                    break;
                }
            }
        }
        // No source is due: work is still needed while the configuration has to be entered
        if (!sourceDue) {
            sourceDue = SourcesGuideKt.configASaisir(importer);
        }
        // Relinking is due when the store has a rebuild pending or the links for this provider key
        // must be redone.
        boolean relinkDue = importer.getEpgStore$app().isRebuildPending() || EpgStoreLiensKt.liensARefaire(importer.getEpgStore$app(), providerKey);
        // The stored last-attempt time is subtracted from elapsedRealtime, so it has to come from
        // the same monotonic clock for the difference to be meaningful.
        long elapsedRealtime = SystemClock.elapsedRealtime() - importer.getLastMergeAttemptAt$app();
        return LectureGuideKt.alternativesNeedWork(sourceDue, relinkDue, elapsedRealtime);
    }

    /**
     * The wait is honoured only while the INCHANGE_UNTIL deadline holds and the source's choice
     * and address are unchanged, so editing either ends the wait at once.
     */
    public static final boolean attendApresInchange(EpgImporter importer, String str, ExternalSource source) {
        return AttenteGuideInchange.INSTANCE.enAttente(EpgImporter.Companion.getINCHANGE_UNTIL().get(source.getKey()), System.currentTimeMillis()) && ChoixGuideKt.choixAJour(importer, str, source.getKey()) && SourcesGuideKt.adresseAJour(importer, str, source);
    }

    /**
     * Both steps are wrapped so that neither throws: a failure is only logged. A failure to forget
     * the probe verdict does not stop the status read. An unreadable status returns false, which
     * means not paused.
     */
    public static final boolean enPauseFournisseur(EpgImporter importer, String str) {
        // Each step yields Unit or the value on success, a Failure on error
        Object forgetResult;
        try {
            FournisseurVideKt.oublierVerdictDeLaSondeUneFois(importer.getEpgStore$app(), str);
            forgetResult = Unit.INSTANCE;
        } catch (Throwable e) {
            forgetResult = new Failure(e);
        }
        Throwable forgetError = Result.exceptionOrNull(forgetResult);
        if (forgetError != null) {
            Erreurs.INSTANCE.noter("epgcore", "oublier le verdict de la sonde du guide", forgetError);
        }
        Object statusResult;
        try {
            statusResult = importer.getEpgStore$app().status(str, "PROVIDER_DIRECT_0358");
        } catch (Throwable e) {
            statusResult = new Failure(e);
        }
        Throwable statusError = Result.exceptionOrNull(statusResult);
        if (statusError != null) {
            Erreurs.INSTANCE.noter("epgcore", "lire l'état du guide du fournisseur", statusError);
        }
        EpgStore.SourceStatus status = (EpgStore.SourceStatus) (statusResult instanceof Failure ? null : statusResult);
        if (status == null) {
            return false;
        }
        // The pause decision gets an is-error flag (state equals "ERROR"), the status detail, the
        // time the status was saved, and the current time.
        return GuideFournisseurAbsent.INSTANCE.enPause(EqualsUtil.areEqual(status.getState(), "ERROR"), status.getDetail(), status.getSavedAtMillis(), System.currentTimeMillis());
    }

    public static final boolean guideFournisseurActif(EpgImporter importer, String str) {
        EpgSourceSettings sourceSettings$app = importer.getSourceSettings$app();
        // Missing source settings count as enabled, so the provider guide is active unless
        // settings exist and turn it off.
        return !(sourceSettings$app != null && !sourceSettings$app.guideFournisseurActif(str));
    }

    public static final boolean needsRefresh(EpgImporter importer, ConnectionProfile profile, long maxAge) {
        List<ExternalSource> activeSources;
        if (maxAge < 21600000) {
            maxAge = 21600000;
        }
        String providerKey = importer.getCatalogStore$app().providerKey(profile);
        // The provider guide is due only for Xtream profiles when it is enabled, is not fresh for
        // the fixed provider key, and is not paused.
        boolean providerDue = profile.getType() == ConnectionType.XTREAM && guideFournisseurActif(importer, providerKey) && !importer.getEpgStore$app().isFresh(providerKey, "PROVIDER_DIRECT_0358", maxAge) && !enPauseFournisseur(importer, providerKey);
        activeSources = SourcesGuideKt.activeSources(importer);
        boolean sourceDue = false;
        if (activeSources != null && activeSources.isEmpty()) {
            sourceDue = SourcesGuideKt.configASaisir(importer);
        } else {
            loop0: for (ExternalSource externalSource : activeSources) {
                // This check is looser than alternativesNeedRefresh. It ignores FAILED_UNTIL and
                // the choice check, so a source is due when it is not waiting after an unchanged
                // result, is stale or has an outdated address, and is not paused as pointless.
                if (!attendApresInchange(importer, providerKey, externalSource) && ((!importer.getEpgStore$app().isFresh(providerKey, externalSource.getKey(), maxAge) || !SourcesGuideKt.adresseAJour(importer, providerKey, externalSource)) && !importer.enPauseSansObjet$app(providerKey, externalSource.getKey()))) {
                    sourceDue = true;
                    break loop0;
                }
            }
            // No source is due: work is still needed while the configuration has to be entered
            if (!sourceDue) {
                sourceDue = SourcesGuideKt.configASaisir(importer);
            }
        }
        // True if either the provider guide or any external source needs work.
        return providerDue || sourceDue;
    }

    public static final boolean providerNeedsRefresh(EpgImporter importer, ConnectionProfile profile, long maxAge) {
        // The profile type is checked before the age floor, so non-Xtream profiles return false
        // without touching any store.
        if (profile.getType() != ConnectionType.XTREAM) {
            return false;
        }
        if (maxAge < 21600000) {
            maxAge = 21600000;
        }
        String providerKey = importer.getCatalogStore$app().providerKey(profile);
        if (!guideFournisseurActif(importer, providerKey)) {
            return false;
        }
        FinGuide finGuide = FinGuide.INSTANCE;
        SharedPreferences statePrefs$app = importer.getEpgStore$app().getStatePrefs$app();
        // A recopy signalled by FinGuide from the cut stored in state prefs forces a refresh even
        // when the data is fresh. Either trigger is still blocked while the provider is paused.
        return (finGuide.recopier(finGuide.coupeA(statePrefs$app, providerKey), System.currentTimeMillis()) || !importer.getEpgStore$app().isFresh(providerKey, "PROVIDER_DIRECT_0358", maxAge)) && !enPauseFournisseur(importer, providerKey);
    }
}
