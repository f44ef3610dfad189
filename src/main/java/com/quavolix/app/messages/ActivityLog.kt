/*
 * Keeps a newest-first journal of app events in a private SharedPreferences file, stored as one
 * JSON array string, and passes each new event on to a local counter and to error reporting. Both
 * record overloads go through write, which masks and cuts the extra text, puts the entry at the
 * head of the array under a lock shared by the whole process, then calls SanteStore and
 * RapportsErreurs outside that lock. read parses the array back into Entry objects and skips any
 * item it cannot parse. remove and clear go through rewrite, which re-reads, filters and saves
 * synchronously under the same lock. Every read-modify-write of the array holds that one companion
 * lock, so writers in different instances cannot overwrite each other's entries.
 */
package com.quavolix.app.messages

import android.content.Context
import com.quavolix.app.i18n.Marque
import com.quavolix.app.rapports.EvenementsRemontes
import com.quavolix.app.rapports.RapportsErreurs
import com.quavolix.app.rapports.TypeRapport
import com.quavolix.app.sante.SanteStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Journal d'activité interne gardé sur l'appareil.
 *
 * Au maximum 100 messages sont conservés ; au-delà, le plus ancien tombe.
 * Chaque message est aussi compté localement et transmis aux rapports d'erreurs.
 */
class ActivityLog(context: Context) {
    /**
     * One stored line of the journal. time is the epoch milliseconds taken in write. event is
     * restored from its stored name. extra is the masked detail, trimmed, or null when none was
     * saved. Data-class equality covers all three fields, which is the same test remove applies
     * field by field.
     */
    data class Entry(val time: Long, val event: Event, val extra: String? = null)

