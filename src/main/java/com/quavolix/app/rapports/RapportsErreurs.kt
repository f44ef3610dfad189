/*
 * Queues the error, crash and info reports of the activity log in one file (StockRapports) and
 * sends them in batches to the report service through the licence server's client. signaler
 * masks and queues a report (FileRapports merges repeats); viderAuDemarrage sends what PlanEnvoi
 * says is ready and follows ReglesEnvoi's verdict: a sent or discarded batch leaves the queue, a
 * refusal or a failure pauses the batch's types for the given delay.
 */
package com.quavolix.app.rapports

import android.content.Context
import com.quavolix.app.licence.LicenceApi
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Corps
import unnamed.StatusUpdateTask
import unnamed.TypesMedia
import java.io.File

/** File locale et envoi des rapports d'erreurs. */
object RapportsErreurs {
    private const val FICHIER = "rapports.json"
    private const val URL = "https://iptv.licence.example/api/report.php"

    private val verrou = Any()

    private fun stock(context: Context) = StockRapports(File(context.applicationContext.filesDir, FICHIER))

    /** Masque et met en file un rapport. */
    fun signaler(context: Context, type: TypeRapport, titre: String, resume: String, code: String, details: String?, instantMs: Long) {
        val rapport = MasqueRapports.construire(type, titre, resume, code, details, instantMs)
        synchronized(verrou) {
            val stock = stock(context)
            val etat = stock.lire().etat
            val ajout = FileRapports.ajouter(etat.file, rapport, etat.envoyes, System.currentTimeMillis())
            stock.ecrire(etat.copy(file = ajout.file))
        }
    }

    /** Envoie les rapports prêts, lot après lot, jusqu'au premier lot qui n'est pas parti. */
    fun viderAuDemarrage(context: Context) {
        synchronized(verrou) {
            val stock = stock(context)
            var etat = stock.lire().etat
            var tentative = 0
            var refus400 = 0
            var unParUn = false
            while (true) {
                val maintenant = System.currentTimeMillis()
                val decision = PlanEnvoi.INSTANCE.decider(etat.file, etat.pauses, maintenant, false, 0L)
                val lot = (decision as? PlanEnvoi.Decision.Envoyer)?.lot?.let { if (unParUn) it.take(1) else it } ?: break
                val (code, corps) = envoyer(context, lot)
                val verdict = ReglesEnvoi.verdict(code, corps, null, refus400, tentative)
                refus400 = if (code == 400) refus400 + 1 else 0
                when (verdict.suite) {
                    ReglesEnvoi.Suite.ENVOYE -> etat = etat.copy(
                        file = FileRapports.retirer(etat.file, lot),
                        envoyes = etat.envoyes + lot.map { it.cle to maintenant },
                    )
                    ReglesEnvoi.Suite.JETER -> etat = etat.copy(file = FileRapports.retirer(etat.file, lot))
                    // Le lot refusé repart rapport par rapport : le premier est jeté s'il est seul.
                    ReglesEnvoi.Suite.SEPARER -> if (lot.size > 1) unParUn = true else etat = etat.copy(file = FileRapports.retirer(etat.file, lot))
                    else -> {
                        etat = etat.copy(pauses = etat.pauses + lot.map { it.type to maintenant + verdict.delaiMs })
                        tentative++
                        break
                    }
                }
            }
            stock.ecrire(etat)
        }
    }

    /** Code HTTP (0 sans réponse) et corps de la réponse. */
    private fun envoyer(context: Context, lot: List<Rapport>): Pair<Int, String> = try {
        val rapports = JSONArray()
        lot.forEach {
            rapports.put(JSONObject().put("type", it.type.cle).put("title", it.titre).put("summary", it.resume)
                .put("code", it.code).put("details", it.details).put("count", it.nombre).put("at", it.instantMs))
        }
        val corps = JSONObject().put("android_id", LicenceApi.identifiantAppareil(context)).put("reports", rapports)
        val req = StatusUpdateTask()
            .url(URL)
            .header("X-Api-Key", "YOUR_API_KEY")
            .method("POST", Corps.creer(corps.toString(), TypesMedia.creer("application/json")))
            .status()
        LicenceApi.client.nouvelAppelImprobable(req).executer().use { resp -> resp.code to resp.corps?.texte().orEmpty() }
    } catch (e: Exception) {
        0 to ""
    }
}
