/*
 * Decides, after an app update, which release notes to show once, and shows them in a dialog. The
 * history is a list of versions ordered by ascending code. aAnnoncer compares the installed code
 * with the last code seen, which is kept in private preferences, and keeps the newest few entries
 * in between. programmer is the entry point. It polls the external gate peutMontrer every 5 s on
 * the main looper, for up to 720 tries. It then records the installed code as seen before calling
 * afficher. afficher joins the chosen versions, newest first, into one bulleted message and keeps
 * the ouverte flag raised while the dialog is open.
 */
package com.quavolix.app.aide

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.DialogButtons

/**
 * « Nouveautés » : après une mise à jour, une fenêtre montre les notes des versions installées
 * depuis la dernière version vue.
 */
object Nouveautes {

    /** Une version livrée : son code, son nom et ses lignes.
     *  @property lignes Une phrase par ligne, sans puces (elles s'ajoutent à l'affichage). */
    class Version(
        val code: Long,
        val nom: String,
        val lignes: List<String>,
    )

    /** L'historique, dans l'ordre de livraison (codes croissants). */
    private fun versions(): List<Version> = nouveautesAnciennes() + listOf(
        Version(1000100L, "0.0.100", listOf(
            Tr.t("Films et séries : une fiche que TMDB ne reconnaît pas par son titre est maintenant retrouvée grâce à ses acteurs (au moins deux en commun) : résumé, affiche et photos arrivent comme pour les autres."),
            Tr.t("Les photos des acteurs suivent la personne : une photo connue dans une fiche est reprise dans toutes celles où elle joue. Sans photo TMDB, Wikidata est consulté avec prudence (même nom, même métier, une seule personne) ; la page de l'acteur cite l'auteur de la photo."),
            Tr.t("Un titre dont l'année contredit la date de sortie est cherché avec les deux années."),
        )),
        Version(1000101L, "0.0.101", listOf(
            Tr.t("« Guide pas bon ? » est maintenant une page à part : fond opaque, aperçu de la chaîne en haut, boutons toujours visibles. Le focus ne peut plus s'échapper."),
            Tr.t("La liste de « Guide pas bon ? » s'ouvre tout de suite, et propose d'abord les guides du pays de la chaîne (« FR| » : France) ; les autres pays seulement s'il n'y a rien d'autre."),
            Tr.t("Les photos des acteurs se cherchent dès l'ouverture d'une fiche, et une photo trouvée (sur la fiche ou sur la page de l'acteur) apparaît partout où la personne joue. « Recherche des photos… » se voit pendant ce temps."),
            Tr.t("Réglages › Guide TV : une barre de progression montre quel guide est en cours de mise à jour."),
        )),
        Version(1000102L, "0.0.102", listOf(
            Tr.t("« Guide pas bon ? » est refait : quavoLix cherche d'abord la chaîne de guide qui diffuse aux mêmes heures les mêmes émissions que votre guide (« Mêmes émissions »), jamais d'après le nom."),
            Tr.t("Une nouvelle liste « Qu'est-ce qui passe à l'écran ? » : choisissez le titre que vous voyez, quavoLix montre la chaîne qui le diffuse ; sinon « Par chaîne » (toutes les chaînes de son pays, avec ce qu'elles passent) ; la recherche par le nom reste tout en bas."),
        )),
        Version(1000104L, "0.0.104", listOf(
            Tr.t("Vos choix de guide restent sur votre appareil : rien n'est envoyé. Messages dit quand un guide est en pause ou quand un guide choisi n'a plus d'émission."),
        )),
        Version(1000105L, "0.0.105", listOf(
            Tr.t("Replay d'une émission passée : quand l'enregistrement du fournisseur s'arrête dans la prolongation de l'émission, la fin est reconnue et l'émission suivante démarre, au lieu d'une fausse panne avec reprises."),
            Tr.t("Replay : une seule ligne « Cache » s'affiche maintenant dans le lecteur (celle du haut : réserve du lecteur et du disque)."),
            Tr.t("Les nouvelles sauvegardes sont enregistrées dans Documents/TvZapeo ; les anciennes sauvegardes restent lisibles pour la restauration."),
        )),
        Version(1000106L, "0.0.106", listOf(
            Tr.t("Fiche d'un film ou d'une série : quand vous revenez de la page d'un acteur, sa photo apparaît tout de suite sur la fiche."),
            Tr.t("« Guide pas bon ? » : le champ de recherche se lit maintenant bien en thème sombre."),
            Tr.t("Ajout d'un fournisseur : si le serveur répond « occupé », l'application ne redemande plus et vous le dit tout de suite."),
        )),
        Version(1000107L, "0.0.107", listOf(
            Tr.t("Santé : la page montre simplement, depuis le premier jour connu, combien de fois l'IPTV et votre internet ont coupé."),
            Tr.t("Messages : le bouton « Effacer les messages » se choisit maintenant à la télécommande, et il n'y a plus de bouton Effacer dans Santé."),
        )),
        Version(1000108L, "0.0.108", listOf(
            Tr.t("Messages › Reçus : le bouton « Effacer » est de retour et efface tous les messages reçus ; ils ne reviennent pas, seuls les nouveaux s'affichent."),
            Tr.t("Séries : des séries qui affichaient « Saisons indisponibles » alors que le fournisseur les envoie en liste de listes montrent maintenant leurs saisons et leurs épisodes."),
        )),
        Version(1000109L, "0.0.109", listOf(
            Tr.t("Coupures du direct : le rapport d'erreur note maintenant l'état du réseau de la TV, le dernier octet reçu du fournisseur, le débit reçu et la réserve du lecteur, pour comprendre la cause de chaque coupure."),
        )),
        Version(1000110L, "0.0.110", listOf(
            Tr.t("« Guide pas bon ? » : au retour sur la page TV, l'aperçu de la chaîne reprend sa taille au lieu de rester abîmé."),
        )),
        Version(1000111L, "0.0.111", listOf(
            Tr.t("« Guide pas bon ? » : l'image de l'aperçu ne reste plus décalée vers la gauche, ni dans la page ni au retour sur la page TV."),
        )),
        Version(1000112L, "0.0.112", listOf(
            Tr.t("Direct : quand le fournisseur ferme sa connexion, la lecture continue sur le cache pendant que l'application se reconnecte, au lieu de s'arrêter une ou deux secondes."),
            Tr.t("Coupures du direct : les reprises automatiques notent aussi le détail de la coupure dans le rapport."),
        )),
        Version(1000113L, "0.0.113", listOf(
            Tr.t("Page TV : l'image de l'aperçu est en 16/9, sans bandes noires sur les côtés, et la zone de droite est plus large."),
        )),
        Version(1000114L, "0.0.114", listOf(
            Tr.t("Page TV : le cadre autour de l'aperçu est de nouveau visible, le titre du programme n'est plus coupé et le « TV » ne se voit plus derrière le logo de la chaîne."),
        )),
        Version(1000115L, "0.0.115", listOf(
            Tr.t("Replay : quand l'image se fige alors que le cache est plein, elle est rafraîchie sur place, sans rouvrir le flux ni vider le cache."),
        )),
        Version(1000116L, "0.0.116", listOf(
            Tr.t("Direct : la lecture redevient celle d'avant le raccord invisible (désactivé), et le journal des coupures est plus précis."),
        )),
        Version(1000117L, "0.0.117", listOf(
            Tr.t("Replay : le rafraîchissement de l'image figée est retiré, le replay redevient celui d'avant."),
        )),
        Version(1000118L, "0.0.118", listOf(
            Tr.t("Films et séries : une reprise du film ne se heurte plus à un autre lecteur, et « Lecture impossible » libère la connexion."),
        )),
        Version(1000119L, "0.0.119", listOf(
            Tr.t("Replay : un endroit abîmé de l'enregistrement est dépassé (minute suivante) au lieu de recommencer sans fin. Films et séries : une erreur passagère du serveur est relancée une seule fois, et le test de connexion ne relance plus jamais un refus du fournisseur."),
        )),
        Version(1000120L, "0.0.120", listOf(
            Tr.t("Films et séries : une connexion qui reçoit encore des données n'est plus coupée, et le test de connexion attend la fin de l'ouverture. Replay : plus de second mécanisme de reprise caché."),
        )),
        Version(1000121L, "0.0.121", listOf(
            Tr.t("Direct, replay, films et séries : dernières corrections des coupures et des reprises. Le direct repart plus vite après une coupure du fournisseur."),
        )),
        Version(1000122L, "0.0.122", listOf(
            Tr.t("Direct et replay : un refus du fournisseur n'est jamais réessayé à l'ouverture ; pendant une reprise, un seul nouvel essai après 15 secondes."),
        )),
        Version(1000123L, "0.0.123", listOf(
            Tr.t("Replay : tant qu'il reste de la réserve, le tampon se reconnecte au fournisseur."),
        )),
        Version(1000124L, "0.0.124", listOf(
            Tr.t("Replay : tant qu'il reste de la réserve, le tampon retente le fournisseur toutes les minutes au lieu d'abandonner."),
        )),
        Version(1000125L, "0.0.125", listOf(
            Tr.t("Erreurs de lecture : l’appareil indique s’il est en Wi-Fi ou en câble. Une mise à jour peut maintenant être rendue obligatoire."),
        )),
        Version(1000126L, "0.0.126", listOf(
            Tr.t("Écran TV : nouveau bouton « − 1 min ». Chaque appui recule d'une minute, puis le replay démarre à ce moment-là."),
        )),
        Version(1000127L, "0.0.127", listOf(
            Tr.t("Version Google Play : préparation de l'achat de la licence (rien ne change à l'écran)."),
        )),
        Version(1000128L, "0.0.128", listOf(
            Tr.t("Version APK : l'écran d'activation montre un code et un QR propres à l'appareil, et se ferme seul dès que la licence est active."),
        )),
        Version(1000129L, "0.0.129", listOf(
            Tr.t("Version Google Play : la licence s'achète dans l'appli (bouton « Acheter »)."),
        )),
        Version(1000130L, "0.0.130", listOf(
            Tr.t("TvZapeo est réservée aux TV, tablettes et ordinateurs : Google Play ne la propose plus aux téléphones."),
        )),
        Version(1000131L, "0.0.131", listOf(
            Tr.t("Réglages › Ma licence : vous pouvez activer votre licence à tout moment, sans attendre la fin de l’essai."),
        )),
        Version(1000132L, "0.0.132", listOf(
            Tr.t("Organisation › Pays à garder : les catégories dont le nom commence par un pays entre crochets, comme [FR] ou [EN], sont maintenant reconnues."),
        )),
        Version(1000133L, "0.0.133", listOf(
            Tr.t("Organisation › Pays à garder : le nom d’un pays écrit après une balise entre crochets, comme « [eu] belgium » ou « [eu] france », est maintenant reconnu."),
        )),
        Version(1000134L, "0.0.134", listOf(
            Tr.t("Organisation › Pays à garder : plus d’écritures de pays reconnues, comme « bosnia and herzegovina », « usa », « holland » ou « turkey »."),
        )),
        Version(1000135L, "0.0.135", listOf(
            Tr.t("Organisation › Pays à garder : le pays est maintenant trouvé n’importe où dans le nom d’une catégorie, comme « EU | BELGIUM SPORT » ou « TNT France »."),
        )),
        Version(1000136L, "0.0.136", listOf(
            Tr.t("Séries : le vrai titre et le résumé de chaque épisode quand le fournisseur les donne."),
            Tr.t("Séries : la liste des saisons s’affiche tout de suite, même quand le fournisseur tarde à répondre (bouton « Réessayer »)."),
            Tr.t("Replay : le nombre de jours proposés par chaque chaîne, et un message clair quand un jour est vide."),
            Tr.t("Guide : jusqu’à 7 jours à l’avance ; quand le guide d’une chaîne s’arrête plus tôt, la grille le dit."),
            Tr.t("Réglages › Guide : « Guide à vérifier » montre les chaînes dont le guide est peut-être faux."),
        )),
        Version(1000137L, "0.0.137", listOf(
            Tr.t("Replay : chaque gel est maintenant décrit dans le journal envoyé à Sowedo, pour en trouver la cause (rien ne change à l’écran)."),
        )),
        Version(1000138L, "0.0.138", listOf(
            Tr.t("Réglages : la licence a sa propre rubrique, la première du menu."),
        )),
        Version(1000139L, "0.0.139", listOf(
            Tr.t("Réglages : six rubriques simples, puis « Réglages avancés » pour tout ce qu’quavoLix règle seul, avec « Revenir aux réglages d’origine »."),
            Tr.t("Premier démarrage : un assistant aide à choisir la langue, le pays, le fournisseur, l’interface et la taille des textes."),
            Tr.t("« Très stable » (réserve anti-coupures) est maintenant bien gardé quand on le choisit."),
        )),
        Version(1000140L, "0.0.140", listOf(
            Tr.t("Réglages : le rangement et l’organisation de TV, Films et Séries sont maintenant dans « Mon abonnement »."),
        )),
        Version(1000141L, "0.0.141", listOf(
            Tr.t("L’appli prend moins de place sur l’appareil."),
        )),
        Version(1000142L, "0.0.142", listOf(
            Tr.t("Réglages : nouvelle présentation en cartes : l’état de chaque rubrique sur sa carte, des lignes courtes avec l’explication à droite, vos abonnements en cartes, l’interface choisie sur son dessin."),
            Tr.t("Télécommande du téléphone : une icône dans le menu, à côté de la recherche."),
        )),
        Version(1000143L, "0.0.143", listOf(
            Tr.t("Aide : chaque sujet est une carte avec son icône ; une coche quand vous l’avez vu jusqu’au bout, et « Bravo » quand vous les connaissez tous."),
            Tr.t("Dans un sujet : l’animation à gauche, et à droite l’étape en grand avec la touche à presser."),
        )),
        Version(1000144L, "0.0.144", listOf(
            Tr.t("Aide : chaque sujet est redessiné tel que l’appli est aujourd’hui : Réglages en cartes, Favoris, Historique, Messages, TV, Replay, Guide, Films, Séries, Recherche et le menu de votre interface."),
        )),
        Version(1000145L, "0.0.145", listOf(
            Tr.t("Licence : plus de vérifications et des messages plus clairs (remboursement, connexion au serveur) ; l’essai indique où activer la licence. Nouvelle bannière quavoLix."),
        )),
        Version(1000146L, "0.0.146", listOf(
            Tr.t("Organisation des chaînes : plus d’écran bloqué avec un grand abonnement. Une fiche de film ou de série qui ne peut pas s’enregistrer ne ferme plus l’appli."),
        )),
        Version(1000147L, "0.0.147", listOf(
            Tr.t("Direct : quand l’image se fige, l’appli note d’où ça vient (fournisseur ou TV), pour l’assistance. Rien ne change pendant la lecture."),
        )),
        Version(1000148L, "0.0.148", listOf(
            Tr.t("Films, séries et replay : quand l’image se fige, l’appli note aussi d’où ça vient, pour l’assistance. Le « Mode de secours de la lecture » est retiré des réglages avancés."),
        )),
        Version(1000149L, "0.0.149", listOf(
            Tr.t("Ajout d’un fournisseur avec le téléphone : deux onglets, Xtream Codes ou lien M3U. Page TV : pendant le chargement, l’aperçu montre seulement le projecteur. Direct : quand le serveur ne fournit que le format m3u8, l’appli commence par lui."),
        )),
        Version(1000150L, "0.0.150", listOf(
            Tr.t("Page TV : pendant la mise à jour du guide (par exemple après l’ajout d’un fournisseur), une petite ligne montre l’avancement, puis « Guide à jour »."),
        )),
        Version(1000151L, "0.0.151", listOf(
            Tr.t("Nouveau fournisseur : son guide s’affiche maintenant quelques minutes après l’ajout, même pendant qu’une chaîne joue. La ligne d’avancement du guide est en haut de l’aperçu."),
        )),
        Version(1000152L, "0.0.152", listOf(
            Tr.t("Réglages › Ma licence : une carte en couleur dit où en est l’essai (jours restants, date de fin), le prix est visible, et la carte « Cet appareil » montre le code à donner pour l’aide."),
        )),
        Version(1000153L, "0.0.153", listOf(
            Tr.t("Licence : un rappel unique quand il reste moins de 24 h d’essai ; écran d’activation plus clair (prix visible, deux façons de payer, aide) ; la lecture s’arrête vraiment pendant le blocage."),
        )),
        Version(1000154L, "0.0.154", listOf(
            Tr.t("Premier démarrage en un seul écran : choisissez la langue, ajoutez votre liste, et c’est parti. Les fenêtres automatiques s’affichent maintenant une à la fois."),
        )),
        Version(1000155L, "0.0.155", listOf(
            Tr.t("Première installation : la TV s’ouvre dès que le guide de votre fournisseur est prêt ; les autres guides le complètent ensuite en arrière-plan, un message le dit. La ligne d’avancement du guide ne déborde plus et se voit aussi sur la page Guide."),
        )),
        Version(1000156L, "0.0.156", listOf(
            Tr.t("Écran de chargement plus vivant : TV, Films, Séries et Guide l’un sous l’autre, chacun avec sa petite animation (la télé qui zappe, le popcorn, les épisodes, le programme qui se remplit). La fin d’une mise à jour du guide dit simplement que les guides sont fusionnés."),
        )),
        Version(1000157L, "0.0.157", listOf(
            Tr.t("Films et Séries : la page se rouvre toujours dans la dernière catégorie que vous avez choisie (« Tous » compris). RETOUR remonte d’abord au premier titre, puis va sur « Genre » ; même chose dans la liste des chaînes TV."),
        )),
        Version(1000158L, "0.0.158", listOf(
            Tr.t("Mise à jour plus rapide : les listes de chaînes, de films et de séries sont demandées compressées quand le fournisseur le permet, et la liste des chaînes est copiée avant d’être enregistrée. Messages note la durée de chaque étape."),
        )),
        Version(1000159L, "0.0.159", listOf(
            Tr.t("Mise à jour : quand des chaînes TV sont masquées (pays à garder, catégories), la liste des chaînes n’est plus refusée comme « trop courte »."),
        )),
        Version(1000160L, "0.0.160", listOf(
            Tr.t("Nouvelle interface MARVIN, en clair et en sombre : un Accueil en grandes cases, sans menu, et des pages TV, Guide, Replay, Films, Séries, Historique, Recherche et Favoris plus simples. RETOUR ramène toujours à l’Accueil."),
        )),
        Version(1000161L, "0.0.161", listOf(
            Tr.t("MARVIN : l’Accueil s’affiche tout de suite et se complète en quelques instants ; le fond des pages prend un léger reflet de la couleur choisie."),
        )),
        Version(1000162L, "0.0.162", listOf(
            Tr.t("Replay depuis le direct (⏮ Début, « Revoir depuis le début ») : l’appli laisse au fournisseur un peu plus de temps pour libérer le direct avant de lancer le replay."),
        )),
        Version(1000163L, "0.0.163", listOf(
            Tr.t("MARVIN : RETOUR ramène à l’Accueil depuis les Réglages ; sur la TV, RETOUR cache l’habillage sans quitter la chaîne et un message dit quand la chaîne reprend après une coupure ; listes en liste déroulante ; Accueil plus coloré."),
        )),
        Version(1000164L, "0.0.164", listOf(
            Tr.t("TV : quand une chaîne n’arrive pas à faire sa réserve et se coupe, l’appli passe seule à une autre version de la même chaîne (FHD, HD, SD…) et le dit à l’écran ; elle retient la version qui tient. Les chaînes 4K (événements) ne sont jamais concernées."),
            Tr.t("MARVIN : une seule ligne par chaîne dans la liste TV (« TF1 » au lieu de TF1 FHD, TF1 HD…) ; « Toutes les versions » en bas de la liste des listes."),
        )),
        Version(1000165L, "0.0.165", listOf(
            Tr.t("MARVIN : nouvel Accueil : quatre gros pictos (TV, Séries, Films, Replay) avec un projecteur sur celui choisi ; dessous, une petite case pour reprendre directement la dernière chaîne, la série ou le film en cours ; en bas, des boutons ronds."),
            Tr.t("MARVIN : page TV : une colonne d’une dizaine de chaînes à droite ; ◀ ▶ changent de liste, et OK sur la liste du haut ouvre toutes les listes."),
        )),
        Version(1000166L, "0.0.166", listOf(
            Tr.t("MARVIN : le logo est celui des autres interfaces ; Films et Séries : choix du tri (date d’ajout ou année) entre la liste et « Chercher un titre » ; Films : barre des langues au-dessus des affiches pour ne voir que les films dans une langue."),
        )),
        Version(1000167L, "0.0.167", listOf(
            Tr.t("MARVIN : la barre des langues est aussi sur la page Séries, pour ne voir que les séries dans une langue."),
        )),
        Version(1000168L, "0.0.168", listOf(
            Tr.t("MARVIN : Accueil aux couleurs du logo (spot arc-en-ciel, boutons ronds bien éclairés au choix) ; logo plus petit ; « Tout fonctionne » n’est plus affiché ; Replay : les émissions sont des cases comme dans le Guide et la barre des jours reste visible."),
        )),
        Version(1000169L, "0.0.169", listOf(
            Tr.t("MARVIN, Accueil : le spot est un vrai halo, sans lignes ; le bouton rond choisi est éclairé avec plus de douceur."),
        )),
        Version(1000170L, "0.0.170", listOf(
            Tr.t("MARVIN, Replay : la barre des jours est entière et reste visible quand on descend dans les chaînes ; les titres tiennent dans les cases."),
        )),
        Version(1000171L, "0.0.171", listOf(
            Tr.t("Télécommande du téléphone : sur un boîtier branché à la télé, le chiffre du volume n’est plus affiché quand il est faux (toujours 15/15) ; les boutons + et − règlent toujours le son."),
        )),
        Version(1000172L, "0.0.172", listOf(
            Tr.t("Version Google Play : les mises à jour du Play Store peuvent être imposées ou proposées selon les réglages de Sowedo ; jamais pendant une lecture."),
        )),
        Version(1000173L, "0.0.173", listOf(
            Tr.t("L’appli prend beaucoup moins de place sur la TV : le guide n’est plus gardé une fois par version de chaîne (FHD, HD, SD…), les jours passés ne sont gardés que pour les chaînes avec replay, et les fichiers de guide sont effacés une fois lus."),
            Tr.t("Au démarrage, une fois par jour au plus, l’appli fait le ménage (« Je fais le ménage… ») : fichiers inutiles effacés et base compressée, une minute au plus ; la toute première fois peut durer un peu plus. Messages dit la place rendue."),
        )),
        Version(1000174L, "0.0.174", listOf(
            Tr.t("Réglages › Appareil : « Faire le ménage maintenant », juste sous le cache, lance le ménage quand vous voulez."),
        )),
        Version(1000175L, "0.0.175", listOf(
            Tr.t("Page TV MARVIN : l’écran « abonnement ouvert sur un autre écran » ne s’affiche plus que si c’est vrai ; une chaîne qui ne répond pas laisse la liste ouverte sur la chaîne suivante."),
        )),
        Version(1000176L, "0.0.176", listOf(
            Tr.t("Réglages, Maintenance : « Détail du stockage », sous « Faire le ménage maintenant », montre ce que l’appli garde sur la TV, partie par partie ; « Envoyer dans Messages » le note."),
        )),
        Version(1000177L, "0.0.177", listOf(
            Tr.t("Grand ménage : le guide va jusqu’à 5 jours devant et chaque guide n’est gardé qu’une fois, même partagé par plusieurs chaînes ; chaque film et série garde ses 12 premiers acteurs."),
        )),
        Version(1000178L, "0.0.178", listOf(
            Tr.t("Le ménage se fait dès le premier démarrage d’une nouvelle version : le guide déjà reçu est taillé tout de suite à 5 jours, et le détail de la place s’écrit seul dans Messages."),
        )),
        Version(1000179L, "0.0.179", listOf(
            Tr.t("Changement de version plus rapide : si une chaîne gèle deux fois en moins d’une minute sans arriver à se remettre, l’appli passe tout de suite sur une autre version de la chaîne (HD, SD…)."),
        )),
        Version(1000180L, "0.0.180", listOf(
            Tr.t("TV dans MARVIN : chaque version d’une chaîne (FHD, HD, SD…) a sa ligne, comme dans les autres interfaces, et l’on ouvre celle qu’on choisit ; « Une ligne par chaîne » reste au choix, en bas de la liste des listes, et il est gardé."),
            Tr.t("Les fiches des films et séries ne se complètent plus pendant que tu regardes quelque chose : rien ne gêne plus l’image."),
        )),
        Version(1000181L, "0.0.181", listOf(
            Tr.t("MARVIN plus rapide : l’accueil, la page TV, Films et Séries s’affichent sans relire tout le catalogue ni tout le guide."),
        )),
        Version(1000182L, "0.0.182", listOf(
            Tr.t("Le ménage se fait au plus une fois par jour, même après une nouvelle version ; le détail complet de la place seulement avec « Faire le ménage maintenant »."),
            Tr.t("Fiches des films et séries : jamais pendant la TV ; pendant un film ou une série, seulement quand la lecture va bien depuis une minute."),
        )),
        Version(1000183L, "0.0.183", listOf(
            Tr.t("MARVIN : la fiche défile sans recouvrir le haut ; les saisons sont nommées « Saisons » ; les vignettes d’épisodes sont entières. Page TV : ◀ va aux boutons (« Revoir depuis le début », « Reculer d’une minute », « Chaîne préférée »), une flèche ↑ ramène en haut de la liste."),
        )),
        Version(1000184L, "0.0.184", listOf(
            Tr.t("Page TV MARVIN : boutons ronds d’enregistreur (début, reculer, préférée), textes plus compacts, et à droite l’émission d’avant, celle en cours et les deux suivantes."),
        )),
        Version(1000185L, "0.0.185", listOf(
            Tr.t("Page TV MARVIN : nouveau bouton 📅 « Guide du jour » : toute la journée de la chaîne ; une émission passée se revoit depuis son début, une émission à venir se met en rappel ; ◀ ▶ changent de jour. Boutons ronds plus soignés."),
        )),
        Version(1000186L, "0.0.186", listOf(
            Tr.t("Plus de changement automatique de version : la chaîne que tu ouvres (FHD, HD, SD…) reste celle qui joue. Dans MARVIN, chaque version a sa ligne : tu choisis."),
            Tr.t("Page TV MARVIN : nouveau bouton rond 🎚 « Réglage du son » : il ouvre la fenêtre Son (égaliseur), la même que dans les autres interfaces."),
        )),
        Version(1000187L, "0.0.187", listOf(
            Tr.t("Séries : plus de « Passer le générique » ; les boutons ne surgissent plus en fin d'épisode. Le bouton ⏭ et l'épisode suivant automatique restent."),
            Tr.t("Films et séries : l'image passe toujours par la puce de la télé, plus aucun réglage à choisir. Si la puce refuse un film, l'appli passe seule au décodage de secours, pour ce film seulement."),
        )),
        Version(1000188L, "0.0.188", listOf(
            Tr.t("MARVIN plus rapide : la fiche d'un film s'affiche tout de suite ; la grille des films et séries, la liste des chaînes et les épisodes d'une série suivent la télécommande sans attendre. Même apparence, dessinée plus légèrement."),
        )),
        Version(1000189L, "0.0.189", listOf(
            Tr.t("Film fini, ou dernier épisode d'une série fini : le lecteur se ferme tout seul et la fiche revient, dans toutes les interfaces."),
            Tr.t("Page TV MARVIN : juste après un redémarrage de l'appli (mise à jour), l'écran « abonnement ouvert sur un autre écran » n'apparaît plus à tort : le fournisseur comptait encore la connexion d'avant ; un petit message le dit."),
        )),
        Version(1000190L, "0.0.190", listOf(
            Tr.t("Nouvelle installation : l'interface MARVIN est choisie d'office. Les appareils déjà installés gardent leur interface ; on peut toujours en changer dans les Réglages."),
        )),
        Version(1000191L, "0.0.191", listOf(
            Tr.t("Essai gratuit de 7 jours : il commence quand votre première liste fonctionne (code Xtream ou lien M3U accepté), plus à l'installation."),
        )),
        Version(1000192L, "0.0.192", listOf(
            Tr.t("Guides plus rapides : les guides des pays se téléchargent en même temps que celui de votre fournisseur. « Mettre à jour tous les guides » passe avant tout et dit clairement quand votre fournisseur ne répond pas."),
            Tr.t("Premier démarrage : un guide vide du fournisseur ne fait plus attendre et ne bloque plus son guide une semaine. Une petite mascotte range vos chaînes, films et séries pendant les chargements."),
        )),
        Version(1000193L, "0.0.193", listOf(
            Tr.t("Films et séries plus rapides à enregistrer : à la première installation tout est écrit d'un coup, et chaque jour seuls les titres qui ont changé sont réécrits."),
            Tr.t("Plus de listes spéciales (TNT France, Cinéma France, Belgique) : seulement les listes de votre fournisseur. Organisation TV, Films et Séries s'ouvrent plus vite et le compteur avance pendant la lecture."),
            Tr.t("Guides : même si votre fournisseur ne répond pas, ou si vous appuyez sur « Passer », les guides des pays se chargent quand même."),
        )),
        Version(1000194L, "0.0.194", listOf(
            Tr.t("Guide TV plus rapide : chaque programme est rangé directement à sa place, les chaînes apparaissent dans le guide au fur et à mesure."),
            Tr.t("Pendant la préparation, la page Guide montre « Guide en préparation » et le nombre de chaînes prêtes."),
            Tr.t("Les guides des pays se chargent 30 secondes après l'ouverture de la TV, même pendant que vous regardez une chaîne, sans gêner la lecture."),
            Tr.t("Après cette mise à jour, le guide se reconstruit une fois : quelques minutes au premier lancement."),
        )),
        Version(1000195L, "0.0.195", listOf(
            Tr.t("Guide : TvZapeo vérifie d'abord en quelques secondes si votre fournisseur a un guide ; sans guide, la TV s'ouvre tout de suite."),
            Tr.t("La copie du guide dure 60 secondes au plus, avec un compte à rebours ; la suite se télécharge plus tard, jamais pendant que vous regardez une chaîne."),
            Tr.t("Lancer une chaîne pendant la copie du guide l'arrête d'abord : jamais deux connexions chez votre fournisseur."),
            Tr.t("L'ancien guide est rangé en arrière-plan, et la mascotte de l'écran de chargement est entière."),
        )),
        Version(1000196L, "0.0.196", listOf(
            Tr.t("Guide TV refait : chaque guide est rangé d'un bloc et chaque chaîne va chercher ses programmes ; beaucoup plus rapide."),
            Tr.t("À la première ouverture après une mise à jour, le guide de votre fournisseur est préparé avant l'ouverture de la TV."),
        )),
        Version(1000197L, "0.0.197", listOf(
            Tr.t("À la première ouverture, tout le guide (votre fournisseur puis les guides des pays) est préparé avant l'ouverture de la TV."),
            Tr.t("Le guide de votre fournisseur est de nouveau pris en compte."),
            Tr.t("Sur tablette, les pages tiennent dans l'écran et répondent au doigt."),
        )),
        Version(1000198L, "0.0.198", listOf(
            Tr.t("Sur tablette, le guide du jour de la TV se ferme, change de jour et défile au doigt."),
        )),
        Version(1000199L, "0.0.199", listOf(
            Tr.t("Le pays d’une chaîne est aussi lu dans sa catégorie : plus de chaînes reçoivent le bon guide."),
            Tr.t("Chaînes sans guide : les chaînes de guide les plus proches sont proposées, et la liste peut être enregistrée."),
            Tr.t("Le guide choisi pour une chaîne reste quand le fournisseur la renomme."),
            Tr.t("Une barre en bas de l’accueil montre ce qui se prépare (guide, liste, fiches), puis disparaît."),
            Tr.t("Le guide de votre fournisseur reçu incomplet n’est plus pris pour le guide entier : il est recopié au démarrage suivant."),
            Tr.t("Nouvelle page « Mes chaînes et leurs guides » dans Réglages › Guide TV."),
            Tr.t("Une chaîne protégée par le contrôle parental n’apparaît dans aucune liste du guide sans le code."),
        )),
        Version(1000200L, "0.0.200", listOf(
            Tr.t("La TV s’ouvre sans attendre le guide : il se prépare ensuite, son avancement est en bas de l’accueil."),
            Tr.t("Démarrage plus rapide : les films et séries se mettent à jour après l’ouverture."),
            Tr.t("Choisir un guide pour une chaîne n’ouvre plus de fenêtre de fin."),
        )),
        Version(1000204L, "0.0.204", listOf(
            Tr.t("Démarrage bien plus rapide : la TV et les nouveautés films et séries tout de suite, le reste du catalogue se complète en arrière-plan."),
            Tr.t("Mes guides : choisissez vos pays du guide avec des cases, dès la première ouverture et dans Réglages › Guide TV."),
        )),
        Version(1000205L, "0.0.205", listOf(
            Tr.t("TV : seulement les rubriques de votre fournisseur. Le rangement intelligent ne concerne plus que les films et les séries."),
        )),
        Version(1000206L, "0.0.206", listOf(
            Tr.t("Films et séries : l’écran se met à la cadence du film pour une image plus fluide (il peut devenir noir une seconde au démarrage)."),
            Tr.t("Pendant une lecture, les fiches des films ne se complètent plus : elles le font quand rien ne joue."),
            Tr.t("TV : « Définition » propose aussi HDR. MARVIN : la définition (4K, Full HD, HD, SD, HDR) se choisit dans le menu des listes."),
        )),
        Version(1000207L, "0.0.207", listOf(
            Tr.t("MARVIN : « Définition » est maintenant la première ligne du menu des listes, même avec des centaines de listes."),
        )),
        Version(1000208L, "0.0.208", listOf(
            Tr.t("MARVIN : à l’Accueil, la dernière chaîne regardée (et la série ou le film en cours) se met à jour dès le retour."),
            Tr.t("MARVIN, page TV : un bouton « Définition » en bas, à côté de « Guide du jour », pour choisir 4K, Full HD, HD, SD ou HDR sans chercher dans les listes."),
        )),
        Version(1000209L, "0.0.209", listOf(
            Tr.t("Replay depuis le direct : tout près du direct, la suite est chargée avant que la réserve soit vide ; plus de coupure toutes les deux minutes."),
            Tr.t("TV en direct : quand le fournisseur reconnecte la chaîne, l’image continue sur la réserve au lieu de s’arrêter ; « abonnement utilisé ailleurs » n’apparaît plus quand le fournisseur est seulement occupé."),
            Tr.t("TV en direct, réglage « Agressif » : réserve de 45 secondes au lieu de 18 ; elle se construit peu à peu et l’image a un peu plus de retard sur le direct."),
        )),
        Version(1000210L, "0.0.210", listOf(
            Tr.t("TV en direct : quand rien n’est choisi dans Réglages, la réserve part d’« Agressif » (45 secondes) ; « Très stable » va jusqu’à 60 secondes."),
            Tr.t("Après un changement de chaîne ou une reconnexion, l’appli ne dit plus qu’un autre écran utilise l’abonnement : le fournisseur n’a simplement pas encore libéré la connexion d’avant."),
            Tr.t("Quand le fournisseur refuse une lecture, le même message partout : TV, replay, films et séries."),
        )),
        Version(1000211L, "0.0.211", listOf(
            Tr.t("Messages plus justes quand le fournisseur refuse ou fait attendre (TV, replay, films) ; « peut-être » quand l’appli ne peut pas savoir si un autre appareil utilise l’abonnement."),
        )),
        Version(1000212L, "0.0.212", listOf(
            Tr.t("MARVIN sur tablette : la liste des listes s’ouvre d’un appui sur « LISTE », la colonne des chaînes de la TV défile au doigt, et la grille des films et des séries défile sur toute sa hauteur."),
        )),
        Version(1000213L, "0.0.213", listOf(
            Tr.t("Messages plus clairs (mise à jour non aboutie, recherche, replay impossible, abonnement utilisé ailleurs) ; la Recherche trouve aussi les émissions du guide dans toutes les interfaces ; la date du guide du fournisseur se voit ; un guide inchangé ne se relance plus sans fin."),
        )),
        Version(1000214L, "0.0.214", listOf(
            Tr.t("Page des guides et page de bienvenue refaites d’après les maquettes : la petite télé vous accueille, lit vos chaînes et vous guide."),
            Tr.t("Films et séries : la TV cale elle-même l’image et le son quand elle sait le faire (Réglages › Réglages avancés › Synchronisation par la TV)."),
        )),
        Version(1000215L, "0.0.215", listOf(
            Tr.t("Synchronisation par la TV : l’écran se règle maintenant aussi sur la cadence des films MKV, comme avant."),
            Tr.t("ⓘ Infos A/V des films et séries : on voit qui fait quoi (image, son, calage, cadence de l’écran)."),
        )),
        Version(1000216L, "0.0.216", listOf(
            Tr.t("Films et séries : le mode tunnel se met aussi avec l’égaliseur ou le décalage du son, qui continuent de marcher."),
            Tr.t("Barre du lecteur : « tunnel actif » s’affiche derrière le cache quand la TV cale l’image et le son."),
        )),
        Version(1000217L, "0.0.217", listOf(
            Tr.t("ⓘ Infos A/V des films et séries : la liste des fréquences que propose la TV, pour savoir si l’écran peut passer à la cadence du film."),
        )),
        Version(1000218L, "0.0.218", listOf(
            Tr.t("Films au son 5.1 : le son est mis en stéréo pour garder le mode tunnel quand la TV refuse le 5.1."),
            Tr.t("Son envoyé à l’ampli : le mode tunnel est aussi essayé ; un son refusé par la TV est retenu, sans erreur aux films suivants."),
            Tr.t("Chaque nouvelle lecture réessaie le mode tunnel."),
        )),
        Version(1000219L, "0.0.219", listOf(
            Tr.t("Changer d’abonnement est de nouveau instantané : les listes enregistrées sont reprises tout de suite, la mise à jour attend le prochain démarrage."),
            Tr.t("Mes abonnements › Modifier : l’adresse, l’identifiant et le mot de passe de chaque abonnement (utile après une sauvegarde restaurée)."),
        )),
        Version(1000220L, "0.0.220", listOf(
            Tr.t("Mes abonnements › Modifier : le mot de passe est écrit en clair, et l’enregistrement ne bloque plus l’appli."),
            Tr.t("Sauvegarde : les mots de passe des abonnements sont gardés (chiffrés) et remis à la restauration."),
        )),
        Version(1000221L, "0.0.221", listOf(
            Tr.t("Fiches des films et des séries : elles passent avant la copie du guide, et la fiche dit quand le fournisseur est occupé."),
            Tr.t("Changement d’abonnement : le guide, les formats et les pauses de l’ancien abonnement ne servent plus jamais au nouveau."),
        )),
        Version(1000222L, "0.0.222", listOf(
            Tr.t("Guide : parcourir les fiches des films et des séries ne retarde plus sa mise à jour."),
            Tr.t("Mes abonnements › Modifier : les réglages appris pour l’abonnement (formats, connexions, forme du replay) sont gardés."),
        )),
        Version(1000223L, "0.0.223", listOf(
            Tr.t("Fiches des films et des séries : elles ne restent plus bloquées par la mise à jour du guide ou du catalogue."),
            Tr.t("Restaurer une sauvegarde ne supprime plus aucun abonnement ; supprimer un abonnement est immédiat."),
            Tr.t("Recherche : une ligne dit quand les acteurs ne sont pas encore connus pour tout le catalogue."),
        )),
        Version(1000224L, "0.0.224", listOf(
            Tr.t("Fiches : ce qui manquait (film inconnu de TMDB, photo d’acteur) est recherché à nouveau à l’ouverture, au plus une fois par semaine."),
            Tr.t("Guide pas bon : un choix fait pendant la mise à jour du guide est gardé."),
        )),
        Version(1000225L, "0.0.225", listOf(
            Tr.t("Films et séries : réglage « Synchronisation image et son » (Automatique, tunnel ou intelligent), et « Image saccadée ? Essayer l'autre mode » pendant un film."),
        )),
        Version(1000226L, "0.0.226", emptyList()),
        Version(1000227L, "0.0.227", listOf(
            Tr.t("Nouveau moteur du direct à essayer : GERSHWIN. Il rattrape les coupures de votre fournisseur pendant les silences, sans ralentir l'image. Réglages avancés › Lecture › Moteur du direct. LOFA reste le moteur par défaut."),
        )),
        Version(1000228L, "0.0.228", emptyList()),
        Version(1000229L, "0.0.229", emptyList()),
        Version(1000230L, "0.0.230", emptyList()),
        Version(1000231L, "0.0.231", emptyList()),
        Version(1000232L, "0.0.232", emptyList()),
        Version(1000233L, "0.0.233", emptyList()),
        Version(1000234L, "0.0.234", emptyList()),
        Version(1000235L, "0.0.235", emptyList()),
        Version(1000236L, "0.0.236", emptyList()),
        Version(1000237L, "0.0.237", emptyList()),
        Version(1000238L, "0.0.238", emptyList()),
        Version(1000239L, "0.0.239", emptyList()),
        Version(1000240L, "0.0.240", emptyList()),
        Version(1000241L, "0.0.241", emptyList()),
        Version(1000246L, "0.0.246", emptyList()),
        Version(1000247L, "0.0.247", listOf(
            Tr.t("Direct : nouveau réglage « Synchronisation par la TV (direct) » dans Réglages avancés › Lecture, à Non au départ. Il n'apparaît que si l'écran ne sait pas se mettre à la cadence des chaînes, et se coupe tout seul en cas de problème."),
        )),
        Version(1000248L, "0.0.248", emptyList()),
        Version(1000250L, "0.0.250", emptyList()),
        Version(1000252L, "0.0.252", emptyList()),
        Version(1000253L, "0.0.253", listOf(
            Tr.t("Direct : un bouton « Tunnel » dans la barre du lecteur, à Non au départ. Votre choix vaut pour toutes les chaînes et remplace le réglage « Synchronisation par la TV (direct) »."),
        )),
        Version(1000254L, "0.0.254", listOf(
            Tr.t("Téléphone : une nouvelle mise en page faite pour le téléphone, avec une barre en bas (Accueil, TV, Films, Séries, Plus). La TV, la box et la tablette ne changent pas."),
        )),
        Version(1000255L, "0.0.255", emptyList()),
        Version(1000256L, "0.0.256", emptyList()),
        Version(1000257L, "0.0.257", emptyList()),
        Version(1000258L, "0.0.258", emptyList()),
        Version(1000259L, "0.0.259", emptyList()),
        Version(1000260L, "0.0.260", emptyList()),
        Version(1000261L, "0.0.261", emptyList()),
        Version(1000262L, "0.0.262", emptyList()),
        Version(1000291L, "0.0.291", listOf(
            Tr.t("Voix claires : pour mieux comprendre les dialogues. Réglages › Lecture et son › Son, ou le bouton 🗣 Voix claires (Oui / Non) dans la barre de lecture. Deux niveaux, Moyen et Fort, à choisir dans la fenêtre Son."),
        )),
        Version(1000293L, "0.0.293", listOf(
            Tr.t("Premier démarrage : deux pays de guides au plus, avec Passer et Suivant."),
        )),
        Version(1000294L, "0.0.294", listOf(
            Tr.t("Nouveaux boutons de lecture ronds, aux couleurs de votre thème, et une barre d’avancement plus fine."),
        )),
        Version(1000298L, "0.0.298", listOf(
            Tr.t("MARVIN : les cases Films et Séries de l’Accueil montrent ce que vous avez regardé en dernier."),
        )),
        Version(1000299L, "0.0.299", listOf(
            Tr.t("Messages : seulement ce qui vous concerne (vos demandes, nos nouvelles, votre fournisseur s’il a un souci), et une pastille dans le menu."),
        )),
        Version(1000300L, "0.0.300", listOf(
            Tr.t("Nouveau LOOPING : menu en arc, affiches en anneau, roue des chaînes et un Accueil plein de nouveautés."),
        )),
        Version(1000305L, "0.0.305", listOf(
            Tr.t("CALYNE plus soignée : menu en capsule de verre, affiches mieux mises en valeur."),
        )),
        Version(1000306L, "0.0.306", listOf(
            Tr.t("La petite musique de Zapéo pendant les chargements ; une aide toute simple avec la télécommande, la même partout ; de vraies images pour choisir l’interface."),
        )),
        Version(1000333L, "0.0.333", listOf(
            Tr.t("TV : le tri des chaînes est refait (4K, Full HD, HD, SD, H.265, H.264, Autres), même quand le fournisseur écrit mal les noms. Dans MARVIN, « 1 ligne par chaîne » est maintenant à côté du tri."),
        )),
        Version(1000334L, "0.0.334", listOf(
            Tr.t("Guide : nouvel affichage Magazine, une chaîne par double page, avec photos et résumés quand le guide les donne, et un lien vers Films ou Séries quand l'émission y est. La grille reste au choix."),
        )),
    )

