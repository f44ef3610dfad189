/*
 * Turns the outcome of a bandwidth test into text for the user: a title and a multi-line message
 * for the live-TV check, the replay check, a manual test and a test tied to one piece of content,
 * plus a single log line. Each public builder reads a TestDebit.Resultat and a verdict or decision
 * from RegleDebit. It converts bit rates to Mbit/s strings and maps raw failure reasons to
 * sentences through raison. The pieces go into a list that construireAssembler joins with newlines
 * after dropping blank ones. The object holds no state, so the builders can be called in any
 * order.
 */
package com.quavolix.app.testdebit

import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * Textes affichés après un test de débit : titres, messages et ligne de journal.
 */
object TexteDebit {

    /**
     * Pair returned by the builders: titre is the short heading, and message holds the detail
     * lines already joined with newlines.
     */
    class Texte(val titre: String, val message: String)

    /**
     * Divides bits per second by one million and keeps one decimal in the device locale, so
     * 12_345_678 becomes 12.3, or 12,3 in a comma locale.
     */
    private fun mbit(bps: Long): String = String.format(Locale.getDefault(), "%.1f", bps / 1_000_000.0)

    /**
     * Maps an address index to its display label; any index other than 0 or 1, including
     * negatives, falls to the .m3u8 label.
     */
    private fun nomForme(index: Int): String = when (index) {
        0 -> "streaming/timeshift.php"
        1 -> "timeshift .ts"
        else -> "timeshift .m3u8"
    }

    /**
     * Traduit une raison brute de mesure (code HTTP, nom d'exception, message court)
     * en phrase lisible.
     */
    fun raison(raw: String?): String {
        // A null reason is treated like an empty one, and trimming lets padded reasons still match
        // the exact comparisons below.
        val r = (raw ?: "").trim()
        // Only a whole string made of HTTP, one space and exactly three digits yields a code: HTTP
        // 503 gives 503, while HTTP 5030 gives null, falls past every later test and ends in the
        // generic error sentence.
        val http = Regex("^HTTP (\\d{3})$").find(r)?.groupValues?.get(1)
        return when {
            // Checked first, so an empty or question-mark reason never reaches the exact-match
            // cases.
            r.isEmpty() || r == "?" -> Tr.t("raison inconnue")
            // Three digits always parse, so toInt cannot throw here; codes not listed, such as
            // 500, get the unexpected-response sentence.
            http != null -> when (http.toInt()) {
                456, 458, 509 -> Tr.t("connexion déjà utilisée : le fournisseur n’accepte qu’une connexion à la fois")
                429 -> Tr.t("trop de demandes : le fournisseur limite les connexions")
                401, 403 -> Tr.t("accès refusé par le fournisseur : vérifiez l’abonnement")
                404 -> Tr.t("contenu introuvable chez le fournisseur")
                410 -> Tr.t("contenu introuvable chez le fournisseur")
                502, 503, 504 -> Tr.t("fournisseur occupé ou indisponible")
                else -> Tr.t("réponse inattendue du fournisseur")
            }
            // These literals are compared character for character, so the reason strings produced
            // by the measurement must match them exactly or fall through to the generic error.
            r == "délai dépassé" -> Tr.t("le fournisseur n'a pas répondu à temps")
            r == "fournisseur occupé" -> Tr.t("la connexion du fournisseur est restée occupée après plusieurs essais")
            r == "réseau non autorisé" -> Tr.t("réseau non autorisé pour le moment")
            r == "aucune donnée" -> Tr.t("le fournisseur a répondu sans envoyer de données")
            r == "mesure trop courte" -> Tr.t("la mesure a été trop courte pour être exploitable")
            // Exception simple names are matched exactly, so a fully qualified class name would
            // not match any of these branches.
            r == "UnknownHostException" -> Tr.t("serveur du fournisseur introuvable : vérifiez internet et l’adresse de l’abonnement")
            r == "ConnectException" || r == "NoRouteToHostException" || r == "SocketException" ->
                Tr.t("connexion au fournisseur impossible")
            // Substring test placed after the exact matches: any remaining reason containing SSL,
            // such as SSLHandshakeException, yields the certificate sentence.
            r.contains("SSL") -> Tr.t("certificat du serveur refusé")
            else -> Tr.t("erreur inattendue")
        }
    }

