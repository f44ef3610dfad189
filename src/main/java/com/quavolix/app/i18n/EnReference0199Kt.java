/*
 * Supplies English texts for a large set of French strings about channels without a guide. They
 * cover the candidate search and its progress, saving and exporting the list, and the per-channel
 * page for assigning, searching, renaming or resetting a guide. They also cover background
 * download progress, disk-space warnings and sentences announcing these behaviours. Many entries
 * are short labels, such as confidence words ("sûr", "bon", "à vérifier") and source names ("guide
 * du fournisseur", "guide du pays"). All rows go into one map in the static initializer, which
 * runs once at class initialization, and the getter returns that map to every caller.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Repeated French terms are rendered separately in each row, not shared. "fiches" is "pages" in
 * "Fiches des films et séries" but "details" in the bottom-bar sentence, and "Guide TV" is "TV
 * guide" in one settings path and "TV Guide" in the other. A change to the English wording of a
 * term has to be made in every row that uses it.
 */
public final class EnReference0199Kt {
    /**
     * Strings match only by exact equality, so near-duplicates here are separate entries. "Sans
     * guide" and "sans guide" differ in case, as do "À vérifier" and "à vérifier". "aucune" and
     * "aucun" both give "none", and the "☰  " row keeps its two spaces. Apostrophes also vary:
     * "l’instant" uses the curved one, while the last two rows use the straight one. A caller must
     * therefore pass the exact characters of the row it wants.
     */
    private static final Map<String, String> EN_REFERENCE_0199;

