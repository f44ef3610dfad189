/*
 * Extension functions on EpgImporter that manage per-playlist guide choices: they read them, group
 * them by EPG key, check whether the applied choices are current, extract channel lists from guide
 * files, and revalidate choices against the active sources. choixParCle matches catalogue channels
 * to choices through their variant key. verifierChoix relies on channel lists that
 * ecrireCanauxDepuisFichier has already written under each source key. It updates the settings,
 * sets choixChanges when a choice is replaced or removed, and reports each change through note.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.download.XmlChannelMap
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.EpgSourceSettings
import java.io.File
import java.util.Locale

/**
 * Yields an empty list when sourceSettings is null or holds nothing for the label.
 */
internal fun EpgImporter.choixDe(playlistLabel: String): List<EpgSourceSettings.Choix> =
    sourceSettings?.choix(playlistLabel).orEmpty()

/**
 * Choix de guide regroupés par clé EPG des chaînes de la playlist (toutes les chaînes en direct
 * si [items] est absent).
 */
internal fun EpgImporter.choixParCle(
    playlistLabel: String,
    items: List<CatalogItem>? = null
): Map<String, OrdreGuide.ChoixFusion> {
    val chs = choixDe(playlistLabel)
    if (chs.isEmpty()) return emptyMap()
    val parVariante = chs.associateBy { it.variante }
    val resultat = HashMap<String, OrdreGuide.ChoixFusion>()
    (items ?: loadAllLive(playlistLabel)).forEach { item ->
        val choix = parVariante[ChannelVariants.key(item.name)] ?: return@forEach
        val cle = epgKeyOf(item)
        val ref = XmlChannelMap.channelRef(choix.xmlId)
        // When channels share an EPG key and their choices share a source, the refs are unioned,
        // so items keyed "tf1.fr" with refs r1 and r2 give ChoixFusion(S, {r1, r2}). A different
        // source replaces the earlier entry, so the later item wins.
        resultat[cle] = resultat[cle]?.takeIf { it.source == choix.source }
            // Même source : les références s'ajoutent à celles déjà retenues.
            ?.let { it.copy(refs = it.refs + ref) }
            ?: OrdreGuide.ChoixFusion(choix.source, setOf(ref))
    }
    return resultat
}

/** Clé de comparaison d'un nom de chaîne : sa clé normalisée, sans espaces. */
internal fun EpgImporter.cleNom(nom: String): String =
    EpgXmlParser.normalizeKey(nom).replace(" ", "")

/** Indique si les choix appliqués correspondent aux choix et aux pays actuels. */
internal fun EpgImporter.choixAJour(playlistLabel: String, branche: String): Boolean {
    val settings = sourceSettings
    val applique = epgStore.choixApplique(playlistLabel, branche).orEmpty()
    // Without settings, the choices count as current only when no non-empty applied value is
    // stored.
    if (settings == null) return applique.isEmpty()
    // Any change to the choice signature or to the category country suffix makes the stored value
    // stale.
    return applique == settings.signatureChoix(playlistLabel) + suffixePaysDesCategories(playlistLabel)
}

/** Lit les chaînes d'un fichier de guide et les enregistre sous la clé donnée. */
internal fun EpgImporter.ecrireCanauxDepuisFichier(
    file: File,
    nomFichier: String
): List<CanauxGuides.Canal> {
    // Without a temporary directory, nothing is read or written.
    val dir = tempDir ?: return emptyList()
    val canaux = ArrayList<CanauxGuides.Canal>()
    // Separates a stop requested by the callback below from an external cancellation, since both
    // end the stream through the cancel predicate.
    var interrompu = false
    try {
        withLocalFile(file) { input ->
            EpgXmlParser.stream(
                input,
                0L,
                0L,
                { interrompu || baseCancelled() },
                { id, noms, icone -> canaux.add(CanauxGuides.Canal(id, noms, icone)) },
                // Arrête la lecture et marque l'interruption comme voulue.
                { _ ->
                    interrompu = true
                    false
                },
                { _ -> }
            )
        }
    } catch (e: InterruptedException) {
        // An interruption after interrompu was set is the expected end of reading. Any other
        // interruption propagates, and the file is then not written.
        if (!interrompu) throw e
    }
    // The channels gathered before the stop are still written under nomFichier.
    CanauxGuides.ecrire(dir, nomFichier, canaux)
    return canaux
}

/** Clé EPG d'une chaîne : son identifiant EPG en minuscules, sinon son identifiant de flux. */
internal fun EpgImporter.epgKeyOf(item: CatalogItem): String {
    val epgId = item.epgId?.trim()?.takeIf { !it.isBlank() }
    // For example, " TF1.fr " gives "tf1.fr", while a blank epgId with externalId "42" gives
    // "stream:42".
    if (epgId != null) return epgId.lowercase(Locale.ROOT)
    return "stream:" + item.externalId.trim()
}

/** Vérifie que chaque choix de guide existe encore dans les guides des sources actives. */
internal fun EpgImporter.verifierChoix(playlistLabel: String, rattacheur: RattacheurGuide) {
    val settings = sourceSettings ?: return
    val chs = choixDe(playlistLabel)
    if (chs.isEmpty()) return
    val dir = tempDir
    val sourcesActives = activeSources()
    val canauxParSource = if (dir == null || sourcesActives.isEmpty()) {
        null
    } else {
        // Lists load only if every active source has a stored file. Otherwise canauxParSource
        // stays null, and choices the rattacheur did not find are left unchanged.
        sourcesActives.takeIf { sources -> sources.none { !CanauxGuides.existe(dir, it.key) } }
            ?.map { CanauxGuides.lire(dir, it.key) }
    }
    for (choix in chs) {
        val actuel = rattacheur.retrouvees[choix.variante]
        if (actuel != null) {
            // Found under a new identifier: the choice adopts it and its miss count resets.
            if (actuel != choix.xmlId) {
                settings.setChoix(playlistLabel, choix.copy(xmlId = actuel, manques = 0))
                choixChanges = true
                note(
                    "Guide choisi pour « ${choix.nom} » : l'identifiant a changé " +
                        "(${choix.xmlId} → $actuel), retrouvé par son nom"
                )
            } else if (choix.manques != 0) {
                settings.setChoix(playlistLabel, choix.copy(manques = 0))
            }
            continue
        }
        if (canauxParSource == null) continue
        // Non retrouvé par le rattacheur : on le cherche par identifiant, ou par nom,
        // dans les chaînes des guides actifs.
        val cleChoix = cleNom(choix.nom)
        val present = canauxParSource.any { canaux ->
            canaux.any { c ->
                c.id.equals(choix.xmlId, ignoreCase = true) ||
                    (cleChoix.length >= 3 && c.noms.any { n -> cleNom(n) == cleChoix })
            }
        }
        if (present) {
            if (choix.manques != 0) settings.setChoix(playlistLabel, choix.copy(manques = 0))
            continue
        }
        // Le choix n'est retiré qu'après deux vérifications consécutives sans le trouver.
        val absences = choix.manques + 1
        if (absences >= 2) {
            settings.retirerChoix(playlistLabel, choix.variante)
            choixChanges = true
            note(
                "Guide choisi pour « ${choix.nom} » (${choix.xmlId}) : introuvable dans les " +
                    "guides publics depuis deux mises à jour : retour à l'association automatique"
            )
        } else {
            // A first miss only updates the counter and leaves choixChanges untouched.
            settings.setChoix(playlistLabel, choix.copy(manques = absences))
        }
    }
}
