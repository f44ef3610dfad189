/*
 * Resumes an interrupted XMLTV guide download for one subscription. The partial file sits in
 * tempDir under AbonnementGuide.nomPartiel, and its content encoding and validator are kept in
 * statePrefs under per-subscription keys. copiePartielle finds that file while it is still fresh.
 * garderCopiePartielle puts a started copy under that name and records infosCopie.
 * reprendreCopieGuide asks for the rest, appends it or rewrites the file, then hands it to
 * garderGuideTelecharge and clears the keys. Every provider request holds a ProviderNetworkGate
 * permit, and the finally block always releases it.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import com.quavolix.app.epgcore.internal.BesoinsGuideKt.guideFournisseurActif

internal fun EpgImporter.copiePartielle(
    abo: String? = abonnementActuel,
): File? {
    // A null subscription or a missing kept file yields null, so callers read null as nothing to
    // resume.
    if (abo == null) return null
    val fichier = fichierGuideGarde(AbonnementGuide.INSTANCE.nomPartiel(abo), abo) ?: return null
    // The age is now minus lastModified in milliseconds. When GuideFournisseurDiffere.enAttente
    // rejects it, both the file and its two prefs keys are dropped.
    return if (GuideFournisseurDiffere.INSTANCE.enAttente(System.currentTimeMillis() - fichier.lastModified())) {
        fichier
    } else {
        oublierCopiePartielle(abo)
        null
    }
}

// Garde la copie commencée sous son nom partiel, avec son encodage et son
// validateur, pour la reprendre plus tard (Range/If-Range).
internal fun EpgImporter.garderCopiePartielle(
    fichier: File,
    abo: String? = abonnementImport,
): Boolean {
    // Without tempDir, a subscription or a non-empty file, nothing is kept and false tells the
    // caller so.
    val dossier = tempDir ?: return false
    val abo = abo ?: return false
    if (!fichier.isFile || fichier.length() <= 0L) return false
    val partiel = File(dossier, AbonnementGuide.INSTANCE.nomPartiel(abo))
    // An older partial copy under the same name is deleted first so renameTo has a free target. A
    // file that already is the partial file stays in place.
    if (partiel.exists() && partiel != fichier) partiel.delete()
    if (partiel != fichier && !fichier.renameTo(partiel)) return false
    // The stored validator is the ETag if present, else Last-Modified. It is sent back later as
    // If-Range.
    val codage = infosCopie
    epgStore.statePrefs.edit()
        .putString(AbonnementGuide.INSTANCE.cleEncodage(abo), codage?.encodage)
        .putString(
            AbonnementGuide.INSTANCE.cleValidateur(abo),
            codage?.etag ?: codage?.modifie,
        )
        .apply()
    noterPhase(
        "copie commencée gardée : ${partiel.length() / 1024} Ko, reprise plus tard sans lecture en cours",
    )
    return true
}

/**
 * Clears both the file and the prefs keys so no stale encoding or validator outlives its bytes.
 * runCatching swallows delete errors.
 */
internal fun EpgImporter.oublierCopiePartielle(abo: String? = abonnementImport) {
    if (abo == null) return
    tempDir?.let { dossier ->
        val partiel = File(dossier, AbonnementGuide.INSTANCE.nomPartiel(abo))
        if (partiel.exists()) runCatching { partiel.delete() }
    }
    epgStore.statePrefs.edit()
        .remove(AbonnementGuide.INSTANCE.cleEncodage(abo))
        .remove(AbonnementGuide.INSTANCE.cleValidateur(abo))
        .apply()
}

