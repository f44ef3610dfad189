/*
 * Manages guide files kept in tempDir for each subscription label, which is built from the
 * provider key, server URL and username. A downloaded guide is renamed to the label's full or cut
 * name and looked up again later. It counts as pending while GuideFournisseurDiffere.enAttente
 * accepts its age, and it is deleted when stale or when the profile is cleared. abonnementActuel
 * and abonnementImport hold the labels used as defaults. Every lookup of a kept file first purges
 * the legacy shared files and preference keys.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.connection.ConnectionProfile
import java.io.File

/** Supprime les anciens fichiers communs et leurs anciennes clés de préférences. */
internal fun EpgImporter.effacerAnciensFichiersCommuns() {
    // Without a tempDir nothing is purged, not even the preference keys. Delete failures are
    // swallowed by runCatching.
    tempDir?.let { dossier ->
        AbonnementGuide.ANCIENS_NOMS.forEach { nom ->
            File(dossier, nom).takeIf { it.exists() }?.runCatching { delete() }
        }
        val prefs = epgStore.statePrefs
        // The editor is opened only when at least one legacy key is present.
        if (AbonnementGuide.ANCIENNES_CLES.any(prefs::contains)) {
            prefs.edit().apply { AbonnementGuide.ANCIENNES_CLES.forEach { remove(it) } }.apply()
        }
    }
}

internal fun EpgImporter.effacerFichiersAbonnement(profil: ConnectionProfile) {
    val etiquette = etiquetteDe(profil)
    tempDir?.let { dossier ->
        AbonnementGuide.INSTANCE.nomsDe(etiquette).forEach { nom ->
            File(dossier, nom).takeIf { it.exists() }?.runCatching { delete() }
        }
    }
    epgStore.statePrefs.edit().apply {
        AbonnementGuide.INSTANCE.clesDe(etiquette).forEach { remove(it) }
    }.apply()
    // Clearing these fields stops later calls that rely on default labels from reusing the removed
    // subscription.
    if (abonnementActuel == etiquette) abonnementActuel = null
    if (abonnementImport == etiquette) abonnementImport = null
}

internal fun EpgImporter.etiquetteDe(profil: ConnectionProfile): String =
    AbonnementGuide.INSTANCE.etiquette(catalogStore.providerKey(profil), profil.serverUrl, profil.username)

internal fun EpgImporter.fichierGuideGarde(nom: String, etiquette: String?): File? {
    effacerAnciensFichiersCommuns()
    // A name that does not belong to the label returns null, and an empty file counts as absent.
    if (etiquette == null || !AbonnementGuide.INSTANCE.estDe(nom, etiquette)) return null
    return tempDir?.let { dossier ->
        File(dossier, nom).takeIf { it.isFile && it.length() > 0L }
    }
}

internal fun EpgImporter.guideFournisseurEnAttente(
    etiquette: String? = abonnementActuel,
): Boolean {
    val fichier = guideGardeDe(etiquette) ?: return false
    // Age is taken from the file's modification time. A stale file is deleted and reported as not
    // pending.
    val age = System.currentTimeMillis() - fichier.lastModified()
    if (GuideFournisseurDiffere.INSTANCE.enAttente(age)) return true
    oublierGuideGarde(etiquette)
    return false
}

internal fun EpgImporter.guideGardeDe(etiquette: String?): File? =
    if (etiquette == null) {
        null
    } else {
        // Both the full and the cut candidates are looked up, and choisi decides which one is
        // used.
        GuideFournisseurDiffere.INSTANCE.choisi(
            fichierGuideGarde(AbonnementGuide.INSTANCE.nomComplet(etiquette), etiquette),
            fichierGuideGarde(AbonnementGuide.INSTANCE.nomCoupe(etiquette), etiquette),
        )
    }

/** Calcule l'étiquette d'abonnement du profil et la retient comme abonnement actuel. */
internal fun EpgImporter.nommerAbonnementGuide(profil: ConnectionProfile): String {
    val etiquette = etiquetteDe(profil)
    abonnementActuel = etiquette
    return etiquette
}

/**
 * Range le guide téléchargé sous le nom complet ou coupé de l'abonnement, après avoir oublié le guide
 * gardé précédemment.
 */
internal fun EpgImporter.garderGuideTelecharge(
    provenant: File,
    coupe: Boolean,
    etiquette: String? = abonnementImport,
): Boolean {
    val dossier = tempDir ?: return false
    val cible = etiquette ?: return false
    // Forgetting first leaves only the newly renamed file for this label. If renameTo fails it
    // returns false, and the previous guide is already gone.
    oublierGuideGarde(cible)
    val nom = if (coupe) AbonnementGuide.INSTANCE.nomCoupe(cible) else AbonnementGuide.INSTANCE.nomComplet(cible)
    return provenant.renameTo(File(dossier, nom))
}

internal fun EpgImporter.oublierGuideGarde(etiquette: String? = abonnementImport) {
    etiquette?.let { profil ->
        listOf(AbonnementGuide.INSTANCE.nomComplet(profil), AbonnementGuide.INSTANCE.nomCoupe(profil)).forEach { nom ->
            tempDir?.let { dossier ->
                File(dossier, nom).takeIf { it.exists() }?.runCatching { delete() }
            }
        }
    }
}