    /**
     * Each missing rate shows as not measured. The no-measurement sentence appears only when both
     * rates are null, so this line is never blank.
     */
    private fun debits(resultat: TestDebit.Resultat): String {
        val f = resultat.fournisseurBps
        val n = resultat.internetBps
        return when {
            f != null && n != null -> Tr.f("Fournisseur : %1\$s Mbit/s  ·  Votre Internet : %2\$s Mbit/s", mbit(f), mbit(n))
            f != null -> Tr.f("Fournisseur : %1\$s Mbit/s  ·  Votre Internet : non mesuré", mbit(f))
            n != null -> Tr.f("Fournisseur : non mesuré  ·  Votre Internet : %1\$s Mbit/s", mbit(n))
            else -> Tr.t("Aucune mesure n'a pu être faite.")
        }
    }

    /**
     * Returns an empty string for INCONNU, so construireAssembler drops that line entirely.
     */
    private fun pointFaible(goulot: RegleDebit.Goulot): String = when (goulot) {
        RegleDebit.Goulot.FOURNISSEUR -> Tr.t("Le point faible est la vitesse du fournisseur : son serveur est plus lent que votre Internet.")
        RegleDebit.Goulot.INTERNET -> Tr.t("Le point faible est votre connexion Internet.")
        RegleDebit.Goulot.INCONNU -> ""
    }

    /** Raisons des mesures manquantes, et signalement d'un débit fournisseur irrégulier. */
    private fun raisonsEtStabilite(decision: RegleDebit.Decision?, resultat: TestDebit.Resultat): String {
        val morceaux = mutableListOf<String>()
        // A missing provider rate always adds a reason line, even when no reason was recorded;
        // raison(null) then yields the unknown-reason sentence.
        if (resultat.fournisseurBps == null)
            morceaux.add(Tr.f("Fournisseur : %1\$s", raison(resultat.raisonFournisseur)))
        // The Internet line appears only when a reason exists as well, so an Internet rate that is
        // null without a reason adds nothing.
        if (resultat.internetBps == null && resultat.raisonInternet != null)
            morceaux.add(Tr.f("Votre Internet : %1\$s", raison(resultat.raisonInternet)))
        // The irregularity line needs a non-null decision flagged irregular plus both the average
        // and the minimum provider rate; if any of these is missing, the line is skipped.
        if (decision != null && decision.irregulier && resultat.fournisseurBps != null
            && resultat.fournisseurMinBps != null) {
            morceaux.add(Tr.f(
                "Le débit du fournisseur est irrégulier : il tombe jusqu'à %1\$s Mbit/s par moments (moyenne %2\$s Mbit/s).",
                mbit(resultat.fournisseurMinBps), mbit(resultat.fournisseurBps)))
        }
        // An empty list gives an empty string, which the callers' assembler then discards.
        return morceaux.joinToString("\n")
    }

    /** Joint les lignes non vides, une par ligne. */
    private fun construireAssembler(vararg lignes: String): String =
        lignes.filter { it.isNotBlank() }.joinToString("\n")

    // ===== Onglet CHAÎNES : lecture d'un flux TV direct =====================================
    // Un direct est limité à son propre débit d'émission : on mesure ce qui arrive et sa
    // régularité (le plus long silence du fournisseur), pas ce que le fournisseur pourrait envoyer.