    /**
     * Each constant carries a title and a detail, which write sends with the report after passing
     * them through Marque.appliquer. error marks the event as a failure for
     * EvenementsRemontes.type; constants given no third argument are non-errors.
     */
    enum class Event(val title: String, val detail: String, val error: Boolean = false) {
        /**
         * Entries are saved under the constant's name, not its position, so new constants can be
         * added anywhere in the list. Renaming or deleting a constant makes read skip every stored
         * entry that used the old name, because Event.valueOf then throws inside runCatching.
         */
        STARTUP_SUSPENDED(
            "Démarrage automatique suspendu",
            "Message d’une version antérieure à 1.6.0 : un échec coupait alors la mise à jour au démarrage. Depuis la 1.6.0, un échec ne la coupe plus.",
            true
        ),
        TV_ACCESS_REFUSED(
            "Lecture TV refusée",
            "Le serveur a répondu 401, 403 ou 429. La lecture est arrêtée sans nouvelle tentative automatique. 403 : seule cette chaîne est suspendue 30 minutes ; 401 ou 429 : la lecture automatique de toutes les chaînes. La mise à jour au démarrage n’est pas concernée.",
            true
        ),
        LOCAL(
            "Base locale utilisée",
            "Les listes déjà enregistrées sont disponibles sans nouveau téléchargement."
        ),
        DAILY_START(
            "Mise à jour quotidienne",
            "Lecture arrêtée : catalogues puis guide sont téléchargés successivement."
        ),
        CATALOG_OK(
            "Catalogues actualisés",
            "Les listes TV, films et séries ont été enregistrées. Les fiches et épisodes ne sont pas téléchargés en masse."
        ),
        CATALOG_ERROR(
            "Catalogue non actualisé",
            "La mise à jour a échoué. L’ancienne base, si elle existe, est conservée.",
            true
        ),
        EPG_START(
            "Actualisation du guide",
            "Téléchargement du guide fournisseur, sans flux vidéo simultané."
        ),
        EPG_OK(
            "Guide enregistré",
            "Le téléchargement a réussi. Les programmes disponibles peuvent être consultés dans EPG."
        ),
        EPG_ERROR(
            "Guide non actualisé",
            "Le téléchargement a échoué ou le guide est vide. Les anciennes données disponibles sont conservées.",
            true
        ),
        PUBLIC_EPG_OK(
            "Guides complémentaires actualisés",
            "Les sources publiques ont complété le guide local, sans contacter le fournisseur IPTV."
        ),
        PUBLIC_EPG_ERROR(
            "Guides complémentaires non actualisés",
            "Aucune nouvelle donnée publique n’a pu être enregistrée. Le guide fournisseur reste disponible s’il a été chargé.",
            true
        ),
        REPLAY_CHRONO(
            "Replay : chronologie",
            "Ce qui s’est passé pendant ce replay, avec l’heure de chaque événement : état du lecteur, du fournisseur et du tampon sur disque, relevé toutes les 10 secondes. Sert à comprendre un blocage."
        ),
        PUBLIC_EPG_SANS_OBJET(
            "Guides complémentaires sans objet",
            "Ces guides publics ont été reçus mais aucune de vos chaînes n’y figure : ce n’est pas une panne, ils n’ont rien à ajouter. Ils sont réessayés une fois par semaine."
        ),
        UPDATE_TIMEOUT(
            "Délai de mise à jour dépassé",
            "La tentative a été arrêtée. Les données précédentes restent disponibles. Nouvel essai automatique demain, ou au prochain lancement si « Forcer la mise à jour » est activé.",
            true
        ),
        UPDATE_FAILED(
            "Mise à jour interrompue",
            "L’opération n’a pas pu se terminer. Consultez les données déjà enregistrées et réessayez manuellement si nécessaire.",
            true
        ),
        UPDATE_CANCELLED(
            "Mise à jour arrêtée à votre demande",
            "Les données déjà publiées sont conservées. Les importations incomplètes ne remplacent pas le guide."
        ),
        ARRIERE_PLAN_TRAVAIL(
            "Travail de fond",
            "À la fin de chaque travail de fond (films et séries, chaînes, guides, fiches…) : sa durée, le temps passé à chaque niveau (plein : rien ne joue ; normal et doux : pendant une lecture ; arrêt : réserve du lecteur trop basse), le nombre de lots, et s’il est fini, interrompu ou en échec."
        ),
        DAILY_DONE(
            "Vérification quotidienne terminée",
            "Aucune autre tentative automatique ne sera lancée aujourd’hui pour ce fournisseur, sauf si « Forcer la mise à jour » est activé."
        ),
        STARTUP_UPDATE_FAILED(
            "Mise à jour non aboutie",
            "quavoLix s’est ouverte avec les données déjà enregistrées. La mise à jour au démarrage reste activée : nouvel essai automatique demain. Mes abonnements › Mettre à jour maintenant pour réessayer tout de suite.",
            true
        ),
        EQUALIZER_UNAVAILABLE(
            "Égaliseur non appliqué",
            "La lecture continue avec le son normal. Raison exacte ci-dessous.",
            true
        ),
        STARTUP_UPDATE_SKIPPED(
            "Mise à jour passée",
            "Vous avez choisi « Passer » : quavoLix s’est ouverte avec les données déjà enregistrées. Aucune requête ne continue en arrière-plan."
        ),
        EXPORT_OK("Sauvegarde exportée", "Le fichier de sauvegarde chiffré a été écrit dans le dossier choisi."),
        RESTORE_OK("Configuration restaurée", "Les réglages et fournisseurs ont été restaurés. Une validation de Connexion est nécessaire."),
        TRANSFER_ERROR("Sauvegarde ou restauration impossible", "Vérifiez le fichier et les droits du dossier.", true),
        BACKUP_SENT("Configuration transmise à Android", "Le service Android a reçu les données de sauvegarde. La disponibilité après réinstallation dépend de ce service."),
        BACKUP_ERROR("Sauvegarde Android impossible", "Le service de sauvegarde a signalé un échec. Vous pouvez faire « Sauvegarder ma config » dans Réglages › Sauvegarde.", true),
        BACKUP_REQUEST("Sauvegarde Android demandée", "Demande transmise au service Android. Cela ne confirme pas qu’une sauvegarde est terminée."),
        CACHE_CLEARED("Cache temporaire nettoyé", "Les réglages, favoris et catalogues ont été conservés."),
        TV_RECONNECTED(
            "Flux TV repris automatiquement",
            "Le direct s’était arrêté (coupure du serveur, image figée ou erreur réseau) : quavoLix a repris la même chaîne."
        ),
        TV_RESUMED(
            "Flux TV repris",
            "Le direct s’était arrêté puis a repris. Durée de la coupure, nombre d’essais et type de réseau ci-dessous."
        ),
        NET_LOST(
            "Réseau perdu pendant la lecture TV",
            "Android signale qu’il n’y a plus d’internet. quavoLix reprendra tout seul au retour du réseau."
        ),
        NET_RESTORED(
            "Réseau revenu",
            "Internet est revenu : quavoLix relance tout de suite la reprise de la chaîne, ou la chaîne abandonnée."
        ),
        NET_PANNE(
            "Réseau coupé pendant la lecture TV",
            "La lecture TV est restée bloquée au moins 30 secondes parce que le réseau était coupé ; quavoLix a repris au retour du réseau. Durée et type de réseau ci-dessous.",
            true
        ),
        TV_RECONNECT_FAILED(
            "Flux TV interrompu",
            "Huit reprises automatiques de suite n’ont pas suffi : la lecture est arrêtée. OK sur la chaîne pour relancer, ou réessayez plus tard.",
            true
        ),
        APP_CRASH(
            "quavoLix s’est arrêtée",
            "Arrêt inattendu de l’application. Détail technique ci-dessous (type d’erreur et lignes quavoLix, sans URL ni identifiant).",
            true
        ),
        TMDB_COMPLETED(
            "Fiches films et séries complétées",
            "Les fiches ont été complétées en arrière-plan depuis TMDB, sans aucun appel au fournisseur IPTV."
        ),
        BACKUP_SAVED("Configuration sauvegardée", "Un point de restauration a été créé (Réglages › Sauvegarde)."),
        BACKUP_RESTORED("Configuration remise", "Un point de restauration a été appliqué. Vérifiez le fournisseur puis validez Connexion."),
        BACKUP_FAILED("Sauvegarde ou restauration impossible", "Détail ci-dessous. La configuration actuelle est conservée.", true),
        TV_ATTEMPT_FAILED(
            "Lecture TV : tentative ratée",
            "Détail exact de la tentative (format, erreur, temps écoulé) et ce que fait quavoLix ensuite.",
            true
        ),
        SERIES_RELEVE(
            "Séries : relevé de chargement",
            "Une série a mis longtemps à se charger ou n'a pas pu être chargée : durée de chaque étape (TMDB, fournisseur), ce qui l'a retardée, et ce qui est déjà en base. Diagnostic seulement."
        ),
        FILMS_RELEVE(
            "Films : relevé de chargement",
            "Un film a mis longtemps à se charger ou n'a pas pu être chargé : durée de chaque étape (TMDB, fournisseur), ce qui l'a retardé. Diagnostic seulement."
        ),
        CATALOGUE_SERIES_RETIREES(
            "Séries retirées du catalogue",
            "La mise à jour du catalogue a supprimé des séries (avec leurs saisons et épisodes) que le fournisseur n'a pas renvoyées. Si elles reviennent plus tard, elles reviennent sans leurs saisons. Diagnostic seulement."
        ),
        TV_ENGINE_REPORT(
            "Bilan du moteur LOFA",
            "Cache, ralentissement, coupures, caractéristiques du flux (codec, résolution, images perdues) et pistes audio de la dernière chaîne regardée avec LOFA."
        ),
        LOFA_DEMARRAGE(
            "Direct : contrôle de démarrage",
            "Ce qui est prêt sur cet appareil pour chaque partie du moteur du direct (écran, décodeur, réglages). Diagnostic seulement."
        ),
        LOFA_SEANCE(
            "Direct : contrôle de séance",
            "En quittant la page TV : pour chaque partie du moteur du direct, ce qui a fonctionné, avec ses chiffres. Diagnostic seulement."
        ),
        LOFA_ALERTE_L1(
            "Direct : alerte réserve",
            "Une anomalie de la réserve du direct, écrite tout de suite : heure, chaîne, réserve, cause. Diagnostic seulement."
        ),
        LOFA_ALERTE_L2(
            "Direct : alerte réserve automatique",
            "Une anomalie de la réserve automatique du direct, écrite tout de suite. Diagnostic seulement."
        ),
        LOFA_ALERTE_L3(
            "Direct : alerte son",
            "Une anomalie de la chaîne du son du direct, écrite tout de suite. Diagnostic seulement."
        ),
        LOFA_ALERTE_L4(
            "Direct : alerte décodage",
            "Une anomalie du décodage du direct, écrite tout de suite : heure, chaîne, cause. Diagnostic seulement."
        ),
        LOFA_ALERTE_L5(
            "Direct : alerte écran",
            "Une anomalie de l'écran du direct, écrite tout de suite : heure, chaîne, cause. Diagnostic seulement."
        ),
        TEST_DEBIT_FERMETURE(
            "Test de débit interrompu",
            "Le test a été interrompu : sa connexion au fournisseur est fermée et l'heure de cette fermeture est notée ; l'ouverture d'une chaîne attend cette fermeture puis 2 secondes."
        ),
        SEARCH_INDEX_BUILT(
            "Index de recherche construit",
            "La recherche utilise maintenant un index : elle ne relit plus tout le catalogue à chaque fois. Nombre d'éléments indexés et durée ci-dessous."
        ),
        SEARCH_FALLBACK(
            "Recherche de secours",
            "L'index de recherche n'a pas pu être utilisé : la recherche relit tout le catalogue (lente). La raison est ci-dessous.",
            true
        ),
        TMDB_KEY_REFUSED(
            "Clé TMDB refusée",
            "TMDB a refusé la clé : les fiches ne sont plus complétées en arrière-plan. Réglages › Stockage › Fiches TMDB › Tester la clé, puis la modifier.",
            true
        ),
        APP_EXIT(
            "quavoLix a été fermée",
            "Fermeture inattendue constatée au lancement suivant : cause donnée par Android, dernière action et état de la mémoire juste avant.",
            true
        ),
        DIRECT_IMAGE_FIGEE(
            "Image figée en direct",
            "L’image du direct ne bougeait plus alors que le lecteur avait de la réserve : cause probable, la TV. La chaîne est rouverte au direct. Détail ci-dessous : réserve, temps sans image, format de l’image.",
            true
        ),
        PLAYBACK_HEALTH(
            "Lecture longue : état de l’appareil",
            "Relevé toutes les 30 minutes de lecture continue : mémoire utilisée et images perdues. Sert à comprendre un ralentissement après une longue lecture."
        ),
        AUTOTEST_OK("Autotest réussi", "Tous les tests de base sont passés. Détail et temps ci-dessous."),
        AUTOTEST_ERROR(
            "Autotest : problème trouvé",
            "Au moins un test de base a échoué. Détail et temps ci-dessous.",
            true
        ),
        DEVICE_DETECTED(
            "Appareil détecté",
            "quavoLix a reconnu cet appareil et adapté les réglages laissés en « Auto ». Détail : Réglages › Infos › Mon appareil."
        ),
        VOD_ERROR(
            "Lecture film / série : erreur",
            "La lecture s’est arrêtée sur une erreur. Détail ci-dessous : nom exact de l’erreur, minute, tampon restant, format de l’image et du son, décodeur.",
            true
        ),
        VOD_REPORT(
            "Lecture film / série : bilan",
            "Relevé écrit à la fin d’une lecture qui a eu des coupures ou des images perdues : combien, combien de temps, débit du réseau, format lu. Sert à comprendre une saccade."
        ),
        VOD_IMAGE_FIGEE(
            "Film / série : image figée",
            "L’image du film ou de l’épisode ne bougeait plus alors que le lecteur lisait avec de la réserve : cause probable, la TV. Rien n’a été coupé. Diagnostic seulement."
        ),
        LECTURE_DECODEUR(
            "Lecture : choix du décodeur",
            "Le décodeur d’image choisi pour une lecture, les replis vers un autre décodeur et leur cause, le décodeur final. Diagnostic seulement."
        ),
        LOOPING_ALTERNATIF(
            "Lecture : Looping alternatif",
            "Chaque passage d’un film ou d’un épisode en Looping alternatif : la raison, le format, l’appareil et le résultat. Diagnostic seulement."
        ),
        LECTURE_REPRISE(
            "Lecture : relance ou reprise",
            "Un film ou un épisode refusé à l’ouverture ou coupé en cours de lecture, puis relancé : la cause, la position, les essais, leurs délais et le résultat. Diagnostic seulement."
        ),
        VOD_PISTES(
            "Film / série : pistes audio",
            "Les pistes audio que contient le fichier ouvert : langue, canaux, codec, celle qui joue (✓) et celles que l’appareil ne sait pas lire. Sert à comprendre pourquoi une langue manque."
        ),
        VOD_AUDIO_ANNONCE(
            "Film : son annoncé par le fournisseur",
            "Ce que le fournisseur dit du son d’un film dans sa fiche (codec, canaux, langue si elle est donnée). Sert à savoir si la fiche peut montrer les vraies langues avant la lecture. Diagnostic seulement."
        ),
        VOD_CADENCE(
            "Film / série : cadence de l’écran",
            "La cadence du film (images par seconde, annoncée par le fichier ou mesurée) et la fréquence de l’écran : gardée, ou changée pour que l’image soit fluide."
        ),
        DIRECT_FREQUENCE(
            "Direct : fréquence de l’écran",
            "Chaque changement de fréquence de l’écran pendant le direct : avant, demandée, obtenue, durée du changement, cadence connue ou lue dans le flux. Diagnostic seulement."
        ),
        DIRECT_TUNNEL_COUPE(
            "Tunnel du direct remis à Non",
            "Le bouton « Tunnel » du direct est revenu tout seul à Non, avec la raison. La lecture continue normalement."
        ),
        DIRECT_TUNNEL_SIMPLE(
            "Direct : bouton Tunnel",
            "Bouton mis à Oui ou remis à Non par la personne, retours automatiques et leur raison. Diagnostic seulement."
        ),
        SURFACE_VIDEO(
            "Vidéo : surface de l’image",
            "La surface où s’affiche la vidéo a été créée ou détruite (changement de mode de l’écran, page ouverte ou quittée) : heure et lecteur. Diagnostic seulement."
        ),
        AUTRE_LECTEUR(
            "Autre lecteur : ouverture",
            "quavoLix a confié la vidéo à une autre application. Détail ci-dessous : laquelle, au bout de combien de temps elle a rendu la main, et sa réponse."
        ),
        ORGANISATION_OK(
            "Catalogue rangé (organisation intelligente)",
            "quavoLix a classé les films et les séries dans ses catégories. Le catalogue du fournisseur n'a pas été modifié. Détail ci-dessous : nombre de contenus, durée."
        ),
        ORGANISATION_ERROR(
            "Rangement du catalogue non terminé",
            "Le rangement s'est arrêté avant la fin. Les catégories du fournisseur restent affichées ; il reprendra tout seul. Détail ci-dessous.",
            true
        ),
        ECRAN_ETEINT(
            "Écran éteint",
            "L’image est masquée, la chaîne continue : le son seul. Une touche (sauf le volume) rallume l’image."
        ),
        ECRAN_RALLUME(
            "Écran rallumé",
            "L’image est de retour."
        ),
        TEMPS_ECRAN(
            "Temps d’écran",
            "La limite de lecture du profil en cours est atteinte, ou le code parental a donné du temps en plus."
        ),
        ERREUR_INTERNE(
            "Erreur interne",
            "Une opération interne a échoué sans empêcher l’application de continuer. Détail ci-dessous : module, action, type d’erreur.",
            true
        ),
        BASE_OCCUPEE(
            "Base occupée",
            "Une écriture a tenu la base de l’appli plus de 2 secondes : pendant ce temps, les autres écritures (fiches, guide, photos) attendaient. Nom du travail et durée ci-dessous. Diagnostic seulement."
        ),
        RAPPORTS_ETAT(
            "Envoi des rapports",
            "Ce que fait l’envoi des messages vers le tableau de bord de Lumeris : pause, reprise, rapport refusé ou jeté. Détail ci-dessous."
        ),
        REPLAY_PANNE(
            "Replay : blocage constaté",
            "Le replay s’est figé ou a cessé de recevoir des données : quavoLix a rouvert le flux, ou abandonné. Détail ci-dessous : type de panne, position, réserve du lecteur.",
            true
        ),
        GUIDE_BILAN(
            "Guide : bilan technique",
            "Le détail de chaque guide lu (téléchargement, lecture, rattachement, écriture), tel que le montre Réglages › Guide TV › État. Diagnostic seulement."
        ),
        LECTURE_PRIORITE(
            "Lecture : demande au fournisseur mise en attente",
            "Une demande au fournisseur (fiche, images) a été arrêtée ou mise en attente parce qu’un programme jouait, puis refaite après la lecture. Diagnostic seulement."
        ),
        TMDB_ACTEURS(
            "Fiches : TMDB par les acteurs",
            "Un film ou une série que TMDB ne reconnaissait pas par son titre a été cherché par ses acteurs : résultat ci-dessous. Diagnostic seulement."
        ),
        RECHERCHE_MESURES(
            "Recherche : mesures",
            "Quelques recherches types sur le catalogue de l’appareil : temps et nombre de résultats, cas vérifiés et en défaut. Diagnostic seulement."
        ),
        TMDB_VERIFICATION(
            "Fiches : vérification TMDB",
            "Une fiche déjà complétée a été relue chez TMDB à son ouverture (une fois par jour) et quelque chose a changé : les champs mis à jour. Diagnostic seulement."
        ),
        TMDB_TITRE(
            "Fiches : TMDB, titre avec un nombre",
            "Un film ou une série dont le titre contient un nombre a été cherché sur TMDB : l’étape qui a trouvé la fiche (titre complet, titre avec année, acteurs) ou rien. Diagnostic seulement."
        ),
        NOMS_PREFIXES(
            "Noms : préfixes du fournisseur appris",
            "Les codes que le fournisseur écrit au début de ses noms (au moins 15 noms d’une liste), appris à la mise à jour du catalogue, et combien de noms chacun touche. Diagnostic seulement."
        ),
        NOMS_CORRECTION(
            "Noms : correction à la main",
            "Un film, une série ou une chaîne corrigé avec le crayon : le nom du fournisseur, le nom corrigé, la fiche choisie ou le guide rattaché. Diagnostic seulement."
        ),
        GUIDE_EN_PAUSE(
            "Guide en pause",
            "Un guide ne s'est pas mis à jour : quavoLix le réessaiera plus tard. Les autres guides continuent."
        ),
        GUIDE_CHOIX_SANS_EMISSION(
            "Guide choisi sans émission",
            "Le guide que vous avez choisi pour une chaîne n'a plus aucune émission pendant 24 h : la chaîne n'affiche rien. Choisissez-en un autre avec « Guide pas bon ? »."
        ),
        GUIDE_PAS_BON(
            "Guide pas bon : ouverture de la page",
            "Le temps qu'a mis la page « Guide pas bon » à afficher sa liste, et ce qu'elle montre. Diagnostic seulement."
        ),
        ACCUEIL_DUREE(
            "Accueil : durée d'affichage",
            "L'Accueil MARVIN a mis plus d'une seconde à se compléter : la durée de chaque étape. Diagnostic seulement."
        ),
        ORGANISATION_DUREE(
            "Organisation : durée d'ouverture",
            "Le temps de chaque étape de l'ouverture d'Organisation TV, Films ou Séries (listes, chaînes, noms, affichage). Diagnostic seulement."
        ),
        CHAINE_VERSION(
            "TV : autre version de la chaîne",
            "Une chaîne n’arrivait pas à faire sa réserve (coupures) : l’appli est passée seule à une autre version de la même chaîne (FHD, HD…), ou a gardé la meilleure."
        ),
        MISE_A_JOUR_PLAY(
            "Mise à jour Google Play",
            "Ce que l’appli a décidé pour la mise à jour proposée par le Play Store (imposée, proposée, rien) et pourquoi. Diagnostic seulement."
        ),
        GUIDE_RANGE(
            "Place rendue à la TV",
            "Au démarrage, la base de l’appli (guide et catalogue) a été rangée : la place qu’elle n’utilisait plus est rendue à la TV."
        ),
        STOCKAGE_DETAIL(
            "Détail du stockage",
            "Ce que l’appli garde sur la TV, partie par partie, les plus grosses d’abord."
        ),
        FOURNISSEUR_DIFFICILE(
            "Fournisseur en difficulté",
            "Le fournisseur de l’abonnement a échoué de façon répétée alors qu’internet répond : un message « Votre fournisseur » est affiché à la personne. Le cas et les chiffres techniques sont ci-dessous. Diagnostic seulement."
        ),
        ENVOI_TELE(
            "Envoi vers une télé",
            "Une lecture envoyée du téléphone vers une télé : réussite ou échec, étape, format, temps avant la première image, coupures. Diagnostic seulement."
        ),
        BANDE_ANNONCE(
            "Bande-annonce non lue",
            "La bande-annonce d’une fiche n’a pas pu être lue (vidéo refusée par son propriétaire ou supprimée, lecteur absent, pas de réseau) : l’emplacement a disparu. Diagnostic seulement."
        );

