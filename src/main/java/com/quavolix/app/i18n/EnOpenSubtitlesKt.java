/*
 * Supplies English text for every French message of the online subtitle feature built on the
 * OpenSubtitles service: key and account setup, the connection test, search, download, timing
 * offset and error reports. The rows are built once, when the class is initialised, and passed to
 * Ranges.mapOf. The resulting map reaches callers only through the static getter, so every caller
 * shares one map. An English string is found only when the French key matches exactly, including
 * accents, typographic punctuation and placeholders.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Declares only static members, so it acts as a holder for one table; nothing here creates an
 * instance or reassigns the field after initialisation.
 */
public final class EnOpenSubtitlesKt {
    private static final Map<String, String> EN_OPEN_SUBTITLES = Ranges.mapOf(
            new Pair("%1$d r\u00e9sultats : OK pour t\u00e9l\u00e9charger", "%1$d results: press OK to download"),
            new Pair("Aucun sous-titre trouv\u00e9 chez OpenSubtitles pour ce titre.", "No subtitles found at OpenSubtitles for this title."),
            new Pair("Ce fichier ne contient aucun sous-titre lisible.", "This file contains no readable subtitles."),
            new Pair("Chercher sur OpenSubtitles\u2026", "Search on OpenSubtitles\u2026"),
            new Pair("Cl\u00e9 API OpenSubtitles", "OpenSubtitles API key"),
            new Pair("Cl\u00e9 OpenSubtitles", "OpenSubtitles key"),
            new Pair("Erreur technique : %1$s", "Technical error: %1$s"),
            new Pair("Cl\u00e9 OpenSubtitles effac\u00e9e.", "OpenSubtitles key erased."),
            new Pair("Cl\u00e9 OpenSubtitles enregistr\u00e9e.", "OpenSubtitles key saved."),
            new Pair("Cl\u00e9 non enregistr\u00e9e : le coffre-fort de la TV l'a refus\u00e9e. R\u00e9essayez.", "Key not saved: the TV's secure storage refused it. Try again."),
            new Pair("Compte OpenSubtitles enregistr\u00e9.", "OpenSubtitles account saved."),
            new Pair("Mot de passe non enregistr\u00e9 : le coffre-fort de la TV l'a refus\u00e9. R\u00e9essayez.", "Password not saved: the TV's secure storage refused it. Try again."),
            new Pair("Cl\u00e9 OpenSubtitles manquante (R\u00e9glages \u203a Lecture).", "OpenSubtitles key missing (Settings \u203a Playback)."),
            new Pair("Cl\u00e9 enregistr\u00e9e. Ajoutez votre compte pour pouvoir t\u00e9l\u00e9charger.", "Key saved. Add your account to be able to download."),
            new Pair("Cl\u00e9 et compte OpenSubtitles effac\u00e9s.", "OpenSubtitles key and account erased."),
            new Pair("Compte OpenSubtitles", "OpenSubtitles account"),
            new Pair("Compte OpenSubtitles manquant : saisissez-le dans R\u00e9glages \u203a Lecture.", "OpenSubtitles account missing: enter it in Settings \u203a Playback."),
            new Pair("Compte gratuit sur opensubtitles.com \u203a Profil \u203a API consumers \u203a New consumer. Cl\u00e9 chiffr\u00e9e sur cet appareil.", "Free account on opensubtitles.com \u203a Profile \u203a API consumers \u203a New consumer. Key encrypted on this device."),
            new Pair("Compte valide : %1$d t\u00e9l\u00e9chargements par jour.", "Valid account: %1$d downloads per day."),
            new Pair("Compte valide.", "Valid account."),
            new Pair("Dans un film ou un \u00e9pisode : Sous-titres \u203a Chercher sur OpenSubtitles. Le sous-titre choisi est gard\u00e9 pour ce titre.", "In a movie or an episode: Subtitles \u203a Search on OpenSubtitles. The chosen subtitle is kept for that title."),
            new Pair("Effacer la cl\u00e9 et le compte", "Erase the key and the account"),
            new Pair("Fichier de sous-titres trop gros.", "Subtitle file too large."),
            new Pair("Identifiant et mot de passe de votre compte opensubtitles.com : n\u00e9cessaires pour t\u00e9l\u00e9charger (le quota du jour d\u00e9pend du compte).", "Username and password of your opensubtitles.com account: needed to download (the daily quota depends on the account)."),
            new Pair("Le compte opensubtitles.com sert \u00e0 t\u00e9l\u00e9charger. Laissez le mot de passe vide pour garder l'actuel.", "The opensubtitles.com account is used to download. Leave the password empty to keep the current one."),
            new Pair("Les supprime de cette TV.", "Removes them from this TV."),
            new Pair("OpenSubtitles : %1$s", "OpenSubtitles: %1$s"),
            new Pair("OpenSubtitles : %1$s \u00b7 %2$s", "OpenSubtitles: %1$s \u00b7 %2$s"),
            new Pair("OpenSubtitles : erreur %1$d", "OpenSubtitles: error %1$d"),
            new Pair("OpenSubtitles est injoignable pour le moment.", "OpenSubtitles cannot be reached right now."),
            new Pair("OpenSubtitles n'a pas donn\u00e9 de lien de t\u00e9l\u00e9chargement.", "OpenSubtitles did not give a download link."),
            new Pair("OpenSubtitles n'a pas ouvert de session.", "OpenSubtitles did not open a session."),
            new Pair("OpenSubtitles refuse l'identifiant ou le mot de passe.", "OpenSubtitles rejects the username or the password."),
            new Pair("OpenSubtitles refuse la cl\u00e9 ou le compte.", "OpenSubtitles rejects the key or the account."),
            new Pair("Quota de t\u00e9l\u00e9chargements du jour atteint chez OpenSubtitles.", "Daily download quota reached at OpenSubtitles."),
            new Pair("Recherche en cours\u2026", "Searching\u2026"),
            new Pair("Recherche impossible.", "Search failed."),
            new Pair("SOUS-TITRES EN LIGNE (OPENSUBTITLES)", "ONLINE SUBTITLES (OPENSUBTITLES)"),
            new Pair("Saisir", "Enter"),
            new Pair("Saisissez d'abord la cl\u00e9 OpenSubtitles.", "Enter the OpenSubtitles key first."),
            new Pair("Saisissez d'abord votre cl\u00e9 OpenSubtitles : R\u00e9glages \u203a Lecture \u203a Sous-titres en ligne.", "Enter your OpenSubtitles key first: Settings \u203a Playback \u203a Online subtitles."),
            new Pair("Sous-titre ajout\u00e9.", "Subtitle added."),
            new Pair("Sous-titre en ligne : %1$s (d\u00e9calage %2$s s)", "Online subtitle: %1$s (offset %2$s s)"),
            new Pair("Sous-titres : OpenSubtitles", "Subtitles: OpenSubtitles"),
            new Pair("Sous-titres en ligne", "Online subtitles"),
            new Pair("Sous-titres en ligne : OpenSubtitles.com (API), avec le compte de l\u2019utilisateur", "Online subtitles: OpenSubtitles.com (API), using the user's account"),
            new Pair("Sur opensubtitles.com : Profil \u203a API consumers \u203a New consumer. Collez ou tapez la cl\u00e9 affich\u00e9e.", "On opensubtitles.com: Profile \u203a API consumers \u203a New consumer. Paste or type the displayed key."),
            new Pair("Test en cours\u2026", "Testing\u2026"),
            new Pair("Test impossible.", "Test failed."),
            new Pair("Tester la cl\u00e9 et le compte", "Test the key and the account"),
            new Pair("Trop de demandes \u00e0 OpenSubtitles : r\u00e9essayez dans un instant.", "Too many requests to OpenSubtitles: try again in a moment."),
            new Pair("T\u00e9l\u00e9chargement du sous-titre\u2026", "Downloading the subtitle\u2026"),
            new Pair("T\u00e9l\u00e9chargement impossible.", "Download failed."),
            new Pair("cl\u00e9 absente", "key missing"),
            new Pair("cl\u00e9 enregistr\u00e9e", "key saved"),
            new Pair("compte : %1$s", "account: %1$s"),
            new Pair("compte absent", "account missing"),
            new Pair("\u23e9  Plus tard (+0,5 s)", "\u23e9  Later (+0.5 s)"),
            new Pair("\u23ea  Plus t\u00f4t (\u22120,5 s)", "\u23ea  Earlier (\u22120.5 s)"),
            new Pair("\u2715  Retirer ce sous-titre en ligne", "\u2715  Remove this online subtitle")
    );

    public static final Map<String, String> getEN_OPEN_SUBTITLES() {
        // Map.get on this result gives null for any French text that has no row, for example a key
        // that differs only by its apostrophe or ellipsis character, so callers must be ready for
        // a missing English text.
        return EN_OPEN_SUBTITLES;
    }
}
