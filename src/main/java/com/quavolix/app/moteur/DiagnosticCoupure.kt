/*
 * Turns the measurements of a cut (DetailCoupure) and the network state read at that moment
 * (ReseauTv) into diagnostic lines for the activity log; ligneImage describes the picture state.
 */
package com.quavolix.app.moteur

/** Lignes de diagnostic d'une coupure, pour le journal de bord. */
object DiagnosticCoupure {
    fun lignes(d: DetailCoupure, reseau: ReseauTv?): List<String> = buildList {
        add("Coupure n° ${d.numero} · connexion ${d.connexionS} s · lecture ${d.lectureS} s")
        add("Silence ${d.silenceS?.let { "$it s" } ?: "?"} · réserve ${d.reserveS?.let { "$it s" } ?: "?"}")
        add("Débit reçu ${d.debit10Kbit?.let { "$it kbit/s" } ?: "?"} (10 s) · ${d.debit60Kbit?.let { "$it kbit/s" } ?: "?"} (60 s)")
        if (d.recus10Octets != null || d.transmis10Octets != null) {
            add("Octets sur 10 s : reçus ${d.recus10Octets ?: "?"} · transmis ${d.transmis10Octets ?: "?"}")
        }
        add("Raccord ${if (d.raccordActif) "actif" else "inactif"}" + (d.etatRaccord?.let { " · $it" } ?: ""))
        d.image?.let { add(ligneImage(it)) }
        d.causeConnue?.let { add("Cause connue : $it") }
        d.dernierSaut?.let { add("Dernier saut : $it") }
        d.premierLancement?.let { add("Premier lancement : $it") }
        add(
            "Réseau ${reseau?.type ?: "?"} · internet " +
                when (reseau?.internetRepond) { true -> "répond"; false -> "ne répond pas"; null -> "?" } +
                (reseau?.descendantMbit?.let { " · $it Mbit/s" } ?: ""),
        )
    }

    fun ligneImage(image: ImageCoupure): String =
        "Image : " + (image.sansImageS?.let { "aucune depuis $it s" } ?: "à jour") +
            (if (image.attend) " · attend des données" else "") +
            (if (image.lit) " · en lecture" else "") +
            (if (image.cause != DiagnosticImage.Cause.RIEN) " · cause ${image.cause}" else "")
}