        /** Arrêt ou fermeture inattendue de l'application. */
        val crash get() = this == APP_CRASH || this == APP_EXIT
    }

    /**
     * The "activity_log" file holds a single key, "entries", whose value is the whole journal as a
     * JSON array string. Going through applicationContext means every ActivityLog opens the same
     * file, whatever context it was built with.
     */
    private val prefs = context.applicationContext.getSharedPreferences("activity_log", Context.MODE_PRIVATE)
    /**
     * Application context handed to SanteStore and RapportsErreurs on every write.
     */
    private val appContext = context.applicationContext

    /**
     * Shortcut for an event with no extra. It is saved with apply, so it returns before the data
     * reaches storage.
     */
    fun record(event: Event) = write(event, null, immediate = false)
    /**
     * immediate = true makes write use commit, which blocks until the journal is saved; the
     * default false uses apply. A null or blank extra is left out of the stored entry, although
     * the blank text is still passed to SanteStore and the report.
     */
    fun record(event: Event, extra: String?, immediate: Boolean = false) = write(event, extra, immediate)

    /**
     * Returns entries newest first, in the order write stores them, capped at 100 even if the
     * stored array is longer. This method is not synchronized itself: write and rewrite call it
     * inside the lock, and a caller outside the lock sees the last saved string.
     */
    fun read(): List<Entry> {
        return try {
            // A missing key parses as an empty array. A string that is not a JSON array throws,
            // and the outer catch turns that into an empty list, so callers never get an
            // exception.
            val array = JSONArray(prefs.getString("entries", "[]"))
            (0 until minOf(array.length(), 100)).mapNotNull {
                // Each item is parsed on its own. A missing or non-numeric time, a missing event,
                // or a name no longer in Event drops only that item; for example, three stored
                // items with a bad middle one give a list of two.
                runCatching {
                    val item = array.getJSONObject(it)
                    // optString returns an empty string when "extra" is absent, so after trim both
                    // an absent extra and a whitespace-only extra become null.
                    Entry(
                        item.getLong("time"),
                        Event.valueOf(item.getString("event")),
                        item.optString("extra").trim().takeIf(String::isNotEmpty)
                    )
                }.getOrNull()
            }
        } catch (e: Throwable) { emptyList() }
    }