    /**
     * Verdict du flux direct : régulier, avec coupures, ou test impossible.
     */
    fun tv(url: String, verdict: RegleDebit.VerdictTv, resultat: TestDebit.Resultat): Texte {
        val titre = when (verdict) {
            RegleDebit.VerdictTv.REGULIER -> Tr.t("Le direct est régulier")
            RegleDebit.VerdictTv.COUPURES -> Tr.t("Le direct a des coupures")
            RegleDebit.VerdictTv.IMPOSSIBLE -> Tr.t("Test impossible")
        }
        // Converts the longest gap from milliseconds to seconds with one decimal, so 2500 ms reads
        // 2.5; when no gap was recorded the value is null and is shown as ? below.
        val trouSec = resultat.trouMaxMs?.let { String.format(Locale.getDefault(), "%.1f", it / 1000.0) }
        val morceaux = mutableListOf<String>()
        morceaux.add(Tr.f("Chaîne testée : %1\$s", url))
        // Without a provider rate this line is skipped, and the gap figure then appears only in
        // the COUPURES sentence.
        if (resultat.fournisseurBps != null)
            morceaux.add(Tr.f(
                "Reçu du fournisseur : %1\$s Mbit/s  ·  plus long silence : %2\$s s",
                mbit(resultat.fournisseurBps), trouSec ?: "?"))
        when (verdict) {
            // The two-second figure lives only in this text; nothing here compares it with
            // trouMaxMs, because the verdict arrives already decided.
            RegleDebit.VerdictTv.REGULIER -> morceaux.add(Tr.t(
                "Le flux arrive sans silence de plus de 2 secondes : la chaîne ne devrait pas couper."))
            RegleDebit.VerdictTv.COUPURES -> morceaux.add(Tr.f(
                "Le fournisseur s'est tu %1\$s s : c'est ce qui fait couper la chaîne. "
                + "Le problème vient de lui (ou de sa connexion), pas de la qualité de l'image.",
                trouSec ?: "?"))
            RegleDebit.VerdictTv.IMPOSSIBLE -> morceaux.add(Tr.f(
                "Fournisseur : %1\$s", raison(resultat.raisonFournisseur)))
        }
        // The optional Internet line comes after the verdict sentence, and the closing explanation
        // is always appended last.
        if (resultat.internetBps != null) morceaux.add(Tr.f(
            "Votre Internet : %1\$s Mbit/s", mbit(resultat.internetBps)))
        morceaux.add(Tr.t(
            "Un direct est limité à son propre débit : quavoLix ne peut pas mesurer ce que le "
            + "fournisseur pourrait envoyer, seulement ce qui arrive et sa régularité."))
        // The list is spread into the vararg assembler, which removes blank pieces before joining.
        return Texte(titre, construireAssembler(*morceaux.toTypedArray()))
    }

    // ===== Replay : verdict par adresse ======================================================

    /**
     * Verdict du replay : le fournisseur envoie-t-il le replay plus vite que la lecture le
     * consomme ? Une ligne par adresse testée, puis l'adresse retenue s'il y en a une.
     */
    fun replay(
        url: String,
        verdict: RegleDebit.VerdictReplay,
        resultat: TestDebit.Resultat,
        adresseRetenue: Int?
    ): Texte {
        val titre = when (verdict) {
            RegleDebit.VerdictReplay.FLUIDE -> Tr.t("Replay fluide")
            RegleDebit.VerdictReplay.JUSTE -> Tr.t("Replay juste")
            RegleDebit.VerdictReplay.TROP_LENT -> Tr.t("Replay trop lent")
            RegleDebit.VerdictReplay.IMPOSSIBLE -> Tr.t("Test impossible")
        }
        val morceaux = mutableListOf<String>()
        morceaux.add(Tr.f("Émission testée sur : %1\$s", url))
        // Une ligne par adresse : débit mesuré, minimum et vitesse par rapport à la lecture.
        for (f in resultat.formes) {
            // Each address takes one of three forms: rate with speed ratio, rate only, or not
            // measured with its translated reason. A missing minimum shows as ? instead of
            // dropping the line. For example, bps 6_000_000, minimumBps 3_500_000 and vitesse 1.5
            // read 6.0, 3.5 Mbit/s and 1.5.
            morceaux.add(
                if (f.bps != null && f.vitesse != null)
                    Tr.f(
                        "Adresse %1\$s : %2\$s Mbit/s (au plus bas %3\$s) · %4\$s fois la vitesse de la lecture",
                        nomForme(f.index), mbit(f.bps), f.minimumBps?.let { "${mbit(it)} Mbit/s" } ?: "?",
                        String.format(Locale.getDefault(), "%.1f", f.vitesse)
                    )
                else if (f.bps != null)
                    Tr.f(
                        "Adresse %1\$s : %2\$s Mbit/s (au plus bas %3\$s)",
                        nomForme(f.index), mbit(f.bps), f.minimumBps?.let { "${mbit(it)} Mbit/s" } ?: "?"
                    )
                else
                    Tr.f("Adresse %1\$s : non mesurée (%2\$s)", nomForme(f.index), raison(f.raison))
            )
        }
        // Exactly one verdict sentence follows the per-address lines; IMPOSSIBLE reuses the
        // translated provider reason instead of a fixed text.
        when (verdict) {
            RegleDebit.VerdictReplay.FLUIDE -> morceaux.add(Tr.t(
                "Le fournisseur envoie plus vite que la lecture : une réserve peut se constituer."))
            RegleDebit.VerdictReplay.JUSTE -> morceaux.add(Tr.t(
                "Le fournisseur envoie à peu près à la vitesse de la lecture : aucune réserve "
                + "ne peut se constituer, le replay risque de couper."))
            RegleDebit.VerdictReplay.TROP_LENT -> morceaux.add(Tr.t(
                "Le fournisseur envoie moins vite que la lecture : le replay va couper."))
            RegleDebit.VerdictReplay.IMPOSSIBLE -> morceaux.add(Tr.f(
                "Fournisseur : %1\$s", raison(resultat.raisonFournisseur)))
        }
        // adresseRetenue is an index passed to nomForme, so it uses the same labels as the
        // per-address lines.
        if (adresseRetenue != null) morceaux.add(Tr.f(
            "Adresse retenue pour vos prochains replays : %1\$s", nomForme(adresseRetenue)))
        if (resultat.internetBps != null) morceaux.add(Tr.f(
            "Votre Internet : %1\$s Mbit/s", mbit(resultat.internetBps)))
        return Texte(titre, construireAssembler(*morceaux.toTypedArray()))
    }