    static {
        // Counts use %d and need integer arguments, while sizes and names use %s. "Recherche des
        // candidats… %1$d sur %2$d" with 3 and 40 gives "Searching for candidates… 3 of 40". The
        // download text has two rows, with and without " · %2$s", so a caller with an extra detail
        // must pick the longer one. "%1$s s’appelle maintenant %2$s" keeps its argument order, so
        // "A" and "B" give "A is now called B: chosen guide kept".
        EN_REFERENCE_0199 = Ranges.mapOf(
            new Pair("Recherche des candidats… %1$d sur %2$d", "Searching for candidates… %1$d of %2$d"),
            new Pair("Liste enregistrée : %1$s", "List saved: %1$s"),
            new Pair("Enregistrement de la liste…", "Saving the list…"),
            new Pair("Enregistrement impossible pour l’instant.", "Saving is not possible right now."),
            new Pair("Exporter la liste", "Export the list"),
            new Pair("Chaînes sans guide : %1$d", "Channels without a guide: %1$d"),
            new Pair("lu dans le nom", "read from the name"),
            new Pair("lu dans la catégorie", "read from the category"),
            new Pair("chaîne connue", "known channel"),
            new Pair("Nom chez le fournisseur", "Name at the provider"),
            new Pair("Nom choisi", "Chosen name"),
            new Pair("Catégorie", "Category"),
            new Pair("aucune", "none"),
            new Pair("Identifiant de guide du fournisseur", "Provider's guide identifier"),
            new Pair("aucun", "none"),
            new Pair("Nom nettoyé", "Cleaned name"),
            new Pair("Pays retenu", "Country used"),
            new Pair("Raison de l’absence", "Reason it is missing"),
            new Pair("Candidats", "Candidates"),
            new Pair("aucun nom proche", "no similar name"),
            new Pair("le fournisseur a changé cette chaîne", "the provider changed this channel"),
            new Pair("Mise à jour de la liste du fournisseur…", "Updating the provider list…"),
            new Pair("Téléchargement du guide : %1$s Mo reçus", "Downloading the guide: %1$s MB received"),
            new Pair("Téléchargement du guide : %1$s Mo reçus · %2$s", "Downloading the guide: %1$s MB received · %2$s"),
            new Pair("Fiches des films et séries en arrière-plan…", "Movie and series pages in the background…"),
            new Pair("Logos des guides en arrière-plan…", "Guide logos in the background…"),
            new Pair("Liste du fournisseur à jour", "Provider list up to date"),
            new Pair("Guide à jour : %1$s chaînes avec programme", "Guide up to date: %1$s channels with a programme"),
            new Pair("Votre fournisseur ne répond pas pour le guide, nouvel essai plus tard", "Your provider is not answering for the guide, we will try again later"),
            new Pair("Fiches des films et séries à jour", "Movie and series pages up to date"),
            new Pair("Logos des guides à jour", "Guide logos up to date"),
            new Pair("Recherche des candidats terminée", "Candidate search finished"),
            new Pair("%1$s s’appelle maintenant %2$s : guide choisi gardé", "%1$s is now called %2$s: chosen guide kept"),
            new Pair("Le pays d’une chaîne est aussi lu dans sa catégorie : plus de chaînes reçoivent le bon guide.", "A channel’s country is also read from its category: more channels get the right guide."),
            new Pair("Chaînes sans guide : les chaînes de guide les plus proches sont proposées, et la liste peut être enregistrée.", "Channels without a guide: the closest guide channels are suggested, and the list can be saved."),
            new Pair("Le guide choisi pour une chaîne reste quand le fournisseur la renomme.", "The guide chosen for a channel stays when the provider renames it."),
            new Pair("Une barre en bas de l’accueil montre ce qui se prépare (guide, liste, fiches), puis disparaît.", "A bar at the bottom of the home screen shows what is being prepared (guide, list, details), then disappears."),
            new Pair("Mes chaînes et leurs guides", "My channels and their guides"),
            new Pair("☰  Mes chaînes et leurs guides", "☰  My channels and their guides"),
            new Pair("Pour chaque chaîne : son guide, ses propositions, et de quoi le changer, la renommer ou revenir au guide automatique.", "For each channel: its guide, suggestions, and ways to change it, rename it or go back to the automatic guide."),
            new Pair("Sans guide", "No guide"),
            new Pair("À vérifier", "To check"),
            new Pair("sûr", "sure"),
            new Pair("bon", "good"),
            new Pair("à vérifier", "to check"),
            new Pair("sans guide", "no guide"),
            new Pair("choisi par vous", "chosen by you"),
            new Pair("guide du fournisseur", "provider guide"),
            new Pair("guide du pays", "country guide"),
            new Pair("guide personnel", "personal guide"),
            new Pair("autre guide", "other guide"),
            new Pair("Attribuer", "Assign"),
            new Pair("Chercher un autre guide", "Look for another guide"),
            new Pair("Remettre le guide automatique", "Put back the automatic guide"),
            new Pair("Guide actuel : %1$s", "Current guide: %1$s"),
            new Pair("Origine : %1$s", "Source: %1$s"),
            new Pair("Programme du moment", "Programme right now"),
            new Pair("Propositions", "Suggestions"),
            new Pair("Aucune proposition : aucun nom proche.", "No suggestion: no similar name."),
            new Pair("Aucune chaîne dans cette liste.", "No channel in this list."),
            new Pair("Choisissez une chaîne pour la corriger", "Choose a channel to fix it"),
            new Pair("Relecture des guides…", "Rereading the guides…"),
            new Pair("a perdu son guide quand son pays a changé", "lost its guide when its country changed"),
            new Pair("%1$s : pas assez de place sur l’appareil (%2$s Mo libres), ce guide sera téléchargé quand il y aura de la place.", "%1$s: not enough space on the device (%2$s MB free), this guide will be downloaded when there is room."),
            new Pair("Le guide de votre fournisseur reçu incomplet n’est plus pris pour le guide entier : il est recopié au démarrage suivant.", "An incomplete guide from your provider is no longer taken for the whole guide: it is copied again at the next start."),
            new Pair("Nouvelle page « Mes chaînes et leurs guides » dans Réglages › Guide TV.", "New page “My channels and their guides” in Settings › TV guide."),
            new Pair("Une chaîne protégée par le contrôle parental n’apparaît dans aucune liste du guide sans le code.", "A channel protected by parental control does not appear in any guide list without the code."),
            new Pair("Réglages › Guide TV › « Mes chaînes et leurs guides » : vos chaînes, celles sans guide en premier, avec une recherche par nom. Pour une chaîne : « Attribuer » un guide proposé, « Chercher un autre guide », « Renommer » ou « Remettre le guide automatique ».", "Settings › TV Guide › “My channels and their guides”: your channels, those without a guide first, with a search by name. For a channel: “Assign” a suggested guide, “Look for another guide”, “Rename” or “Put back the automatic guide”."),
            new Pair("Guide gardé pour %1$s : %2$s. Déjà appliqué.", "Guide kept for %1$s: %2$s. Already applied."),
            new Pair("La chaîne revient à l'association automatique ; les guides seront relus en quittant la page.", "The channel goes back to automatic matching; the guides will be read again when you leave the page."),
            new Pair("La chaîne revient à l'association automatique. Les guides sont relus en arrière-plan (quelques minutes).", "The channel goes back to automatic matching. The guides are being read again in the background (a few minutes)."));
    }

    /**
     * Returns the map itself rather than a copy, so every caller sees the same entries.
     */
    public static final Map<String, String> getEN_REFERENCE_0199() {
        return EN_REFERENCE_0199;
    }
}