    /** Retire les lignes identiques à [entry] (même heure, même événement, même extra). */
    fun remove(entry: Entry): Boolean =
        rewrite { it.time == entry.time && it.event == entry.event && it.extra == entry.extra }

    /**
     * Drops every entry for which the predicate returns true. For example, clear { true } empties
     * the journal, and clear { it.event.error } keeps only non-error lines. Returns whether the
     * save succeeded.
     */
    fun clear(shouldRemove: (Entry) -> Boolean): Boolean = rewrite(shouldRemove)

    /**
     * Builds the stored form of one entry. extra is left out when it is null or blank, and read
     * turns that absence back into null.
     */
    private fun json(time: Long, event: Event, extra: String?) = JSONObject()
        .put("time", time)
        .put("event", event.name).apply { if (!extra.isNullOrBlank()) put("extra", extra) }

    /**
     * Rebuilds the array from read(), so besides removing matched entries it also drops unreadable
     * items and anything past the first 100. It saves with commit, so the Boolean reports whether
     * the new string was written to storage.
     */
    private fun rewrite(shouldRemove: (Entry) -> Boolean): Boolean {
        // Holds the same lock as write, so an event recorded meanwhile cannot be lost between this
        // read and this save.
        synchronized(lock) {
            val array = JSONArray()
            // The predicate sees the same parsed Entry values that read() returns, with an absent
            // extra already turned into null.
            read().filterNot(shouldRemove).forEach { array.put(json(it.time, it.event, it.extra)) }
            return prefs.edit().putString("entries", array.toString()).commit()
        }
    }