    /**
     * Résumé du test en une ligne, pour le journal.
     */
    fun journal(decision: RegleDebit.Decision, resultat: TestDebit.Resultat, qualite: String?): String {
        // The log line is assembled without Tr, so its wording does not follow the interface
        // language; only the decimal separator from mbit follows the device locale.
        val internet = resultat.internetBps?.let { mbit(it) + " Mbit/s" }
            ?: "non mesuré (${resultat.raisonInternet})"
        val fournisseur = resultat.fournisseurBps?.let { mbit(it) + " Mbit/s" }
            ?: "non mesuré (${resultat.raisonFournisseur})"
        // verdict and goulot are interpolated through their string form.
        val verdict = decision.verdict
        // The arrow and quality name are appended only when a quality was given.
        val suite = if (qualite != null) " → $qualite" else ""
        // The minimum and irregularity segments become empty strings when absent, so the line
        // simply ends after the weak point.
        val min = resultat.fournisseurMinBps?.let {
            " · plus bas sur 1 s : " + mbit(it) + " Mbit/s" } ?: ""
        val irr = if (decision.irregulier) " · débit IRRÉGULIER" else ""
        return "Test de débit : Internet $internet · fournisseur $fournisseur · " +
            "décision : ${verdict}$suite · point faible : ${decision.goulot}$min$irr"
    }

    /**
     * Diagnostic d'un test lancé à la main : la qualité la plus haute qui passe (1 = SD,
     * 2 = 720p, 3 = Full HD, 4 = 4K, autre = même la SD est juste).
     */
    fun manuel(qualite: Int, decision: RegleDebit.Decision, resultat: TestDebit.Resultat,
               avecNom: Boolean = false): Texte {
        // An IMPOSSIBLE decision returns before qualite is read, so the quality value has no
        // effect in that case.
        if (decision.verdict == RegleDebit.Verdict.IMPOSSIBLE)
            return Texte(Tr.t("Test impossible"),
                construireAssembler(
                    debits(resultat), raisonsEtStabilite(decision, resultat),
                    Tr.t("Le fournisseur n'a pas répondu au test de vitesse. " +
                    "Réessayez dans un instant (rien ne doit être en lecture).")))
        // Any qualite outside 1 to 4, including 0 or negatives, maps to the SD-is-tight title.
        val nomQualite = when (qualite) {
            4 -> Tr.t("Tout passe, même la 4K")
            3 -> Tr.t("Jusqu’au Full HD")
            2 -> Tr.t("Jusqu’au 720p (HD)")
            1 -> Tr.t("SD seulement")
            else -> Tr.t("Même la SD est juste")
        }
        // Phrases pour les épisodes si avecNom, sinon pour les films.
        val sensQualite = if (avecNom) when (qualite) {
            4 -> Tr.t("Toutes les qualités passent, 4K comprise.")
            3 -> Tr.t("Les épisodes en Full HD, 720p et SD passent. La 4K demande environ 25 Mbit/s : elle risque de couper.")
            2 -> Tr.t("Les épisodes en 720p et SD passent. Le Full HD demande environ 8 Mbit/s : il risque de couper.")
            1 -> Tr.t("Seuls les épisodes en SD passent. Le 720p demande environ 4 Mbit/s : il risque de couper.")
            else -> Tr.t("Même la SD (environ 2 Mbit/s) est juste : la lecture risque de couper.")
        } else when (qualite) {
            4 -> Tr.t("Toutes les qualités passent, 4K comprise.")
            3 -> Tr.t("Les films en Full HD, 720p et SD passent. La 4K demande environ 25 Mbit/s : elle risque de couper.")
            2 -> Tr.t("Les films en 720p et SD passent. Le Full HD demande environ 8 Mbit/s : il risque de couper.")
            1 -> Tr.t("Seuls les films en SD passent. Le 720p demande environ 4 Mbit/s : il risque de couper.")
            else -> Tr.t("Même la SD (environ 2 Mbit/s) est juste : la lecture risque de couper.")
        }
        // The weak-point line is left out when qualite is 4, since every quality passes; for lower
        // values it is still blank when the bottleneck is INCONNU.
        return Texte(nomQualite, construireAssembler(
            debits(resultat),
            Tr.f("Débit sûr : %1\$s Mbit/s (marge de sécurité comprise).", mbit(decision.utilisableBps)),
            sensQualite,
            raisonsEtStabilite(decision, resultat),
            if (qualite < 4) pointFaible(decision.goulot) else ""))
    }