// Reprend la copie partielle du guide XMLTV d'un fournisseur Xtream
// (Range/If-Range si possible), puis la range dans le cache.
internal fun EpgImporter.reprendreCopieGuide(
    profil: ConnectionProfile,
    annulation: () -> Boolean,
): Boolean {
    // Only XTREAM profiles whose provider guide is active are resumed.
    if (
        profil.type != ConnectionType.XTREAM ||
        !guideFournisseurActif(this, catalogStore.providerKey(profil))
    ) return false
    val abo = nommerAbonnementGuide(profil)
    // Set before anything else so the default argument of garderCopiePartielle and
    // oublierCopiePartielle targets this subscription.
    abonnementImport = abo
    val cleEncodage = AbonnementGuide.INSTANCE.cleEncodage(abo)
    val cleValidateur = AbonnementGuide.INSTANCE.cleValidateur(abo)
    // rien à reprendre s'il n'existe pas de copie commencée
    val tempPartiel = copiePartielle(abo) ?: return false
    val dossier = tempDir ?: return false
    val serveur = profil.serverUrl?.trimEnd('/') ?: return false
    val urlXmltv = "$serveur/xmltv.php?username=${
        enc(profil.username.orEmpty())
    }&password=${enc(profil.password.orEmpty())}"
    // on ne demande la suite (Range + If-Range) que si RegleGuideFournisseur
    // l'accepte pour l'encodage gardé et la taille déjà copiée
    val prefs = epgStore.statePrefs
    // Offset to request. If RegleGuideFournisseur.parRange refuses the kept encoding or size, this
    // is 0, no Range is sent and the file is rewritten from the start.
    val debut = run {
        val encodage = prefs.getString(cleEncodage, null)
        if (RegleGuideFournisseur.parRange(encodage, tempPartiel.length())) tempPartiel.length() else 0L
    }
    // accès réseau au fournisseur : passage par la porte réseau
    if (!ProviderNetworkGate.isNetworkAllowed()) return false
    if (annulation()) return false
    // A null permit means the gate gives no slot, so no connection is opened.
    val autorisation = ProviderNetworkGate.acquireMaintenancePermit("guide_fournisseur_reprise")
        ?: return false

    var connexion: HttpURLConnection? = null
    var total = 0L

    // On an I/O failure, preemption or cancellation keeps the bytes for a later Range request. A
    // plain network cut stores a non-empty file as a cut guide instead. An empty file is left
    // untouched.
    fun finirPartielle(cause: Exception) {
        if (
            ProviderNetworkGate.wasPreempted(autorisation) || annulationDemandee(annulation)
        ) {
            // préemption ou annulation : on garde ce qui est arrivé pour
            // une reprise ultérieure
            garderCopiePartielle(tempPartiel)
        } else if (tempPartiel.length() > 0L) {
            // coupure réseau : on range ce qui est arrivé comme guide coupé
            garderGuideTelecharge(tempPartiel, true)
        }
        noterPhase(
            "reprise de la copie coupée après ${total / 1024} Ko : ${cause.javaClass.simpleName}",
        )
    }
    try {
        try {
            // Range headers go only with a non-zero offset. identity keeps the continuation in the
            // same byte encoding as the kept bytes.
            val entetes = if (debut > 0L) {
                val ifRange = prefs.getString(cleValidateur, null)
                HashMap<String, String>().apply {
                    put("Range", "bytes=$debut-")
                    put("Accept-Encoding", "identity")
                    ifRange?.let { put("If-Range", it) }
                }
            } else emptyMap<String, String>()
            val nouvelle = QuavoLixHttp.open(
                urlXmltv, QuavoLixHttp.epg(
                    urlXmltv,
                ), entetes,
            )
            connexion = nouvelle
            // If attaching fails, the finally block still disconnects and releases the permit.
            if (!ProviderNetworkGate.attachConnection(autorisation, nouvelle)) return false
            activeConnection = connexion
            noterPhase(
                "reprise de la copie du guide depuis ${debut / 1024} Ko ; " +
                    "connexions ouvertes au fournisseur : ${ProviderNetworkGate.connexionsOuvertes()}",
            )
            // on n'ajoute au fichier que sur une réponse 206 dont la
            // Content-Range suit la copie gardée
            val code = connexion.responseCode
            // A 429 reports the Retry-After delay and then falls into the non-2xx return below.
            if (code == 429) {
                // trop de requêtes : signaler le délai Retry-After
                ProviderNetworkGate.reportRateLimit(RetryAfter.millis(connexion.getHeaderField("Retry-After")))
            }
            if (code !in 200..299) {
                noterPhase("reprise de la copie : réponse HTTP $code")
                return false
            }
            // Append only on a 206 whose Content-Range starts at debut. A 200, for example after
            // an If-Range mismatch, carries the whole body, so the file is opened without append
            // and overwritten.
            val reprise = debut > 0L && code == 206 && RegleGuideFournisseur.continueA(
                connexion.getHeaderField("Content-Range"), debut,
            )
            val encodage = if (reprise) {
                prefs.getString(cleEncodage, null)
            } else {
                connexion.contentEncoding
            }
            val etag = connexion.getHeaderField("ETag")
            val modifie = connexion.getHeaderField("Last-Modified")
            // Recorded before reading so that an interruption keeps this response's encoding and
            // validator with the partial file.
            infosCopie = InfosCopie(
                encodage, etag, modifie,
            )
            connexion.inputStream.use { entree ->
                BufferedOutputStream(
                    FileOutputStream(
                        tempPartiel,
                        reprise,
                    ), 65536,
                ).use { sortie ->
                    val tampon = ByteArray(65536)
                    while (true) {
                        // Cancellation is checked before each 64 KiB read. The thrown
                        // InterruptedException is caught below and keeps the partial copy.
                        if (annulationDemandee(annulation)) throw InterruptedException("EPG cancelled")
                        val lu = entree.read(tampon)
                        if (lu < 0) break
                        sortie.write(tampon, 0, lu)
                        total += lu
                    }
                }
            }
            // copie finie : on vérifie si le fichier est complet avant de
            // le ranger dans le cache
            val complet = FinGuide.fichierComplet(tempPartiel)
            // An incomplete file is still stored, but flagged as cut so FinGuide.noter records it
            // and its final name is nomCoupe.
            val coupe = !complet
            val taille = tempPartiel.length()
            if (!garderGuideTelecharge(tempPartiel, coupe)) return false
            FinGuide.noter(
                prefs, catalogStore.providerKey(profil),
                coupe, taille, System.currentTimeMillis(),
            )
            // The saved keys are removed because no partial copy remains to resume.
            prefs.edit()
                .remove(cleEncodage)
                .remove(cleValidateur)
                .apply()
            val nomFinal = if (complet) {
                AbonnementGuide.INSTANCE.nomComplet(abo)
            } else {
                AbonnementGuide.INSTANCE.nomCoupe(abo)
            }
            noterPhase(
                "copie du guide finie : ${File(dossier, nomFinal).length() / 1024} Ko" +
                    if (!complet) " (coupée par le fournisseur)" else "",
            )
            return true
        } catch (e: IOException) {
            finirPartielle(e)
            return false
        } catch (e: InterruptedException) {
            // Interruption only comes from the cancellation check, so the copy is always kept for
            // a later resume.
            garderCopiePartielle(tempPartiel)
            return false
        }
    } finally {
        // Runs on every path, early returns included, so the connection and permit never leak.
        activeConnection = null
        QuavoLixHttp.disconnectQuietly(connexion)
        ProviderNetworkGate.releaseApiPermit(autorisation, connexion)
    }
}

// annulation demandée par l'appelant ou côté fournisseur
private fun EpgImporter.annulationDemandee(annulation: () -> Boolean): Boolean =
    annulation() || providerCancelled()