    /**
     * Steps run in a fixed order: the extra is masked and cut, the entry is saved under the lock,
     * then it is counted in SanteStore and reported. The last two run after the save and outside
     * the lock, so slow reporting never holds up other writers, and the entry is already stored
     * even if reporting fails. Masking sees the full text before the cut, so a secret is replaced
     * before any cut could split it.
     */
    private fun write(event: Event, extra: String?, immediate: Boolean) {
        // The time is taken before entering the lock. When two threads write at once, the newer
        // timestamp can therefore end up below an older one in the list; position, not time, shows
        // the order of storage.
        val time = System.currentTimeMillis()
        // Les événements longs (chronologies, bilans, erreurs de lecture) gardent un extra plus long.
        val cleanExtra = extra?.let { Marque.appliquer(mask(it)) }
            ?.take(
                if (event in EVENEMENTS_LONGS) MAX_EXTRA_CHRONO
                else MAX_EXTRA
            )
        // Read, prepend and save must happen as one step. Without the lock, two writers could read
        // the same list, and the second save would erase the first writer's entry.
        synchronized(lock) {
            // Le nouvel événement passe en tête, suivi des 99 plus récents.
            val entries = read().take(99)
            // Older entries are rebuilt from their parsed form rather than copied, so any item
            // that read() could not parse disappears from storage at the next write.
            val array = JSONArray().put(json(time, event, cleanExtra))
            entries.forEach { array.put(json(it.time, it.event, it.extra)) }
            val editor = prefs.edit().putString("entries", array.toString())
            // commit blocks the calling thread, still inside the lock, until the string is on
            // disk. apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after it still sees the new entry.
            if (immediate) editor.commit() else editor.apply()
        }
        // Runs outside the lock with the same time and cleaned extra as the stored entry. Any
        // exception is caught and passed to Erreurs.noter, so the report below is still attempted.
        runCatching { SanteStore(appContext).noter(event.name, cleanExtra, time) }
            .onFailure { Erreurs.noter("sante", "compter le message", it) }
        // The report type is chosen from the event's name, its error flag and its crash flag,
        // where crash covers APP_CRASH and APP_EXIT.
        val rapport: TypeRapport = EvenementsRemontes.type(event.name, event.error, event.crash)
        // Title and detail go through Marque.appliquer here, just as the extra did when cleanExtra
        // was built. A failure is caught and noted like the one above and never reaches the caller
        // of record.
        runCatching {
            RapportsErreurs.signaler(
                appContext, rapport,
                Marque.appliquer(event.title), Marque.appliquer(event.detail),
                event.name, cleanExtra, time
            )
        }.onFailure { Erreurs.noter("messages", "envoyer le rapport", it) }
    }