    /**
     * Explains a test tied to one piece of content. requisBps is the rate that content needs, and
     * calcul compares it with the decision's usable rate. The verdict picks the title and the
     * closing sentence, and suffisant refines the BAISSER case.
     */
    fun construire(
        decision: RegleDebit.Decision,
        resultat: TestDebit.Resultat,
        nomContenu: String,
        qualite: String?,
        requisBps: Long
    ): Texte {
        // Two blank fallbacks exist because the name is used mid-sentence here and at the start of
        // a sentence in calcul.
        val contenu = nomContenu.ifBlank { Tr.t("ce contenu") }
        val lignesDebit = debits(resultat)
        // calcul is built for every verdict, but only the BAISSER and RIEN_DE_PLUS_LEGER branches
        // show it; TIENT and IMPOSSIBLE leave out the required-rate comparison.
        val calcul = Tr.f(
            "%1\$s demande environ %2\$s Mbit/s ; la connexion en donne %3\$s de façon sûre, marge de sécurité comprise.",
            nomContenu.ifBlank { Tr.t("Ce contenu") }, mbit(requisBps), mbit(decision.utilisableBps)
        )
        // Computed once and used only by the two reduced-quality branches; it is blank when the
        // bottleneck is INCONNU.
        val point = pointFaible(decision.goulot)
        return when (decision.verdict) {
            // TIENT leaves out both the comparison and the weak point, because the available rate
            // already covers the content.
            RegleDebit.Verdict.TIENT -> Texte(
                Tr.t("Votre connexion est bonne"),
                construireAssembler(
                    lignesDebit, raisonsEtStabilite(decision, resultat),
                    Tr.f(
                        "C'est assez pour %1\$s : la coupure ne vient donc pas du débit. La lecture reprend à la même minute.",
                        contenu
                    )
                )
            )
            RegleDebit.Verdict.BAISSER -> {
                // A null quality name becomes empty, so the title then ends right after the colon.
                val nom = qualite ?: ""
                // decision.suffisant chooses between the plain resumption sentence and the
                // still-tight warning; both name the reduced quality.
                Texte(
                    Tr.f("Qualité réduite : %1\$s", nom),
                    construireAssembler(
                        lignesDebit, calcul, point, raisonsEtStabilite(decision, resultat),
                        if (decision.suffisant)
                            Tr.f("quavoLix reprend à la même minute en %1\$s.", nom)
                        else Tr.f(
                            "Même en %1\$s la connexion reste juste : quavoLix essaie quand même, à la même minute.",
                            nom
                        )
                    )
                )
            }
            // Same lines as BAISSER, but the closing sentence says no lighter quality exists and
            // warns that cuts may continue.
            RegleDebit.Verdict.RIEN_DE_PLUS_LEGER -> Texte(
                Tr.t("Pas de version plus légère"),
                construireAssembler(
                    lignesDebit, calcul, point, raisonsEtStabilite(decision, resultat),
                    Tr.t(
                        "Ce contenu n'existe pas dans une qualité plus légère chez ce fournisseur. " +
                            "La lecture reprend ; elle risque de couper encore."
                    )
                )
            )
            // Same fallback as the IMPOSSIBLE case in manuel, but it ends with playback resuming
            // instead of a retry hint.
            RegleDebit.Verdict.IMPOSSIBLE -> Texte(
                Tr.t("Test impossible"),
                construireAssembler(
                    lignesDebit, raisonsEtStabilite(decision, resultat),
                    Tr.t("Le fournisseur n'a pas répondu au test de vitesse. La lecture reprend.")
                )
            )
        }
    }
}
