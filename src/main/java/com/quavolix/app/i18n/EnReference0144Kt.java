/*
 * Holds a fixed table of help-screen sentences, each French text paired with its English
 * rendering. The table is built once, when the class is initialized, and handed out through a
 * single static getter. The pairs are passed as Pair values to Ranges.mapOf, and the result is
 * stored in a static final Map<String, String>. The getter returns that same field, so every
 * caller sees one shared instance. Nothing changes after initialization, and no call order is
 * needed because the JVM runs the static initializer before the getter's first use.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * English reference translations, keyed by the French source text.
 */
public final class EnReference0144Kt {
    /**
     * Each Pair receives the French sentence first and its English counterpart second, so
     * reversing them would make the English the lookup text. No two French texts in this list are
     * equal. The English side must keep everything that is not prose: the remote-key glyphs ▲ ▼ ◀
     * ▶, OK, CH+ and CH−, the figures and times, and the %1$s Formatter specifier. For example,
     * the entry quoting “OK Me prévenir à 21:00” maps to one quoting “OK Remind me at 21:00”.
     * Likewise, “Regarder la chaîne” matches the label quoted in the no-guide entry, with the same
     * English wording in both places.
     */
    private static final Map<String, String> EN_REFERENCE_0144 = Ranges.mapOf(
            new Pair(
                    "Avec la lecture à voix haute « À la demande » (Réglages › Apparence), OK maintenu lit le programme à voix haute.",
                    "With read aloud set to “On request” (Settings › Appearance), holding OK reads the programme aloud."
            ),
            new Pair(
                    "Boutons cachés (ou en enchaînant les sauts), ◀ ▶ reculent ou avancent d'une minute. Boutons affichés, le premier RETOUR les cache, le second quitte.",
                    "With the buttons hidden (or when chaining jumps), ◀ ▶ go back or forward one minute. With the buttons shown, the first BACK hides them, the second quits."
            ),
            new Pair(
                    "Dans l'onglet Messages, OK sur un message le supprime (une confirmation est demandée).",
                    "In the Messages tab, OK on a message deletes it (you are asked to confirm)."
            ),
            new Pair(
                    "Depuis la première ligne, ▲ monte vers le menu du haut : ◀ ▶ choisissent TV, Replay, EPG, Films, Séries, Favoris, Historique, puis la loupe de recherche, la télécommande (votre téléphone), Messages, Réglages, le « ? » d'aide ou Quitter. OK ouvre.",
                    "From the first row, ▲ goes up to the top menu: ◀ ▶ choose TV, Replay, EPG, Films, Series, Favourites, History, then the search magnifier, the remote (your phone), Messages, Settings, the “?” help or Quit. OK opens."
            ),
            new Pair(
                    "Depuis la première ligne, ▲ monte vers le menu du haut : ◀ ▶ choisissent la loupe de recherche, la télécommande (votre téléphone), Accueil, Direct, Films, Séries, Replay, Guide, Favoris, Historique, puis Messages, Réglages, le « ? » d'aide ou Quitter. OK ouvre.",
                    "From the first row, ▲ goes up to the top menu: ◀ ▶ choose the search magnifier, the remote (your phone), Home, Live, Films, Series, Replay, Guide, Favourites, History, then Messages, Settings, the “?” help or Quit. OK opens."
            ),
            new Pair("En bas à gauche, au-dessus de la liste des chaînes, « %1$s » choisit la catégorie de chaînes. OK ouvre le choix.",
                    "Bottom left, above the channel list, “%1$s” chooses the channel category. OK opens the choice."),
            new Pair(
                    "En plein écran, boutons cachés : CH+ ou ▲ = chaîne suivante, CH− ou ▼ = chaîne précédente. Les chiffres vont à une chaîne, « 0 » revient à la précédente. OK, ◀ ▶ ou MENU affichent les boutons.",
                    "Full screen, buttons hidden: CH+ or ▲ = next channel, CH− or ▼ = previous channel. Digits go to a channel, “0” returns to the previous one. OK, ◀ ▶ or MENU show the buttons."
            ),
            new Pair("Favoris : vos chaînes, films et séries préférés, en trois parties (TV, Films, Séries) avec leur nombre.", "Favourites: your favourite channels, films and series, in three parts (TV, Films, Series) with their number."),
            new Pair("Film déjà commencé : le bouton devient « Reprendre ». OK propose « ▶ Reprendre à … » (là où vous en étiez) ou « ↺ Depuis le début ».", "Film already started: the button becomes “Resume”. OK offers “▶ Resume at …” (where you were) or “↺ From the start”."),
            new Pair("Film, série ou replay : ◀ recule et ▶ avance d'une minute ; OK ou ▲ affiche les boutons (pause, audio, sous-titres). Chaîne en direct : ▲ ▼ changent de chaîne, OK affiche les boutons.", "Film, series or replay: ◀ goes back and ▶ forward one minute; OK or ▲ shows the buttons (pause, audio, subtitles). Live channel: ▲ ▼ change channel, OK shows the buttons."),
            new Pair("Films : une grande grille d'affiches (5 par ligne). En arrivant, le cadre est déjà sur la grille ; la fiche s'ouvre avec OK, à la place de la grille.", "Films: a large grid of posters (5 per row). On arrival, the frame is already on the grid; the details page opens with OK, in place of the grid."),
            new Pair("Films : à gauche la grille d'affiches (3 par ligne), à droite la fiche du film, qui suit votre déplacement. En arrivant, le cadre est déjà sur la grille.", "Films: on the left the poster grid (3 per row), on the right the film’s details, which follow your moves. On arrival, the frame is already on the grid."),
            new Pair("Guide TV : toutes les chaînes et leurs programmes. La page s'ouvre dans la grille, sur le programme en cours.", "TV guide: all channels and their programmes. The page opens in the grid, on the current programme."),
            new Pair("Historique : ce que vous avez regardé (jusqu'à 30 chaînes, 30 films et 30 séries), en trois lignes. La fiche de la chaîne choisie est en haut à droite.", "History: what you have watched (up to 30 channels, 30 films and 30 series), in three rows. The details of the chosen channel are at the top right."),
            new Pair("La fiche du haut dit ce que fera OK (« OK Aperçu en direct », « OK Revoir depuis le début », « OK Me prévenir à 21:00 »…), avec EN DIRECT, TERMINÉ, À VENIR ou ↺ REPLAY au-dessus du titre.", "The details at the top say what OK will do (“OK Live preview”, “OK Watch from the start”, “OK Remind me at 21:00”…), with LIVE, ENDED, UPCOMING or ↺ REPLAY above the title."),
            new Pair("Le menu est à gauche : ◀ au bord de la page, ou RETOUR, l'ouvre. ▲ ▼ choisissent TV, Replay, EPG, Films, Séries, Favoris, Historique, puis Recherche, Télécommande (votre téléphone), Messages, Réglages, Aide ou Quitter. OK ouvre.", "The menu is on the left: ◀ at the edge of the page, or BACK, opens it. ▲ ▼ choose TV, Replay, EPG, Films, Series, Favourites, History, then Search, Remote (your phone), Messages, Settings, Help or Quit. OK opens."),
            new Pair("Le panneau de droite montre les choix en grand : ici les quatre interfaces, la vôtre marquée « Active ». OK prend celle qui est encadrée.", "The right panel shows the choices in large: here the four interfaces, yours marked “Active”. OK picks the framed one."),
            new Pair("Les boutons : « ⏮ Début » (chaîne avec replay) revoit l'émission depuis son début, « − 1 min » recule d'une minute à chaque appui, « ▤ EPG » montre la journée de la chaîne (OK sur une émission passée la rejoue, sur une à venir pose un rappel).", "The buttons: “⏮ Start” (channel with replay) replays the programme from its start, “− 1 min” goes back one minute per press, “▤ EPG” shows the channel’s day (OK on a past programme replays it, on an upcoming one sets a reminder)."),
            new Pair("Les résultats sont rangés par lignes de 7 : ▼ passe à la ligne suivante ; on ne change de section qu'après sa dernière ligne.", "Results are arranged in rows of 7: ▼ goes to the next row; you only change section after its last row."),
            new Pair("Les titres des épisodes viennent du fournisseur ; une clé TMDB gratuite (Réglages › Réglages avancés) les complète.", "Episode titles come from the provider; a free TMDB key (Settings › Advanced settings) completes them."),
            new Pair("Les épisodes déjà connus s'affichent tout de suite ; sous la saison, « Mise à jour… » pendant qu'quavoLix redemande la liste au fournisseur. S'il ne répond pas, ▼ va sur « Réessayer ».", "Episodes already known show at once; under the season, “Updating…” while quavoLix asks the provider for the list again. If it does not answer, ▼ goes to “Retry”."),
            new Pair("Messages : ce qu'quavoLix a fait pour vous (mises à jour, sauvegardes, vérifications…), les plus récents en premier. Les identifiants sont masqués.", "Messages: what quavoLix has done for you (updates, backups, checks…), most recent first. Logins are hidden."),
            new Pair("OK (ou ▶) choisit la chaîne : le cadre passe à ses programmes, sur celui en cours (« ● En cours » dans la fiche) ou le dernier de la journée.", "OK (or ▶) chooses the channel: the frame moves to its programmes, on the current one (“● Now” in the details) or the last of the day."),
            new Pair("OK lance l'épisode. S'il est déjà commencé, une fenêtre propose « ▶ Reprendre à … » ou « ↺ Depuis le début ».", "OK starts the episode. If it is already started, a window offers “▶ Resume at …” or “↺ From the start”."),
            new Pair("OK lance la recherche : résultats par sections (Chaînes TV, Acteurs, Films, Séries). La ligne sous le champ dit combien il y en a, ou qu'il faut au moins 2 lettres.", "OK runs the search: results by section (TV channels, Actors, Films, Series). The line under the field says how many there are, or that at least 2 letters are needed."),
            new Pair("OK lance le programme en plein écran, dans le lecteur des films et séries. Le bouton suivant montre « Émission 21:00 » (la suivante) ou « Direct » pour une émission en cours.", "OK plays the programme full screen, in the films and series player. The next button shows “Programme 21:00” (the next one) or “Live” for a current programme."),
            new Pair("OK maintenu sur la catégorie : un menu pour la mettre en tête, la masquer, la renommer, la protéger (contrôle parental) ou organiser les listes.", "Holding OK on the category: a menu to put it first, hide it, rename it, protect it (parental control) or organise the lists."),
            new Pair("OK maintenu sur un élément : confirmation, puis il quitte l'historique ; un film ou une série oublie aussi sa position de reprise.", "Holding OK on an item: confirmation, then it leaves the history; a film or series also forgets its resume position."),
            new Pair("OK sur la saison ouvre la liste des saisons, avec leur nombre d'épisodes : on en choisit une autre.", "OK on the season opens the list of seasons, with their number of episodes: choose another one."),
            new Pair("OK sur un acteur ouvre sa page : sa photo, puis ses films et séries du catalogue, complétés grâce à sa filmographie TMDB. RETOUR revient à la recherche.", "OK on an actor opens their page: their photo, then their films and series from the catalogue, completed using their TMDB filmography. BACK returns to the search."),
            new Pair("OK sur un programme en cours : aperçu vidéo en haut à gauche ; un deuxième OK ouvre la TV en plein écran. Avec l'aperçu « Seulement en plein écran », le premier OK ouvre le plein écran.", "OK on a current programme: video preview at the top left; a second OK opens TV full screen. With the preview set to “Full screen only”, the first OK opens full screen."),
            new Pair("OK sur une affiche ouvre la fiche à la place de la grille : le cadre passe sur « Lire » (qui lance l'épisode choisi).", "OK on a poster opens the details in place of the grid: the frame moves to “Play” (which starts the chosen episode)."),
            new Pair("OK sur une affiche ouvre la fiche à la place de la grille : le cadre passe sur « Lire ».", "OK on a poster opens the details in place of the grid: the frame moves to “Play”."),
            new Pair("OK sur une case sans guide : une fenêtre « Pas de guide pour cette chaîne » propose « Chercher un guide », « Regarder la chaîne » ou « Annuler ».", "OK on a cell without guide: a window “No guide for this channel” offers “Find a guide”, “Watch the channel” or “Cancel”."),
            new Pair("OK sur une chaîne l'ouvre en plein écran (RETOUR ramène aux Favoris) ; OK sur un film ou une série ouvre sa fiche, prête à lire.", "OK on a channel opens it full screen (BACK returns to Favourites); OK on a film or series opens its details, ready to play."),
            new Pair("OK sur une chaîne met le cadre sur « ▶ Regarder » de sa fiche ; un second OK la lance en plein écran.", "OK on a channel puts the frame on “▶ Watch” in its details; a second OK plays it full screen."),
            new Pair("OK sur « Définition » : Toutes, Meilleure disponible (une seule version de chaque chaîne), 4K, Full HD, HD ou SD.", "OK on “Definition”: All, Best available (one version of each channel), 4K, Full HD, HD or SD."),
            new Pair("OK sur « Genre » ouvre la liste : tous les films, ♥ Favoris, les nouveaux films (la liste ouverte au premier passage après le lancement), puis les genres. OK maintenu l'organise.", "OK on “Genre” opens the list: all films, ♥ Favourites, new films (the list opened on the first visit after launch), then the genres. Holding OK organises it."),
            new Pair("OK sur « Genre » ouvre la liste : toutes les séries, ♥ Favoris, les nouvelles séries (la liste ouverte au premier passage après le lancement), puis les genres. OK maintenu l'organise.", "OK on “Genre” opens the list: all series, ♥ Favourites, new series (the list opened on the first visit after launch), then the genres. Holding OK organises it."),
            new Pair("OK sur « Maintenant » : retour à aujourd'hui, à l'heure actuelle, et le cadre redescend dans la grille.", "OK on “Now”: back to today, at the current time, and the frame goes back down into the grid."),
            new Pair("Pendant l'épisode, OK ou ▲ ▼ affichent les boutons. « ⏭ » lance l'épisode suivant ; « Passer le générique » apparaît quand le générique de fin commence.", "During the episode, OK or ▲ ▼ show the buttons. “⏭” starts the next episode; “Skip credits” appears when the end credits begin."),
            new Pair("Pendant le film, OK ou ▲ ▼ affichent les boutons ; ◀ ▶ vont de l'un à l'autre. « ⋯ Plus » donne audio, son, format et 📄 fiche ; « ⇄ » change de lecteur, s'il y en a un autre.", "During the film, OK or ▲ ▼ show the buttons; ◀ ▶ move between them. “⋯ More” gives audio, sound, format and 📄 details; “⇄” changes player, if there is another one."),
            new Pair("Quand le curseur est au bout du texte, ▶ passe sur « RECHERCHER » (ou la touche « Rechercher » du clavier à l'écran).", "When the cursor is at the end of the text, ▶ moves to “SEARCH” (or the “Search” key of the on-screen keyboard)."),
            new Pair("RETOUR depuis la fiche : la grille revient, sur l'affiche d'origine.", "BACK from the details: the grid comes back, on the original poster."),
            new Pair("RETOUR depuis la fiche : la page Recherche revient telle quelle, avec ses résultats, sur la même vignette.", "BACK from the details: the Search page comes back as it was, with its results, on the same tile."),
            new Pair("RETOUR depuis la grille : retour à ◀ (jour précédent), dans la barre du haut.", "BACK from the grid: back to ◀ (previous day), in the top bar."),
            new Pair("RETOUR depuis la liste : retour au sélecteur de catégorie.", "BACK from the list: back to the category selector."),
            new Pair("RETOUR depuis le guide : si la grille a été décalée dans la journée, elle revient d'abord à « Maintenant » ; un deuxième RETOUR ramène à la liste des chaînes.", "BACK from the guide: if the grid was moved within the day, it first returns to “Now”; a second BACK returns to the channel list."),
            new Pair("RETOUR ferme le lecteur : retour à la page Replay, sur le programme qui vient d'être vu.", "BACK closes the player: back to the Replay page, on the programme just watched."),
            new Pair("RETOUR ramène à la première vignette ; un second RETOUR ouvre le menu.", "BACK returns to the first tile; a second BACK opens the menu."),
            new Pair("Regarder la chaîne", "Watch the channel"),
            new Pair("Santé : les coupures de l'IPTV et celles de votre internet (jusqu'à 14 jours), les chaînes favorites qui ne marchent plus depuis 2 jours et la dernière mise à jour du guide. « ▶ Tester maintenant » lance le test de connexion.", "Health: IPTV dropouts and your internet dropouts (up to 14 days), favourite channels that have not worked for 2 days and the last guide update. “▶ Test now” runs the connection test."),
            new Pair("Sur un film ou une série, OK ouvre sa fiche, prête à reprendre.", "On a film or series, OK opens its details, ready to resume."),
            new Pair("Sur une chaîne, gardez OK appuyé : un petit menu propose de l'ajouter aux favoris, de la mettre en tête, de la masquer, d'organiser les listes ou « Guide pas bon ? ». Pour les films et les séries, gardez OK sur le bouton « Genre ».", "On a channel, hold OK: a small menu offers to add it to favourites, put it first, hide it, organise the lists or “Wrong guide?”. For films and series, hold OK on the “Genre” button."),
            new Pair("Séries : une grande grille d'affiches (5 par ligne). En arrivant, le cadre est déjà sur la grille ; la fiche s'ouvre avec OK, à la place de la grille.", "Series: a large grid of posters (5 per row). On arrival, the frame is already on the grid; the details page opens with OK, in place of the grid."),
            new Pair("Séries : à gauche la grille d'affiches (3 par ligne), à droite la fiche de la série, qui suit votre déplacement. En arrivant, le cadre est déjà sur la grille.", "Series: on the left the poster grid (3 per row), on the right the series’ details, which follow your moves. On arrival, the frame is already on the grid."),
            new Pair("Un deuxième ▼ descend dans la liste des chaînes qui ont du replay. Sous chaque nom : le nombre de jours de replay.", "A second ▼ goes down into the list of channels with replay. Under each name: the number of replay days."),
            new Pair("« Guide pas bon ? » (menu d'une chaîne, OK maintenu sur une émission, ou « Chercher un guide ») ouvre une page à part : l'aperçu de la chaîne en haut, un champ de recherche, « Mêmes émissions », « Qu'est-ce qui passe à l'écran ? », « Par chaîne ».", "“Wrong guide?” (a channel’s menu, holding OK on a programme, or “Find a guide”) opens a separate page: the channel preview at the top, a search field, “Same programmes”, “What is on screen?”, “By channel”."),
            new Pair("« Voir la suite », dernière vignette d'une section, dit combien de résultats restent ; OK les affiche.", "“See more”, the last tile of a section, says how many results remain; OK shows them."),
            new Pair("À la fin de l'épisode, le suivant démarre seul après un compte à rebours (« Lancer maintenant » ou « Annuler »). Après 3 épisodes sans appui, quavoLix demande d'abord.", "At the end of the episode, the next one starts by itself after a countdown (“Start now” or “Cancel”). After 3 episodes without a key press, quavoLix asks first."),
            new Pair("▲ depuis la première chaîne : la barre du haut, sur ◀ (jour précédent). OK sur ◀ ou ▶ change de jour.", "▲ from the first channel: the top bar, on ◀ (previous day). OK on ◀ or ▶ changes day."),
            new Pair("▲ depuis la première ligne de la grille : la liste remonte d'une chaîne ; tout en haut de la liste, on arrive sur la barre des heures. ◀ ▶ y reculent ou avancent d'une heure, OK ramène à « Maintenant », ▼ revient dans la grille.", "▲ from the first row of the grid: the list moves up one channel; at the very top of the list, you reach the hours bar. There ◀ ▶ go back or forward one hour, OK returns to “Now”, ▼ goes back into the grid."),
            new Pair("▲ depuis la première ligne remonte sur « Genre ».", "▲ from the first row goes up to “Genre”."),
            new Pair("▲ depuis le sélecteur de catégorie ouvre le menu (TV, Films, Séries…).", "▲ from the category selector opens the menu (TV, Films, Series…)."),
            new Pair("▲ depuis les boutons : la ligne de temps. ◀ ▶ déplacent le curseur de 10 s (1 min en restant appuyé), OK reprend la lecture à ce moment, RETOUR annule.", "▲ from the buttons: the timeline. ◀ ▶ move the cursor by 10 s (1 min when held), OK resumes playback at that moment, BACK cancels."),
            new Pair("▲ ▼ : chaîne voisine, à la même heure ; ▼ sur la dernière revient à la première. CH+ et CH− sautent de 7 chaînes. Les versions SD, HD, FHD, UHD d'une chaîne sont sur une seule ligne.", "▲ ▼: neighbouring channel, at the same time; ▼ on the last one returns to the first. CH+ and CH− jump 7 channels. The SD, HD, FHD, UHD versions of a channel are on a single row."),
            new Pair("▶ parcourt la barre : catégorie, 🔍, ◀ jour précédent, ▶ jour suivant, puis « Maintenant ».", "▶ walks along the bar: category, 🔍, ◀ previous day, ▶ next day, then “Now”."),
            new Pair("▶ passe à « Définition » : 4K, Full HD, HD ou SD.", "▶ moves to “Definition”: 4K, Full HD, HD or SD."),
            new Pair("▶ sur la chaîne déjà choisie (ou ▲ depuis le premier programme) : la rangée des jours.", "▶ on the channel already chosen (or ▲ from the first programme): the row of days."),
            new Pair("▶ va sur le bouton « Lire ». OK directement sur un programme le lance aussi.", "▶ moves to the “Play” button. OK directly on a programme also starts it."),
            new Pair("▶ va sur « Favoris » ; OK ajoute le film à vos favoris ou l'en retire. Vous les retrouvez dans « ♥ Favoris », dans la liste Genre.", "▶ moves to “Favourites”; OK adds the film to your favourites or removes it. You find them in “♥ Favourites”, in the Genre list."),
            new Pair("▼ descend sur les films.", "▼ goes down to the films."),
            new Pair("▼ descend sur « Effacer les messages » (« Effacer » dans Reçus), puis dans la liste.", "▼ goes down to “Clear messages” (“Clear” in Received), then into the list."),
            new Pair("▼ passe d'abord au bouton « Définition ».", "▼ first moves to the “Definition” button."),
            new Pair("▼ passe à la ligne suivante : ici, les acteurs.", "▼ goes to the next row: here, the actors."),
            new Pair("▼ redescend dans la grille d'affiches.", "▼ goes back down into the poster grid."),
            new Pair("◀ : « 🔍 Chercher une chaîne… ». OK ouvre une fenêtre : écrivez le nom, OK ; la grille ne montre plus que les chaînes trouvées. « Toutes les chaînes » enlève la recherche.", "◀: “🔍 Find a channel…”. OK opens a window: type the name, OK; the grid only shows the channels found. “All channels” removes the search."),
            new Pair("◀ depuis les programmes : retour à la liste des chaînes.", "◀ from the programmes: back to the channel list."),
            new Pair("◀ encore : la catégorie, « Toutes les chaînes ▾ ». OK ouvre « Catégorie de chaînes » pour choisir un groupe de chaînes.", "◀ again: the category, “All channels ▾”. OK opens “Channel category” to choose a group of channels."),
            new Pair("◀ ▶ : programme précédent ou suivant de la chaîne. Au bord, la grille glisse ; au bout de la journée, on passe à la veille ou au lendemain (7 jours en arrière au plus).", "◀ ▶: previous or next programme of the channel. At the edge, the grid slides; at the end of the day, you move to the day before or after (7 days back at most)."),
            new Pair("◀ ▶ changent d'onglet : Messages, Reçus, Santé. Les erreurs techniques ne sont pas affichées : elles partent vers Norvale pour qu'il corrige.", "◀ ▶ change tab: Messages, Received, Health. Technical errors are not shown: they go to Norvale so it can fix them."),
            new Pair("◀ ▶ changent de jour : Aujourd'hui, Hier, puis les dates.", "◀ ▶ change day: Today, Yesterday, then the dates."),
            new Pair("◀ ▶ parcourent Genre et Année. Ici, comme sur « Lire » et « Favoris », ▲ ouvre le menu du haut.", "◀ ▶ move between Genre and Year. Here, as on “Play” and “Favourites”, ▲ opens the top menu."),
            new Pair("◀ ▶ parcourent Genre, Année et Langue. Ici, comme sur « Lire » et « Favoris », ▲ ouvre le menu du haut.", "◀ ▶ move between Genre, Year and Language. Here, as on “Play” and “Favourites”, ▲ opens the top menu."),
            new Pair("◀ ▶ parcourent Genre, Année et Tri (récents, titre ou année).", "◀ ▶ move between Genre, Year and Sort (recent, title or year)."),
            new Pair("◀ ▶ parcourent Genre, Année, Langue et Tri (récents, titre ou année).", "◀ ▶ move between Genre, Year, Language and Sort (recent, title or year)."),
            new Pair("◀ ▶ parcourent une rangée ; ▼ passe à la rangée suivante, puis à la partie suivante.", "◀ ▶ move along a row; ▼ goes to the next row, then to the next part."),
            new Pair("◀ ▶ ▲ ▼ vont d'affiche en affiche. Au bord droit, ▶ passe sur la fiche, sur « Lire ».", "◀ ▶ ▲ ▼ go from poster to poster. At the right edge, ▶ moves to the details, on “Play”."),
            new Pair("◀ ▶ ▲ ▼ vont d'affiche en affiche. Au bord droit, ▶ reste dans la grille : la fiche s'ouvre avec OK.", "◀ ▶ ▲ ▼ go from poster to poster. At the right edge, ▶ stays in the grid: the details open with OK."),
            new Pair(
                    "Aide : chaque sujet est redessiné tel que l’appli est aujourd’hui : Réglages en cartes, Favoris, Historique, Messages, TV, Replay, Guide, Films, Séries, Recherche et le menu de votre interface.",
                    "Help: every topic is redrawn as the app is today: Settings as cards, Favourites, History, Messages, TV, Replay, Guide, Films, Series, Search and the menu of your interface."
            )
    );

    /**
     * The first call to this static method triggers class initialization, which evaluates the
     * whole list of pairs above before the field is read. An exception thrown while building that
     * list would therefore reach the first caller as an ExceptionInInitializerError. Later calls
     * after such a failure get NoClassDefFoundError instead of any map.
     */
    public static final Map<String, String> getEN_REFERENCE_0144() {
        // The field is returned as it is, with no copy or wrapper added in this method, so all
        // callers share one object. Whether that object accepts changes depends on what Ranges.mapOf
        // returned.
        return EN_REFERENCE_0144;
    }
}