    /**
     * Name of the preferences file that holds the last-seen code. prefs always opens it through
     * the application context in private mode, so every call in this object reads and writes the
     * same file whatever Activity it is given.
     */
    private const val PREFS = "quavolix_nouveautes"
    /**
     * Key of a Long version code. A missing key reads as 0L, which aAnnoncer treats as "never
     * recorded" and handles through the install-versus-update test rather than the normal range.
     */
    private const val KEY_VUE = "derniere_version_vue"

    /** Nombre maximal de nouveaux essais (un toutes les 5 s) tant que [peutMontrer] répond non. */
    private const val RÉESSAIS_CALAGE = 720

    @Volatile var ouverte = false
        private set

    /**
     * Porte posée de l'extérieur : tant qu'elle répond non, l'affichage est repoussé de 5 s.
     * Une erreur de la porte compte comme un oui.
     */
    @Volatile var peutMontrer: () -> Boolean = { true }
    /**
     * Handler on the main looper that carries the 5-second retries of programmer. Each delayed
     * retry therefore runs on the main thread, where the dialog is later built. The posted lambda
     * keeps a reference to the Activity until it runs, which is why every retry checks isFinishing
     * and isDestroyed again.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Les nouveautés à montrer : rien sans code installé ou si la version installée a déjà été vue.
     * Sans version vue enregistrée, seulement si l'appli a été mise à jour depuis son installation
     * (les deux dernières versions) ; sinon les trois dernières versions du saut.
     */
    private fun aAnnoncer(context: Context): List<Version> {
        // Reads the installed code fresh on every call, so a comparison never uses a stale value.
        // An example: on a device running 0.0.334 this is 1000334L.
        val installe = codeInstalle(context)
        // codeInstalle returns 0L when the package info cannot be read. With no usable code there
        // is no range to compare, so nothing is announced, and programmer then stores that 0L as
        // the seen value.
        if (installe <= 0L) return emptyList()
        // Last code recorded by marquerVue, or 0L if none was ever written.
        val concide = prefs(context).getLong(KEY_VUE, 0L)
        // Covers both the normal "already seen" case (stored equals installed) and a stored code
        // higher than the installed one, as after installing an older build. In both cases nothing
        // is shown.
        if (concide >= installe) return emptyList()
        // No seen code stored. This is either a brand-new install or an app that was updated from
        // a build that never wrote this key. The two cases are told apart by the package
        // timestamps.
        if (concide == 0L) {
            // getPackageInfo can throw for a package name it does not know. runCatching turns any
            // failure into false, so a failure here counts as a fresh install and nothing is
            // shown.
            val premier = runCatching {
                // Flags 0 asks for the basic PackageInfo only. firstInstallTime and lastUpdateTime
                // are both in milliseconds since the epoch.
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                // Treated as an update only if the last update came more than one minute after the
                // first install. An example: installed at T and updated at T + 30 000 ms gives 30
                // 000, which is not above 60 000, so this counts as a fresh install. Updated at T
                // + 2 days gives far more than 60 000, so it counts as an update.
                info.lastUpdateTime - info.firstInstallTime > 60_000L
            }.getOrDefault(false)
            // Fresh install: nothing to announce. programmer then records the installed code as
            // seen, so this branch is not taken again on this device.
            if (!premier) return emptyList()
            // Update without a recorded seen code: every version up to the installed one, passed
            // through avecTexte(), then only the last two. Because versions() is in ascending
            // order, these are the two newest entries.
            return NouveautesTexteKt.avecTexte(versions()
                .filter { it.code <= installe })
                .takeLast(2)
        }
        // Normal case: versions strictly after the seen code and up to the installed one, passed
        // through avecTexte(), then the last three, which are the newest. An example: with 1000298
        // seen and 1000334 installed, the range holds 299, 300, 305, 306, 333 and 334. If all of
        // them remain after avecTexte(), takeLast(3) keeps 306, 333 and 334.
        return NouveautesTexteKt.avecTexte(versions().filter { it.code > concide && it.code <= installe })
            .takeLast(3)
    }

