/*
 * Builds the English lookup table by copying many fixed French-to-English maps into one new
 * HashMap. Each map comes from a static getter on a holder class. all() lists those getters in an
 * array, walks the array through an iterator and calls putAll for each map, so a map's position in
 * the array decides which English text survives when two maps share a French key. Every call
 * rebuilds the table from scratch: the singleton holds no state and caches nothing. Most holders
 * sit in this package, while EnMoteurKt is imported from com.quavolix.app.moteur.
 */
package com.quavolix.app.i18n;

import com.quavolix.app.moteur.EnMoteurKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.ArrayUtils;

/**
 * Dictionnaire anglais : assemble chaque tranche de traductions
 * dans une correspondance unique français → anglais. Pour une clé
 * présente dans plusieurs tranches, la dernière tranche l'emporte.
 */
public final class EnDictionary {
    /**
     * Created eagerly when the class is initialised. The object has no fields, so every caller can
     * share it and no call to all() can affect another.
     */
    public static final EnDictionary INSTANCE = new EnDictionary();

    /**
     * Private so that INSTANCE stays the only object. The constructor does no work, so creating
     * the singleton cannot fail. The holder classes are initialised only when all() calls their
     * getters.
     */
    private EnDictionary() {}

    /** Toutes les paires français → anglais connues de l'appli. */
    public final Map<String, String> all() {
        // A fresh map on every call, sized at 2048 buckets. With HashMap's default load factor of
        // 0.75 it holds up to 1536 entries before its first resize; past that it grows
        // automatically. Each caller therefore gets its own table, and no result is shared between
        // calls.
        Map<String, String> tous = new HashMap<>(2048);
        // Array position sets precedence, not the numbers in the holder names. A map placed later
        // overrides an earlier one on a shared key. For example, if EnFichierIncomplet0376Kt at
        // the top and EnMarvin2330Kt at the bottom both mapped the same French sentence, the
        // English text from EnMarvin2330Kt would end up in the result. A new holder needs a
        // deliberate position here, since appending it gives it the final say over all the others.
        // The array is created raw, so the compiler cannot check that each element is a
        // Map<String, String>.
        Map<String, String>[] tranches = new Map[]{
                EnFichierIncomplet0376Kt.getEN_FICHIER_INCOMPLET_0376(),
                EnReprise0375Kt.getEN_REPRISE_0375(),
                EnCrayon0368Kt.getEN_CRAYON_0368(),
                EnNoms0367Kt.getEN_NOMS_0367(),
                EnReglages0365Kt.getEN_REGLAGES_0365(),
                EnLooping0360Kt.getEN_LOOPING_0360(),
                EnVersion0359Kt.getEN_VERSION_0359(),
                EnCoherence0356Kt.getEN_COHERENCE_0356(),
                EnVersion0348Kt.getEN_VERSION_0348(),
                EnVersion0338Kt.getEN_VERSION_0338(),
                EnVersion0334Kt.getEN_VERSION_0334(),
                EnVersion0333Kt.getEN_VERSION_0333(),
                EnVersion0321Kt.getEN_VERSION_0321(),
                EnLooping0315Kt.getEN_LOOPING_0315(),
                EnDecodeur0314Kt.getEN_DECODEUR_0314(),
                EnVersion0306Kt.getEN_VERSION_0306(),
                EnLoopingKt.getEN_LOOPING_0300(),
                EnMessagesClient0299Kt.getEN_MESSAGES_CLIENT_0299(),
                EnBaseOccupee0223Kt.getEN_BASE_OCCUPEE_0223(),
                EnPagesZapeoKt.getEN_PAGES_ZAPEO(),
                EnGuidesPremier0293Kt.getEN_GUIDES_PREMIER_0293(),
                EnVoixClaires0291Kt.getEN_VOIX_CLAIRES_0291(),
                EnTelephone0290Kt.getEN_TELEPHONE_0290(),
                EnReference0279Kt.getEN_REFERENCE_0279(),
                EnReference0275Kt.getEN_REFERENCE_0275(),
                EnReference0274Kt.getEN_REFERENCE_0274(),
                EnReference0257Kt.getEN_REFERENCE_0257(),
                EnReference0254Kt.getEN_REFERENCE_0254(),
                EnReference0253Kt.getEN_REFERENCE_0253(),
                EnReference0250Kt.getEN_REFERENCE_0250(),
                EnReference0247Kt.getEN_REFERENCE_0247(),
                EnReference0246Kt.getEN_REFERENCE_0246(),
                EnReference0241Kt.getEN_REFERENCE_0241(),
                EnReference0239Kt.getEN_REFERENCE_0239(),
                EnReference0238Kt.getEN_REFERENCE_0238(),
                EnReference0237Kt.getEN_REFERENCE_0237(),
                EnReference0236Kt.getEN_REFERENCE_0236(),
                EnReference0235Kt.getEN_REFERENCE_0235(),
                EnReference0234Kt.getEN_REFERENCE_0234(),
                EnReference0231Kt.getEN_REFERENCE_0231(),
                EnReference0229Kt.getEN_REFERENCE_0229(),
                EnReference0228Kt.getEN_REFERENCE_0228(),
                EnReference0227Kt.getEN_REFERENCE_0227(),
                EnReference0226Kt.getEN_REFERENCE_0226(),
                EnReference0225Kt.getEN_REFERENCE_0225(),
                EnReference0224Kt.getEN_REFERENCE_0224(),
                EnReference0223Kt.getEN_REFERENCE_0223(),
                EnReference0222Kt.getEN_REFERENCE_0222(),
                EnReference0221Kt.getEN_REFERENCE_0221(),
                EnReference0220Kt.getEN_REFERENCE_0220(),
                EnReference0219Kt.getEN_REFERENCE_0219(),
                EnReference0218Kt.getEN_REFERENCE_0218(),
                EnReference0217Kt.getEN_REFERENCE_0217(),
                EnReference0216Kt.getEN_REFERENCE_0216(),
                EnReference0215Kt.getEN_REFERENCE_0215(),
                EnReference0214Kt.getEN_REFERENCE_0214(),
                EnReference0212Kt.getEN_REFERENCE_0212(),
                EnReference0211Kt.getEN_REFERENCE_0211(),
                EnReference0210Kt.getEN_REFERENCE_0210(),
                EnReference0209Kt.getEN_REFERENCE_0209(),
                EnReference0208Kt.getEN_REFERENCE_0208(),
                EnReference0207Kt.getEN_REFERENCE_0207(),
                EnReference0206Kt.getEN_REFERENCE_0206(),
                EnReference0205Kt.getEN_REFERENCE_0205(),
                EnReference0204Kt.getEN_REFERENCE_0204(),
                EnReference0200Kt.getEN_REFERENCE_0200(),
                EnReference0199Kt.getEN_REFERENCE_0199(),
                EnReference0198Kt.getEN_REFERENCE_0198(),
                EnReference0197Kt.getEN_REFERENCE_0197(),
                EnReference0196Kt.getEN_REFERENCE_0196(),
                EnReference0195Kt.getEN_REFERENCE_0195(),
                EnReference0194Kt.getEN_REFERENCE_0194(),
                EnReference0193Kt.getEN_REFERENCE_0193(),
                EnReference0192Kt.getEN_REFERENCE_0192(),
                EnReference0191Kt.getEN_REFERENCE_0191(),
                EnReference0190Kt.getEN_REFERENCE_0190(),
                EnReference0189Kt.getEN_REFERENCE_0189(),
                EnReference0188Kt.getEN_REFERENCE_0188(),
                EnReference0187Kt.getEN_REFERENCE_0187(),
                EnReference0186Kt.getEN_REFERENCE_0186(),
                EnReference0185Kt.getEN_REFERENCE_0185(),
                EnReference0184Kt.getEN_REFERENCE_0184(),
                EnReference0183Kt.getEN_REFERENCE_0183(),
                EnReference0182Kt.getEN_REFERENCE_0182(),
                EnReference0181Kt.getEN_REFERENCE_0181(),
                EnReference0180Kt.getEN_REFERENCE_0180(),
                EnReference0179Kt.getEN_REFERENCE_0179(),
                EnReference0178Kt.getEN_REFERENCE_0178(),
                EnReference0177Kt.getEN_REFERENCE_0177(),
                EnReference0176Kt.getEN_REFERENCE_0176(),
                EnReference0175Kt.getEN_REFERENCE_0175(),
                EnReference0174Kt.getEN_REFERENCE_0174(),
                EnReference0173Kt.getEN_REFERENCE_0173(),
                EnReference0172Kt.getEN_REFERENCE_0172(),
                EnReference0171Kt.getEN_REFERENCE_0171(),
                EnReference0170Kt.getEN_REFERENCE_0170(),
                EnReference0169Kt.getEN_REFERENCE_0169(),
                EnReference0168Kt.getEN_REFERENCE_0168(),
                EnReference0167Kt.getEN_REFERENCE_0167(),
                EnReference0166Kt.getEN_REFERENCE_0166(),
                EnReference0165Kt.getEN_REFERENCE_0165(),
                EnReference0164Kt.getEN_REFERENCE_0164(),
                EnReference0163Kt.getEN_REFERENCE_0163(),
                EnReference0162Kt.getEN_REFERENCE_0162(),
                EnReference0161Kt.getEN_REFERENCE_0161(),
                EnReference0160Kt.getEN_REFERENCE_0160(),
                EnReference0159Kt.getEN_REFERENCE_0159(),
                EnReference0158Kt.getEN_REFERENCE_0158(),
                EnReference0157Kt.getEN_REFERENCE_0157(),
                EnReference0156Kt.getEN_REFERENCE_0156(),
                EnReference0155Kt.getEN_REFERENCE_0155(),
                EnReference0154Kt.getEN_REFERENCE_0154(),
                EnReference0153Kt.getEN_REFERENCE_0153(),
                EnReference0152Kt.getEN_REFERENCE_0152(),
                EnReference0151Kt.getEN_REFERENCE_0151(),
                EnReference0150Kt.getEN_REFERENCE_0150(),
                EnReference0149Kt.getEN_REFERENCE_0149(),
                EnReference0148Kt.getEN_REFERENCE_0148(),
                EnReference0147Kt.getEN_REFERENCE_0147(),
                EnReference0146Kt.getEN_REFERENCE_0146(),
                EnReference0145Kt.getEN_REFERENCE_0145(),
                EnReference0144Kt.getEN_REFERENCE_0144(),
                EnReference0143Kt.getEN_REFERENCE_0143(),
                EnReference0142Kt.getEN_REFERENCE_0142(),
                EnReference0141Kt.getEN_REFERENCE_0141(),
                EnReference0140Kt.getEN_REFERENCE_0140(),
                EnReference0139Kt.getEN_REFERENCE_0139(),
                EnReference0139AssistantKt.getEN_REFERENCE_0139_ASSISTANT(),
                EnReference0138Kt.getEN_REFERENCE_0138(),
                EnReference0137Kt.getEN_REFERENCE_0137(),
                EnReference0136Kt.getEN_REFERENCE_0136(),
                EnReference0136ReplayKt.getEN_REFERENCE_0136_REPLAY(),
                EnReference0136SeriesKt.getEN_REFERENCE_0136_SERIES(),
                EnReference0136GuideKt.getEN_REFERENCE_0136_GUIDE(),
                EnBlocA2200Kt.getEN_BLOC_A_2200(),
                EnBlocB2200Kt.getEN_BLOC_B_2200(),
                EnReplay0105Kt.getEN_REPLAY_0105(),
                EnAjustements0106Kt.getEN_AJUSTEMENTS_0106(),
                EnSante0107Kt.getEN_SANTE_0107(),
                EnRecusSeries0108Kt.getEN_RECUS_SERIES_0108(),
                EnCoupures0109Kt.getEN_COUPURES_0109(),
                EnApercu0111Kt.getEN_APERCU_0111(),
                EnRaccord0112Kt.getEN_RACCORD_0112(),
                EnApercu0113Kt.getEN_APERCU_0113(),
                EnCadre0114Kt.getEN_CADRE_0114(),
                EnReplay0115Kt.getEN_REPLAY_0115(),
                EnReference0135Kt.getEN_REFERENCE_0135(),
                EnReference0134Kt.getEN_REFERENCE_0134(),
                EnReference0133Kt.getEN_REFERENCE_0133(),
                EnReference0132Kt.getEN_REFERENCE_0132(),
                EnReference0131Kt.getEN_REFERENCE_0131(),
                EnReference0130Kt.getEN_REFERENCE_0130(),
                EnReference0129Kt.getEN_REFERENCE_0129(),
                EnReference0128Kt.getEN_REFERENCE_0128(),
                EnReference0127Kt.getEN_REFERENCE_0127(),
                EnReference0126Kt.getEN_REFERENCE_0126(),
                EnReference0125Kt.getEN_REFERENCE_0125(),
                EnReference0124Kt.getEN_REFERENCE_0124(),
                EnReference0123Kt.getEN_REFERENCE_0123(),
                EnReference0122Kt.getEN_REFERENCE_0122(),
                EnReference0121Kt.getEN_REFERENCE_0121(),
                EnReference0120Kt.getEN_REFERENCE_0120(),
                EnReference0119Kt.getEN_REFERENCE_0119(),
                EnReference0118Kt.getEN_REFERENCE_0118(),
                EnReference0117Kt.getEN_REFERENCE_0117(),
                EnReference0116Kt.getEN_REFERENCE_0116(),
                EnCacheAuto2760Kt.getEN_CACHE_AUTO_2760(),
                EnCacheAuto2760SuiteKt.getEN_CACHE_AUTO_2760_SUITE(),
                EnSauvegardeLecteur0064Kt.getEN_SAUVEGARDE_LECTEUR_0064(),
                EnNettoyage0065Kt.getEN_NETTOYAGE_0065(),
                EnNettoyage0066Kt.getEN_NETTOYAGE_0066(),
                EnTextes0067Kt.getEN_TEXTES_0067(),
                EnReplayDiagnostic0068Kt.getEN_REPLAY_DIAGNOSTIC_0068(),
                EnReplayHorloge0069Kt.getEN_REPLAY_HORLOGE_0069(),
                EnReplayLofa0070Kt.getEN_REPLAY_LOFA_0070(),
                EnReplayLofa0071Kt.getEN_REPLAY_LOFA_0071(),
                EnReplayLofa0073Kt.getEN_REPLAY_LOFA_0073(),
                EnReplayLofa0074Kt.getEN_REPLAY_LOFA_0074(),
                EnReplayLofa0075Kt.getEN_REPLAY_LOFA_0075(),
                EnMessagesEnvoi0076Kt.getEN_MESSAGES_ENVOI_0076(),
                EnMessagesSauts0077Kt.getEN_MESSAGES_SAUTS_0077(),
                EnReplayUnique0078Kt.getEN_REPLAY_UNIQUE_0078(),
                EnReplayRepart0079Kt.getEN_REPLAY_REPART_0079(),
                EnRapports0080Kt.getEN_RAPPORTS_0080(),
                EnGuideArrierePlan0081Kt.getEN_GUIDE_ARRIERE_PLAN_0081(),
                EnFileRapports0082Kt.getEN_FILE_RAPPORTS_0082(),
                EnMoteurFilms0083Kt.getEN_MOTEUR_FILMS_0083(),
                EnMessagesErreurs0084Kt.getEN_MESSAGES_ERREURS_0084(),
                EnEnvoiReseau0085Kt.getEN_ENVOI_RESEAU_0085(),
                EnPanneReseau0086Kt.getEN_PANNE_RESEAU_0086(),
                EnEnvoiComplet0087Kt.getEN_ENVOI_COMPLET_0087(),
                EnReprisePrompte0088Kt.getEN_REPRISE_PROMPTE_0088(),
                EnNomTelecommande0090Kt.getEN_NOM_TELECOMMANDE_0090(),
                EnGuideDemarrage0091Kt.getEN_GUIDE_DEMARRAGE_0091(),
                EnFichesMedias0092Kt.getEN_FICHES_MEDIAS_0092(),
                EnTitresEpisodes0093Kt.getEN_TITRES_EPISODES_0093(),
                EnTitresLangues0094Kt.getEN_TITRES_LANGUES_0094(),
                EnLecturePriorite0095Kt.getEN_LECTURE_PRIORITE_0095(),
                EnConnexionUnique0096Kt.getEN_CONNEXION_UNIQUE_0096(),
                EnGuide0097Kt.getEN_GUIDE_0097(),
                EnGuide0098Kt.getEN_GUIDE_0098(),
                EnGuide0099Kt.getEN_GUIDE_0099(),
                EnActeurs0100Kt.getEN_ACTEURS_0100(),
                EnGuide0102Kt.getEN_GUIDE_0102(),
                EnGuide0101Kt.getEN_GUIDE_0101(),
                EnTelecommande2700Kt.getEN_TELECOMMANDE_2700(),
                EnComplement2500Kt.getEN_COMPLEMENT_2500(),
                EnAuteur2695Kt.getEN_AUTEUR_2695(),
                EnLienM3u2692Kt.getEN_LIEN_M3U_2692(),
                EnReglagesFournisseurs2690Kt.getEN_REGLAGES_FOURNISSEURS_2690(),
                EnReglagesPrincipal2680Kt.getEN_REGLAGES_PRINCIPAL_2680(),
                EnTelephoneCles2660Kt.getEN_TELEPHONE_CLES_2660(),
                EnLectureApparence2650Kt.getEN_LECTURE_APPARENCE_2650(),
                EnCatalogueParental2630Kt.getEN_CATALOGUE_PARENTAL_2630(),
                EnZapping2620Kt.getEN_ZAPPING_2620(),
                EnActualisations2610Kt.getEN_ACTUALISATIONS_2610(),
                EnReglages2600Kt.getEN_REGLAGES2_2600(),
                EnAjoutFournisseur2590Kt.getEN_AJOUT_2590(),
                EnGuide2580Kt.getEN_GUIDE_2580(),
                EnProfilActeur2570Kt.getEN_ACTEUR_2570(),
                EnGuide2560Kt.getEN_GUIDE_2560(),
                EnGuide2550Kt.getEN_GUIDE_2550(),
                EnGuide2190Kt.getEN_GUIDE_2190(),
                EnBackup2180Kt.getEN_BACKUP_2180(),
                EnBackup2171Kt.getEN_BACKUP_2171(),
                EnBackup2170Kt.getEN_BACKUP_2170(),
                EnPlaybackJournalKt.getEN_PLAYBACK_JOURNAL(),
                EnSearch2151Kt.getEN_SEARCH_2151(),
                EnQualityKt.getEN_QUALITY(),
                EnTonightKt.getEN_TONIGHT(),
                EnBlocF2200Kt.getEN_BLOC_F_2200(),
                EnSettingsKt.getEN_SETTINGS(),
                EnTvKt.getEN_TV(),
                EnFilmsSeriesKt.getEN_FILMS_SERIES(),
                EnSearchKt.getEN_SEARCH(),
                EnMainKt.getEN_MAIN(),
                EnPlayersKt.getEN_PLAYERS(),
                EnDataKt.getEN_DATA(),
                EnOpenSubtitlesKt.getEN_OPEN_SUBTITLES(),
                EnLiveKt.getEN_LIVE(),
                EnBlocE2200Kt.getEN_BLOC_E_2200(),
                EnBlocD2200Kt.getEN_BLOC_D_2200(),
                EnMoteurKt.getEN_MOTEUR_2200(),
                EnSearchIndex2260Kt.getEN_SEARCH_INDEX_2260(),
                EnMarvin2330Kt.getEN_MARVIN_2330(),
        };
        // The array is walked through a raw Iterator over the list ArrayUtils.listOf builds from
        // it. Because the iterator is untyped, each element comes back as Object and is cast to
        // Map before copying. The precedence set by the array holds in the order this iterator
        // yields the maps.
        Iterator iterator = ArrayUtils.listOf(tranches).iterator();
        // One pass with one putAll per map. For maps of sizes 1, 1 and 1, such as three of the
        // one-entry holders below, the loop makes three insertions. An empty array would leave the
        // result empty.
        while (iterator.hasNext()) {
            // putAll copies each pair into tous and replaces the value of a key that is already
            // present, so a duplicate key never raises an error and never keeps the earlier text.
            // An empty map adds nothing. The source maps are only read, which matters because the
            // one-entry holders are immutable and would throw on any write. A null element would
            // make putAll throw NullPointerException and abort the whole build; the holders shown
            // here always return a non-null final field.
            tous.putAll((Map) iterator.next());
        }
        // Returns the builder map itself, a plain mutable HashMap that nothing else holds. A
        // caller may add or remove entries without touching the holder maps or the results of
        // other calls.
        return tous;
    }
}