    companion object {
        /**
         * The lock lives in the companion rather than in each instance. Several ActivityLog
         * objects write the same preferences file, and they must not interleave their
         * read-modify-write cycles.
         */
        private val lock = Any()

        /**
         * Cap in characters (UTF-16 units, as String.take counts them) for the extra of ordinary
         * events. For example, a 3,000-character extra on CATALOG_ERROR keeps only its first
         * 1,200.
         */
        private const val MAX_EXTRA = 1_200
        /**
         * Cap for the events listed in EVENEMENTS_LONGS. The same 3,000-character extra on
         * VOD_ERROR is kept whole, and anything past 5,200 characters is cut.
         */
        private const val MAX_EXTRA_CHRONO = 5_200
        /** Événements dont l'extra peut aller jusqu'à [MAX_EXTRA_CHRONO] caractères. */
        private val EVENEMENTS_LONGS: Set<Event> = setOf(
            Event.REPLAY_CHRONO, Event.REPLAY_PANNE, Event.GUIDE_BILAN,
            Event.TMDB_TITRE, Event.VOD_REPORT, Event.VOD_ERROR
        )
        // Secrets passés en paramètre d'URL et identifiants dans les chemins Xtream.
        private val QUERY_SECRET = Regex("""(?i)\b(username|password|passwd|pass|pwd|user|token|key|auth)=([^&\s]*)""")
        /**
         * Matches, in any letter case, a /live/, /movie/, /series/ or /timeshift/ segment followed
         * by two non-empty segments and a closing slash. A path that ends right after the second
         * of those segments, with no slash, does not match.
         */
        private val XTREAM_PATH = Regex("""(?i)/(live|movie|series|timeshift)/([^/\s]+)/([^/\s]+)/""")

        /** Masque les secrets d'une URL et les identifiants d'un chemin Xtream. */
        fun mask(value: String): String {
            // mask is public in the companion and does not depend on an instance. Inside this
            // class, write applies it to every extra before Marque.appliquer.
            var result = value
            // Each key=value pair whose key is one of the listed words, in any case and starting
            // at a word boundary, keeps its key. Its value, up to the next & or whitespace,
            // becomes ***. For example, "?user=aa&pwd=bb&type=m3u" becomes
            // "?user=***&pwd=***&type=m3u", and an empty "token=" becomes "token=***".
            result = QUERY_SECRET.replace(result) { match -> "${match.groupValues[1]}=***" }
            result = XTREAM_PATH.replace(result) { match ->
                "/${match.groupValues[1]}/***/***/"
            }
            // Text that matches neither pattern comes back unchanged.
            return result
        }
    }
}