    /** Affiche la fenêtre des nouveautés, la version la plus récente en premier. */
    fun afficher(activity: Activity, aMontrer: List<Version> = NouveautesTexteKt.avecTexte(versions()).takeLast(2)) {
        // A dialog cannot be attached to an Activity that is finishing or destroyed, so the call
        // stops first. An empty list also returns at once, without raising ouverte. The default
        // argument lets outside code show the two newest versions in the history at any time,
        // whatever the seen code is.
        if (activity.isFinishing || activity.isDestroyed || aMontrer.isEmpty()) return
        // Lists arrive in ascending order, so they are reversed to put the newest version at the
        // top. An example: [0.0.333, 0.0.334] is shown as 0.0.334 and then 0.0.333. A single entry
        // is copied as it is, because reversing it would change nothing.
        val dans_l_ordre = if (aMontrer.size > 1) aMontrer.reversed() else aMontrer.toList()
        // Each version becomes a header line from the "Version %1$s" format with its nom, followed
        // by one bulleted line per entry. Versions are separated by a blank line ("\n\n"). The
        // backslash stops Kotlin from reading $s in the format string as a template. A version
        // with an empty lignes list produces its header only.
        val texte = dans_l_ordre.joinToString("\n\n") { v ->
            Tr.f("Version %1\$s", v.nom) +
                "\n" + v.lignes.joinToString("\n", transform = ::ajouterPuce)
        }
        // Raised before show() so that any code reacting to the dialog appearing already sees
        // true. The dismiss listener set below lowers it again whether the OK button or another
        // action closes the dialog.
        ouverte = true
        // The message is a single text block. Long histories rely on the dialog's own message area
        // to scroll, since nothing here limits the length beyond the takeLast counts chosen by the
        // callers.
        DialogButtons.builder(activity)
            .setTitle(Tr.t("Nouveautés"))
            .setMessage(texte)
            .setPositiveButton(Tr.t("OK"), null)
            .setOnDismissListener { ouverte = false }
            .show()
    }

