/*
 * Holds a fixed table of French interface and help texts, each paired with its English
 * counterpart. The texts cover backup and restore notices, guide and catalogue updates,
 * provider-status messages, catalogue filtering controls and setup steps. Each Pair takes the
 * French text first and the English text second. Ranges.mapOf gathers every row into one Map, stored
 * in a static final field when the class is initialised. The single public getter hands that map
 * to callers, and nothing in this class changes it afterwards. Many texts carry positional
 * placeholders that callers must fill in the stated order and type.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/** Anglais — cohérence & UI (0356). */
public final class EnCoherence0356Kt {
    /**
     * In every row the English text keeps exactly the same positional placeholders and conversions
     * as the French one, so one argument list fits both. For example, "%1$s · %2$d sur %3$d
     * visibles" given ("Sport", 12, 40) reads "Sport · 12 of 40 visible". A %d slot needs a
     * number, while %s accepts anything. Several French variants differing only by gender, such as
     * "gardé" and "gardée", share one English text, so the English side is not unique. Apostrophes
     * (’ versus '), « » quotes and \n breaks are stored exactly as written. Literals joined with +
     * form single compile-time constants.
     */
    private static final Map<String, String> EN_COHERENCE_0356 = Ranges.mapOf(
        new Pair(
            "Copie enregistrée et relue : %1$s.\nAttendez quelques secondes avant de retirer la clé.\nPour la remettre : %2$s › Restaurer une config › Depuis un fichier.",
            "Copy saved and read back: %1$s.\nWait a few seconds before removing the USB stick.\nTo restore it: %2$s › Restore a backup › From a file."
        ),
        new Pair(
            "Pour la remettre (autre TV, box) : %1$s › Restaurer une config › Depuis un fichier.",
            "To restore it (another TV, box): %1$s › Restore a backup › From a file."
        ),
        new Pair(
            "Les identifiants de « %1$s » n’ont pas pu être lus par la TV : ils ne sont pas dans cette sauvegarde. Vous devrez les saisir de nouveau (%2$s).",
            "The login details of “%1$s” could not be read by the TV: they are not in this backup. You will have to enter them again (%2$s)."
        ),
        new Pair(
            "Le guide n'a pas pu être mis à jour (base de données). Réessayer ou Réinitialiser le guide dans %1$s.",
            "The guide could not be updated (database). Retry or Reset the guide in %1$s."
        ),
        new Pair(
            "Pour régler le son avec quavoLix : %1$s, puis désactivez « %2$s ».",
            "To adjust the sound with quavoLix: %1$s, then turn off “%2$s”."
        ),
        new Pair(
            "Ce rappel concerne un autre fournisseur : activez-le dans %1$s pour regarder cette chaîne.",
            "This reminder is for another provider: activate it in %1$s to watch this channel."
        ),
        new Pair(
            "La restauration précédente avait été interrompue et son filet de sécurité était illisible : il a été mis de côté. Vérifiez votre configuration (%1$s).",
            "The previous restore was interrupted and its safety copy was unreadable: it has been set aside. Check your configuration (%1$s)."
        ),
        new Pair(
            "Une mise à jour des guides publics est déjà en cours : suivez-la dans %1$s.",
            "An update of the public guides is already running: follow it in %1$s."
        ),
        new Pair("Activer : %1$s", "Activate: %1$s"),
        new Pair("Mise à jour au démarrage désactivée  ·  %1$s", "Update at startup turned off  ·  %1$s"),
        new Pair(
            "Le mode « Petite box » est actif : cette box a peu de mémoire. Les chaînes, listes, films, séries et replays en 4K ou en Full HD sont marqués d’un point rouge ●" +
                " : la box risque de planter si vous les lancez. Rien n’est interdit, mais préférez les versions HD ou SD. Ce réglage se change dans %1$s › %2$s.",
            "“Small box” mode is on: this box has little memory. Channels, lists, films, series and replays in 4K or Full HD are marked with a red dot ●" +
                ": the box may crash if you start them. Nothing is forbidden, but prefer the HD or SD versions. This setting is changed in %1$s › %2$s."
        ),
        new Pair(
            "Les rapports d’erreurs sont envoyés par défaut à Norvane pour corriger les problèmes : des messages techniques (lecteur, réseau, replay), sans aucune donnée personnelle, ni adresse, ni identifiant de fournisseur, ni titre regardé." +
                " Ils se désactivent dans %1$s.",
            "Error reports are sent to Norvane by default to fix problems: technical messages (player, network, replay), with no personal data, address, provider identifier or watched title." +
                " They are turned off in %1$s."
        ),
        new Pair("Je prépare le bulletin de santé…", "Preparing the health report…"),
        new Pair(
            "Votre configuration est sauvegardée. Vous pourrez la remettre depuis %1$s.",
            "Your configuration is backed up. You can restore it from %1$s."
        ),
        new Pair("Copie de la configuration enregistrée", "Configuration copy saved"),
        new Pair(
            "La copie de votre configuration est enregistrée et vérifiée. Attendez quelques secondes avant de retirer la clé.",
            "The copy of your configuration is saved and checked. Wait a few seconds before removing the USB stick."
        ),
        new Pair(
            "Votre configuration est remise. Vérifiez votre abonnement.",
            "Your configuration has been restored. Check your subscription."
        ),
        new Pair("Mise à jour terminée", "Update complete"),
        new Pair(
            "La mise à jour que vous avez demandée est terminée : vos chaînes, vos films et vos séries sont à jour.",
            "The update you asked for is complete: your channels, films and series are up to date."
        ),
        new Pair("Mise à jour arrêtée", "Update stopped"),
        new Pair(
            "Vous avez arrêté la mise à jour. Vos listes déjà enregistrées sont gardées.",
            "You stopped the update. Your lists already saved are kept."
        ),
        new Pair("Guide rechargé", "Guide reloaded"),
        new Pair("Le guide que vous avez demandé est rechargé.", "The guide you asked for has been reloaded."),
        new Pair("Cache nettoyé", "Cache cleared"),
        new Pair(
            "Le cache est nettoyé : %1$d Mo libérés. Vos réglages, vos favoris et vos listes sont gardés.",
            "The cache is cleared: %1$d MB freed. Your settings, favourites and lists are kept."
        ),
        new Pair("État de l’appareil", "Device status"),
        new Pair(
            "Ce que TvZapeo a fait pour vous, et ce qui peut vous concerner",
            "What TvZapeo has done for you, and what may concern you"
        ),
        new Pair("Nouveaux (%1$d)", "New (%1$d)"),
        new Pair("Déjà lus", "Already read"),
        new Pair("Rien de nouveau, tout va bien !", "Nothing new, all is well!"),
        new Pair("Quand il y aura quelque chose à vous dire, ce sera ici.", "When there is something to tell you, it will be here."),
        new Pair("D’où viennent les messages", "Where the messages come from"),
        new Pair("Ce qui se passe", "What is happening"),
        new Pair("Ce que vous pouvez faire", "What you can do"),
        new Pair("Contactez le fournisseur de cet abonnement :", "Contact the provider of this subscription:"),
        new Pair("J’ai compris", "Got it"),
        new Pair("Supprimer le message", "Delete the message"),
        new Pair("Abonnement", "Subscription"),
        new Pair(
            "Dès que votre fournisseur va mieux, je retire ce message.",
            "As soon as your provider is doing better, I will remove this message."
        ),
        new Pair("« %1$s » ne répond plus", "“%1$s” is not responding"),
        new Pair(
            "Depuis %1$s, le fournisseur de votre abonnement « %2$s » ne répond plus. Votre connexion internet fonctionne : c’est son service qui est arrêté ou saturé.",
            "Since %1$s, the provider of your subscription “%2$s” no longer responds. Your internet connection works: it is their service that is down or overloaded."
        ),
        new Pair("« %1$s » refuse la connexion", "“%1$s” refuses the connection"),
        new Pair(
            "Le fournisseur de votre abonnement « %1$s » refuse d’ouvrir les chaînes et les films. Souvent, l’abonnement est terminé ou déjà utilisé sur un autre appareil.",
            "The provider of your subscription “%1$s” refuses to open channels and films. Often the subscription has ended or is already used on another device."
        ),
        new Pair("« %1$s » a des difficultés", "“%1$s” is having difficulties"),
        new Pair(
            "Depuis %1$s, sur votre abonnement « %2$s », l’image se fige, le son saute et certaines chaînes ne s’ouvrent plus. Votre connexion internet fonctionne bien : c’est le service de votre fournisseur qui ne suit pas. TvZapeo réessaie tout seul, mais ne peut pas le réparer.",
            "Since %1$s, on your subscription “%2$s”, the picture freezes, the sound skips and some channels no longer open. Your internet connection works well: it is your provider's service that cannot keep up. TvZapeo retries on its own, but cannot fix it."
        ),
        new Pair("« %1$s » n’envoie plus le programme TV", "“%1$s” no longer sends the TV schedule"),
        new Pair(
            "Depuis le %1$s, le fournisseur de votre abonnement « %2$s » n’envoie plus le programme des chaînes. Les chaînes marchent, mais le guide reste vide pour elles.",
            "Since %1$s, the provider of your subscription “%2$s” no longer sends the channel schedule. The channels work, but the guide stays empty for them."
        ),
        new Pair("Messages, %1$d nouveaux", "Messages, %1$d new"),
        new Pair("Vous avez 1 nouveau message !", "You have 1 new message!"),
        new Pair("Vous avez %1$d nouveaux messages !", "You have %1$d new messages!"),
        new Pair("Message de l’équipe TvZapeo", "Message from the TvZapeo team"),
        new Pair("Clé OpenSubtitles manquante (%1$s).", "OpenSubtitles key missing (%1$s)."),
        new Pair("Compte OpenSubtitles manquant : saisissez-le dans %1$s.", "OpenSubtitles account missing: enter it in %1$s."),
        new Pair(
            "Ouvrez Films ou Séries pour voir les nouvelles catégories (si vous y êtes déjà, changez de page puis revenez). %1$s permet de revenir à l'organisation du fournisseur.",
            "Open Films or Series to see the new categories (if you are already there, change page and come back). %1$s lets you go back to the provider's organisation."
        ),
        new Pair("nombre de titres de l'acteur", "number of titles of the actor"),
        new Pair(
            "Résultats limités : les acteurs sont connus pour %1$d films et séries sur %2$d. Ajoutez une clé TMDB (%3$s) pour couvrir tout le catalogue.",
            "Limited results: actors are known for %1$d of %2$d films and series. Add a TMDB key (%3$s) to cover the whole catalogue."
        ),
        new Pair(
            "Seront effacés pour toujours :\n" +
                "• la connexion « %1$s » (adresse, identifiant, mot de passe)\n" +
                "• son catalogue : chaînes, films, séries, saisons, épisodes\n" +
                "• son guide TV\n" +
                "• ses favoris, son historique et ses positions de lecture\n" +
                "• l'organisation de ses listes et ses protections parentales\n" +
                "• ses fiches et tout ce qui lui est lié\n\n" +
                "%2$s\n\nAUCUNE sauvegarde n'est faite. Pour garder une copie, faites-la d'abord : %3$s › Sauvegarder ma config.",
            "Will be erased forever:\n" +
                "• the connection “%1$s” (address, username, password)\n" +
                "• its catalogue: channels, films, series, seasons, episodes\n" +
                "• its TV guide\n" +
                "• its favourites, history and playback positions\n" +
                "• the organisation of its lists and its parental protections\n" +
                "• its sheets and everything linked to it\n\n" +
                "%2$s\n\nNO backup is made. To keep a copy, make one first: %3$s › Back up my settings."
        ),
        new Pair(
            "Les films de cet abonnement se chargeront au prochain démarrage, ou avec %1$s › Mettre à jour maintenant.",
            "The films of this subscription will load at the next startup, or with %1$s › Update now."
        ),
        new Pair("▶  Bande-annonce", "▶  Trailer"),
        new Pair(
            "Guide gardé pour %1$s : %2$s. Déjà appliqué ; la mise en place complète continue en arrière-plan (quelques minutes, suivi dans %3$s).",
            "Guide kept for %1$s: %2$s. Already applied; the full setup continues in the background (a few minutes, followed in %3$s)."
        ),
        new Pair("Vous pourrez changer plus tard : %1$s › Mes guides", "You can change it later: %1$s › My guides"),
        new Pair(
            "Les séries de cet abonnement se chargeront au prochain démarrage, ou avec %1$s › Mettre à jour maintenant.",
            "The series of this subscription will load at the next startup, or with %1$s › Update now."
        ),
        new Pair(
            "Pour protéger une liste de chaînes (ex. « TNT France »), ou une catégorie de films ou de séries : OK maintenu sur la liste dans la page TV, Films ou Séries, ou dans Gestion du catalogue. Le contenu protégé disparaît partout (recherche, favoris, historique, Ce soir, guide) tant que le code n’est pas donné. Une fois le code donné, tout reste ouvert tant qu’quavoLix reste à l’écran. Protégez aussi « Réglages » pour que personne ne change ces choix sans le code.\nCode oublié : dans Android, Paramètres › Applications › quavoLix › Effacer les données, puis %1$s › Restaurer une config. Tout revient, sauf le contrôle parental (à refaire).",
            "To protect a channel list (e.g. “TNT France”), or a category of films or series: hold OK on the list in the TV, Films or Series page, or in Catalogue management. Protected content disappears everywhere (search, favourites, history, Tonight, guide) until the code is given. Once the code is given, everything stays open as long as quavoLix stays on screen. Also protect “Settings” so nobody changes these choices without the code.\nCode forgotten: in Android, Settings › Apps › quavoLix › Clear data, then %1$s › Restore a backup. Everything comes back, except parental control (to be set up again)."
        ),
        new Pair("LICENCE", "LICENCE"),
        new Pair("Tout garder", "Keep all"),
        new Pair("Tout enlever", "Remove all"),
        new Pair(
            "Pour tout faire à la main : on enlève tout, puis OK sur ce qu’on veut garder",
            "To do it all by hand: remove everything, then OK on what you want to keep"
        ),
        new Pair("OK garde ou enlève le pays entier", "OK keeps or removes the whole country"),
        new Pair("Sans pays", "No country"),
        new Pair("Rangées par famille : une seule case pour toute la famille", "Grouped by family: a single box for the whole family"),
        new Pair("Garder / enlever", "Keep / remove"),
        new Pair("Enregistrer et revenir", "Save and go back"),
        new Pair("Vos choix restent après les mises à jour du catalogue", "Your choices remain after catalogue updates"),
        new Pair("Aucun pays reconnu", "No country recognised"),
        new Pair("dans le nom des catégories (ex. « FR| Sport »).", "in the category names (e.g. “FR| Sport”)."),
        new Pair("%1$d catégorie", "%1$d category"),
        new Pair("%1$s · enlevé", "%1$s · removed"),
        new Pair("Toucher pour le garder", "Touch to keep it"),
        new Pair("OK pour le garder", "OK to keep it"),
        new Pair("%1$s · gardé", "%1$s · kept"),
        new Pair("Toucher pour l’enlever", "Touch to remove it"),
        new Pair("OK pour l’enlever", "OK to remove it"),
        new Pair("%1$s · gardée", "%1$s · kept"),
        new Pair("Toucher pour la masquer", "Touch to hide it"),
        new Pair("OK pour la masquer", "OK to hide it"),
        new Pair("%1$s · masquée", "%1$s · hidden"),
        new Pair("Toucher pour la garder", "Touch to keep it"),
        new Pair("OK pour la garder", "OK to keep it"),
        new Pair("%1$s · %2$d sur %3$d visibles", "%1$s · %2$d of %3$d visible"),
        new Pair("Toucher pour tout afficher", "Touch to show all"),
        new Pair("OK pour tout afficher", "OK to show all"),
        new Pair("Garde tous les pays et toutes les familles", "Keeps all countries and all families"),
        new Pair("Puis OK sur ce que vous voulez garder", "Then OK on what you want to keep"),
        new Pair("pays gardés", "countries kept"),
        new Pair("pays gardé", "country kept"),
        new Pair("%1$d catégories visibles", "%1$d visible categories"),
        new Pair("%1$d sur %2$d visibles", "%1$d of %2$d visible"),
        new Pair("Activez d’abord le contrôle parental : %1$s.", "First turn on parental control: %1$s."),
        new Pair(
            "1. Scannez le QR code avec votre téléphone (ou allez sur themoviedb.org) et créez un compte gratuit ; confirmez l’e-mail reçu.\n\n" +
                "2. Une fois connecté : Paramètres › API (la page du QR code) › « Créer » / « Request an API key » › « Developer », acceptez les conditions.\n\n" +
                "3. Formulaire : usage personnel, application « quavoLix », site « aucun », résumé « usage personnel sur ma TV ».\n\n" +
                "4. Copiez la « Clé d’API » (32 caractères) puis, ici : %1$s › Clé TMDB.\n\n" +
                "Adresse : themoviedb.org/settings/api",
            "1. Scan the QR code with your phone (or go to themoviedb.org) and create a free account; confirm the e-mail you receive.\n\n" +
                "2. Once logged in: Settings › API (the QR code page) › “Create” / “Request an API key” › “Developer”, accept the terms.\n\n" +
                "3. Form: personal use, application “quavoLix”, website “none”, summary “personal use on my TV”.\n\n" +
                "4. Copy the “API Key” (32 characters) then, here: %1$s › TMDB key.\n\nAddress: themoviedb.org/settings/api"
        ),
        new Pair("%1$d chaîne", "%1$d channel"),
        new Pair("Pays enlevé", "Country removed"),
        new Pair("masquée", "hidden"),
        new Pair("visible", "visible"),
        new Pair("catégorie masquée", "category hidden"),
        new Pair("▶ : afficher", "▶ : show"),
        new Pair("▶ : masquer", "▶ : hide"),
        new Pair("toute la famille", "the whole family"),
        new Pair("Interrupteur : masquer / afficher toute la famille", "Switch: hide / show the whole family"),
        new Pair("Interrupteur : masquer / afficher · ⋯ : menu", "Switch: hide / show · ⋯ : menu"),
        new Pair("OK : replier", "OK : collapse"),
        new Pair("OK : déplier", "OK : expand"),
        new Pair("OK : la prendre pour la déplacer", "OK : pick it up to move it"),
        new Pair("OK : menu", "OK : menu"),
        new Pair("Famille masquée : ses titres ne seront plus enregistrés à la prochaine mise à jour du fournisseur.", "Family hidden: its titles will no longer be saved at the next provider update."),
        new Pair("Famille affichée : ses titres reviendront à la prochaine mise à jour du fournisseur.", "Family shown: its titles will come back at the next provider update."),
        new Pair("Tout masquer ?", "Hide all?"),
        new Pair("Ensuite ▶ sur ce que vous voulez revoir.", "Then ▶ on what you want to see again."),
        new Pair("Toutes les catégories sont masquées : ▶ sur celles que vous voulez revoir.", "All categories are hidden: ▶ on the ones you want to see again."),
        new Pair("Déplier / replier", "Expand / collapse"),
        new Pair("OK long", "Long OK"),
        new Pair("Menu : déplacer, renommer, masquer, mettre en tête", "Menu: move, rename, hide, put first"),
        new Pair("Masquer / afficher", "Hide / show"),
        new Pair("Replier, puis sortir", "Collapse, then exit"),
        new Pair("Sortir", "Exit"),
        new Pair("Choisir les pays et les familles d’un coup", "Choose countries and families at once"),
        new Pair("Toutes les lignes redeviennent visibles", "All rows become visible again"),
        new Pair("Tout masquer", "Hide all"),
        new Pair("Puis ▶ sur ce que vous voulez revoir", "Then ▶ on what you want to see again"),
        new Pair("Range les catégories par ordre alphabétique", "Sorts categories alphabetically"),
        new Pair("Revient à l’ordre du fournisseur", "Returns to the provider's order"),
        new Pair("Referme toutes les catégories", "Closes all categories"),
        new Pair("Les familles « Sans pays » se règlent d’un coup, comme un pays", "“No country” families are set at once, like a country"),
        new Pair("visibles", "visible"),
        new Pair("sur %1$d catégories", "of %1$d categories"),
        new Pair("Aucun genre choisi. %1$s › Genres préférés.", "No genre chosen. %1$s › Favorite genres."),
        new Pair("Les genres arrivent avec la prochaine mise à jour du guide (%1$s).", "Genres arrive with the next guide update (%1$s)."),
        new Pair("Guides à mettre à jour : %1$s.", "Guides to update: %1$s."),
        new Pair(" (détail dans Messages).", " (details in Messages)."),
        new Pair("Égaliseur et décalage du son : non appliqués, le son est laissé à l’ampli (%1$s)", "Equalizer and sound delay: not applied, the sound is left to the amplifier (%1$s)"),
        new Pair("Saisissez d'abord votre clé OpenSubtitles : %1$s.", "Enter your OpenSubtitles key first: %1$s.")
    );

    /**
     * Returns the field itself rather than a copy, so every caller gets the same instance that was
     * built once during class initialisation. Any change made through the returned map, if the map
     * permits one, would be seen by all other callers. No per-call work or allocation happens
     * here, so calling it repeatedly costs nothing beyond the field read.
     */
    public static final Map<String, String> getEN_COHERENCE_0356() {
        return EN_COHERENCE_0356;
    }
}
