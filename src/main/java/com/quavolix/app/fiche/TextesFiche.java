/*
 * Supplies every user-facing string of the title detail screen as locale-aware text from a
 * stateless singleton. Fixed labels go through Tr.INSTANCE.t, and labels with numbers or names go
 * through Tr.INSTANCE.f with positional arguments. A few methods also choose between singular and
 * plural wording, map RegleFiche enums to phrases, or rebuild a rating or an episode line from raw
 * values before display. Most labels are static, others go through INSTANCE; no call depends on
 * another.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.marvin.catalogue.RegleFiche;

import java.util.List;

import kotlin.jvm.functions.Function1;
import unnamed.StringEdits;
import unnamed.CollectionUtils;
import unnamed.DoubleParser;
import unnamed.ErreurImpossible;
import unnamed.StringUtils;
import unnamed.ThemeColors;

// Chaînes de la fiche
public final class TextesFiche {

    /**
     * Single shared instance; the private constructor keeps it the only one, which is harmless
     * since the class holds no state.
     */
    public static final TextesFiche INSTANCE = new TextesFiche();
    private TextesFiche() {}
    public static String aJour() { return Tr.INSTANCE.t("À jour"); }
    public static String acteurs() { return Tr.INSTANCE.t("Les acteurs"); }
    public static String ajouterAuxFavoris() { return Tr.INSTANCE.t("Ajouter aux favoris"); }
    public String aucun() { return Tr.INSTANCE.t("Aucun"); }
    public String aucunEpisode() { return Tr.INSTANCE.t("Aucun épisode pour l’instant"); }
    public String aucunEpisodeDansLaSaison() { return Tr.INSTANCE.t("Aucun épisode dans cette saison"); }
    public String auto() { return Tr.INSTANCE.t("Auto"); }
    public String autoLangueTele() { return Tr.INSTANCE.t("Auto (langue de la TV)"); }
    /**
     * AUCUN yields null rather than an empty string, so the caller has to handle a missing badge;
     * every other constant gets its own translated label, and an unexpected constant goes to
     * ErreurImpossible.throwNoBranch().
     */
    public String badge(RegleFiche.Badge badge) {
        switch (badge) {
            case AUCUN: return null;
            case NOUVEAU: return Tr.INSTANCE.t("Nouveau");
            case NOUVEL_EPISODE: return Tr.INSTANCE.t("Nouvel épisode");
            case VU: return Tr.INSTANCE.t("Déjà vu");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
    public static String bandeAnnonce() { return Tr.INSTANCE.t("Bande-annonce"); }
    public static String chargement() { return Tr.INSTANCE.t("Chargement…"); }
    public static String choisirLaVersion() { return Tr.INSTANCE.t("Choisir la version"); }
    public String commeLeFilmLesPropose() { return Tr.INSTANCE.t("comme le film les propose"); }
    public String conseille() { return Tr.INSTANCE.t("conseillé pour votre internet"); }
    public String dansLeMemeGenre() { return Tr.INSTANCE.t("Dans le même genre"); }
    /**
     * Each date becomes one segment, and the segments are joined with " · "; formatMs turns the
     * millisecond value into the displayed date text and must return a String, because its result
     * is cast. The estAjout flag picks the feminine wording ("Modifiée", "Ajoutée") over the
     * masculine one ("Modifié", "Ajouté au catalogue"). For example, with estAjout false, a
     * MODIFIE date renders as "Modifié le …".
     */
    public String dates(List<RegleFiche.DateAffichee> list, boolean estAjout, final Function1 formatMs) {
        String joined = CollectionUtils.joinToString(list, " · ", null, null, dateListUi -> {
            RegleFiche.DateAffichee date = dateListUi;
            String dateTexte = (String) formatMs.invoke(date.getMs());
            // MODIFIE is tested first; every other TypeDate falls through to the addition wording
            // below.
            if (date.getType() == RegleFiche.TypeDate.MODIFIE && estAjout) {
                return Tr.INSTANCE.f("Modifiée le %1$s", dateTexte);
            }
            if (date.getType() == RegleFiche.TypeDate.MODIFIE) {
                return Tr.INSTANCE.f("Modifié le %1$s", dateTexte);
            }
            return estAjout
                    ? Tr.INSTANCE.f("Ajoutée le %1$s", dateTexte)
                    : Tr.INSTANCE.f("Ajouté au catalogue le %1$s", dateTexte);
        }, 30);
        return joined;
    }
    public static String depuisLeDebut() { return Tr.INSTANCE.t("Depuis le début"); }
    public String ecouterLaFiche() { return Tr.INSTANCE.t("🔊  Écouter la fiche"); }
    public static String enCours() { return Tr.INSTANCE.t("En cours"); }
    public String episodeCourt(int episode) { return Tr.INSTANCE.f("É%1$d", episode); }
    /**
     * The 02 flag zero-pads to two digits, so 7 gives "EP 07" while 123 stays "EP 123".
     */
    public String episodeNumero(int episode) { return Tr.INSTANCE.f("EP %1$02d", episode); }
    public static String episodeNumeroLong(int episode) { return Tr.INSTANCE.f("Épisode %1$d", episode); }
    /**
     * When nomSeason is false the season number is dropped entirely. The numbers are turned into
     * strings first, so the format uses %s rather than %d.
     */
    public String episodeSuivant(int saison, int episode, boolean nomSeason) {
        if (nomSeason) {
            return Tr.INSTANCE.f("Saison %1$s · Ép. %2$s", String.valueOf(saison), String.valueOf(episode));
        }
        return Tr.INSTANCE.f("Épisode %1$s", String.valueOf(episode));
    }
    public String episodeSur(int episode, int season) { return Tr.INSTANCE.f("Épisode %1$d sur %2$d", episode, season); }
    /**
     * The singular text is used only for exactly 1, so 0 and negative counts take the plural form,
     * for example "0 épisodes".
     */
    public static String episodes(int ficheUi) {
        if (ficheUi == 1) {
            return Tr.INSTANCE.t("1 épisode");
        }
        return Tr.INSTANCE.f("%1$d épisodes", ficheUi);
    }
    public static String episodesCourt(int episode) { return Tr.INSTANCE.f("%1$d ép.", episode); }
    public String episodesEnChargement() { return Tr.INSTANCE.t("Épisodes en cours de chargement…"); }
    public String episodesTitre() { return Tr.INSTANCE.t("Épisodes"); }
    public String existeEn(String nom) { return Tr.INSTANCE.f("Existe en %1$s", nom); }
    /**
     * RegleFiche decides which explication applies to the given value; this method only maps the
     * result to a phrase, with AUCUNE giving null.
     */
    public String explication(int ficheUi) {
        RegleFiche.Explication explication = RegleFiche.INSTANCE.explication(ficheUi);
        switch (explication) {
            case AUCUNE: return null;
            case PLUS_BELLE: return Tr.INSTANCE.t("la plus belle image");
            case PLUS_LEGER: return Tr.INSTANCE.t("plus léger");
            case SI_SACCADE: return Tr.INSTANCE.t("si l’image saccade");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
    public static String favoris() { return Tr.INSTANCE.t("Favoris"); }
    public String film() { return Tr.INSTANCE.t("Film"); }
    public String filmIntrouvable() { return Tr.INSTANCE.t("Ce film n’est plus dans la liste du fournisseur"); }
    public String genre() { return Tr.INSTANCE.t("Genre"); }
    public static String ilReste(int minutes) { return Tr.INSTANCE.f("il reste %1$d min", minutes); }
    public String laListe() { return Tr.INSTANCE.t("la liste"); }
    public String laSerie(String name) { return Tr.INSTANCE.f("La série : %1$s", name); }
    public String langue() { return Tr.INSTANCE.t("Langue"); }
    /**
     * Builds the player's episode line. A null or blank title is dropped, so no dangling dash
     * appears; otherwise it is appended after "  —  ". For example, season 2, episode 5, title
     * "Pilote" gives "Saison 2  ·  Épisode 5  —  Pilote" before translation.
     */
    public static String ligneEpisodeLecteur(int season, int episode, String episodeTitle) {
        String string = Tr.INSTANCE.f("Saison %1$s  ·  Épisode %2$s", String.valueOf(season), String.valueOf(episode));
        String titre = episodeTitle != null ? StringUtils.isBlank(episodeTitle) ? null : episodeTitle : null;
        titre = titre != null ? "  —  " + titre : "";
        return ThemeColors.concat(string, titre);
    }
    public String lireLEpisode() { return Tr.INSTANCE.t("▶ Lire l’épisode"); }
    public static String lireLaSuite() { return Tr.INSTANCE.t("Lire la suite"); }
    public String listeDesEpisodes() { return Tr.INSTANCE.t("Liste des épisodes"); }
    public static String miseAJour() { return Tr.INSTANCE.t("Mise à jour…"); }
    /**
     * Turns a raw rating into "★ x,y", or null when nothing usable is shown. Text that does not
     * parse, and values that are zero, negative or above 10, all give null.
     */
    public String note(String noteTv) {
        if (noteTv == null) {
            return null;
        }
        String string = StringUtils.trim(noteTv).toString();
        if (string == null) {
            return null;
        }
        // The comma is swapped for a dot so that French-style input like "7,5" parses.
        Double d = DoubleParser.parseDoubleOrNull(string.replace(',', '.'));
        if (d == null || d <= 0.0 || d > 10.0) {
            return null;
        }
        // Rounds to one decimal and puts the comma back: "7,46" parses to 7.46, round(74.6) is 75,
        // 75 / 10.0 is 7.5, and the result is "★ 7,5". A whole value such as 8 keeps its decimal
        // and gives "★ 8,0". This text does not go through Tr.
        return "★ " + StringEdits.replace(String.valueOf(Math.round(d * 10.0) / 10.0), '.', ',');
    }
    public String nouveau() { return Tr.INSTANCE.t("Nouveau"); }
    public String nouvelEpisode() { return Tr.INSTANCE.t("nouvel épisode"); }
    public static String numeroEtTitre(int episode, String text) { return Tr.INSTANCE.f("%1$d. %2$s", episode, text); }
    public static String pasDActeurs() { return Tr.INSTANCE.t("Pas d’acteurs connus pour l’instant."); }
    public static String pasDeReponse() { return Tr.INSTANCE.t("Pas de réponse du fournisseur"); }
    public String pays() { return Tr.INSTANCE.t("Pays"); }
    /**
     * The Integer distinguishes the states: null means the search is still running, a negative
     * value gives an empty string, and 0, 1 and larger counts each get their own wording.
     */
    public static String photos(Integer photos) {
        if (photos == null) {
            return Tr.INSTANCE.t("Recherche des photos…");
        }
        if (photos.intValue() < 0) {
            return "";
        }
        if (photos.intValue() == 0) {
            return Tr.INSTANCE.t("Aucune photo trouvée");
        }
        if (photos.intValue() == 1) {
            return Tr.INSTANCE.t("1 photo trouvée");
        }
        return Tr.INSTANCE.f("%1$d photos trouvées", photos);
    }
    public static String qualite() { return Tr.INSTANCE.t("Qualité"); }
    public String realisation() { return Tr.INSTANCE.t("Réalisation"); }
    public String realisationDe(String nom) { return Tr.INSTANCE.f("Réalisation : %1$s", nom); }
    public String realisePar(String director) { return Tr.INSTANCE.f("Réalisé par %1$s", director); }
    public static String reessayer() { return Tr.INSTANCE.t("Réessayer"); }
    public static String regarder() { return Tr.INSTANCE.t("Regarder"); }
    public String regarderEpisode(int saison, int episode) { return Tr.INSTANCE.f("Regarder S%1$d · É%2$d", saison, episode); }
    public String reprendreA(int minutes) { return Tr.INSTANCE.f("Reprendre à %1$d min", minutes); }
    public static String reprendreAHeure(String label) { return Tr.INSTANCE.f("▶  Reprendre à %1$s", label); }
    public String reprendreEpisode(int saison, int episode) { return Tr.INSTANCE.f("Reprendre S%1$d · É%2$d", saison, episode); }
    public String resumeIndisponible() { return Tr.INSTANCE.t("Résumé indisponible."); }
    public String resumeIndisponiblePourLeMoment() { return Tr.INSTANCE.t("Résumé indisponible pour le moment."); }
    public static String resumeTitre() { return Tr.INSTANCE.t("Résumé"); }
    public static String retirerDesFavoris() { return Tr.INSTANCE.t("Retirer des favoris"); }
    public static String retirerFavori() { return Tr.INSTANCE.t("♥  Retirer"); }
    public static String retour() { return Tr.INSTANCE.t("Retour"); }
    public String retourMajuscules() { return Tr.INSTANCE.t("RETOUR"); }
    public static String saison(int ligne) { return Tr.INSTANCE.f("Saison %1$d", ligne); }
    public static String saisonMot() { return Tr.INSTANCE.t("Saison"); }
    /**
     * Same singular/plural rule as episodes: only 1 takes the singular text.
     */
    public static String saisons(int vus) {
        if (vus == 1) {
            return Tr.INSTANCE.t("1 saison");
        }
        return Tr.INSTANCE.f("%1$d saisons", vus);
    }
    public static String saisonsEnChargement() { return Tr.INSTANCE.t("Saisons en cours de chargement…"); }
    public static String saisonsIndisponibles() { return Tr.INSTANCE.t("Saisons indisponibles"); }
    public String saisonsIndisponiblesPasDeReponse() { return Tr.INSTANCE.t("Saisons indisponibles : pas de réponse à temps"); }
    public static String saisonsTitre() { return Tr.INSTANCE.t("Saisons"); }
    public String selectionnezUnFilm() { return Tr.INSTANCE.t("Sélectionnez un film"); }
    public String selectionnezUneSerie() { return Tr.INSTANCE.t("Sélectionnez une série"); }
    public String serie() { return Tr.INSTANCE.t("Série"); }
    public String serieIntrouvable() { return Tr.INSTANCE.t("Cette série n’est plus dans la liste du fournisseur"); }
    public String sortie() { return Tr.INSTANCE.t("Sortie"); }
    public String sousTitres() { return Tr.INSTANCE.t("Sous-titres"); }
    public String titresSimilaires() { return Tr.INSTANCE.t("Titres similaires"); }
    public String versionDe(String nom) { return Tr.INSTANCE.f("Version %1$s", nom); }
    public String versions(String nom) { return Tr.INSTANCE.f("Versions : %1$s", nom); }
    public static String vu() { return Tr.INSTANCE.t("Vu"); }
    public static String vue() { return Tr.INSTANCE.t("Vue"); }
    /**
     * Same singular/plural rule: only 1 uses "1 vu", and 0 reads "0 vus".
     */
    public String vus(int vus) {
        if (vus == 1) {
            return Tr.INSTANCE.t("1 vu");
        }
        return Tr.INSTANCE.f("%1$d vus", vus);
    }
}