    /**
     * Montre les nouveautés dès que [peutMontrer] le permet ; sans rien à annoncer, la version
     * installée est seulement notée comme vue.
     */
    fun programmer(activity: Activity, rejeux: Int = 0) {
        // Checked on the first call and on every delayed retry, since up to an hour of retries can
        // pass while the Activity goes away. Stopping here leaves the seen code untouched, so a
        // later call on a live Activity can still show the notes.
        if (activity.isFinishing || activity.isDestroyed) return
        // Nothing to announce, for example on a fresh install, an already-seen version or a
        // downgrade. The installed code is still written at once, which turns a fresh install into
        // the normal case for the next update. The gate is not consulted in this path.
        if (aAnnoncer(activity).isEmpty()) { marquerVue(activity); return }
        // Retries stop after 720 tries, which at 5 s each is one hour. Once the limit is reached
        // the call does nothing. The version is neither shown nor marked as seen, so the next
        // programmer call with rejeux = 0 starts the wait again.
        if (rejeux < RÉESSAIS_CALAGE) {
            // The gate is supplied from outside and may throw. runCatching turns an error into
            // true, so a faulty gate lets the dialog through rather than blocking it forever.
            val palier = runCatching { peutMontrer() }.getOrDefault(true)
            // The gate says not now, for example while something else is on screen. The dialog is
            // not forced over it.
            if (!palier) {
                // Porte fermée : nouvel essai dans 5 s.
                main.postDelayed({ programmer(activity, rejeux + 1) }, 5_000L)
                // This call ends here. Only the delayed post carries the attempt on, with rejeux
                // raised by one toward the 720 limit.
                return
            }
            // Computed again instead of reusing the first result, because the preferences may have
            // changed during the wait. If another path stored the installed code as seen in the
            // meantime, this list is empty and afficher shows nothing.
            val aMontrer = aAnnoncer(activity)
            // Recorded before the dialog is shown, so the notes count as seen even if afficher
            // returns early because the Activity is finishing. A crash or restart while the dialog
            // is open does not show them again.
            marquerVue(activity)
            // Passes exactly the list just computed, not afficher's default of the two newest
            // versions. The notes therefore match the range from the seen code to the installed
            // code.
            afficher(activity, aMontrer)
        }
    }

    /** Ligne d'affichage : une puce devant chaque ligne. */
    private fun ajouterPuce(l: String) = "•  $l"

    /**
     * Installed version code of this package as a Long, or 0L on any failure. aAnnoncer reads 0L
     * as "no code", and marquerVue would store it as such.
     */
    private fun codeInstalle(context: Context): Long =
        runCatching {
            // Same basic PackageInfo lookup as the install-time check in aAnnoncer. It throws if
            // the package cannot be found, and runCatching catches that.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // From Android P (API 28) onward, longVersionCode is read, which also carries the
            // major part of the code. Older systems only offer the int versionCode, widened here
            // to Long so that both paths compare the same way against the stored Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        }.getOrDefault(0L)

    /**
     * Stores the currently installed code as the last version seen. Callers run it both when there
     * is nothing to announce and just before the dialog is shown.
     */
    private fun marquerVue(context: Context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A later aAnnoncer in the same process therefore already sees the new value. If
        // codeInstalle fails, 0L is written, which means "never recorded" again.
        prefs(context).edit().putLong(KEY_VUE, codeInstalle(context)).apply()
    }

    /**
     * Going through applicationContext means the preferences do not keep a reference to the
     * Activity passed in. MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
