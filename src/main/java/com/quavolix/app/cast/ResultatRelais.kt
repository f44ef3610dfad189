/*
 * Handles the load result from the television. It marks acceptance when the code from
 * resultat.status.statusCode is zero or less and logs a refusal when the MKV relay is involved. It
 * always counts down fini, so the thread waiting on the latch resumes.
 */
package com.quavolix.app.cast

import com.quavolix.app.messages.ActivityLog
import java.util.concurrent.CountDownLatch
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback
import unnamed.BoolBox
/**
 * Réponse de la télé au chargement du média : retient si elle l'a accepté, trace un refus quand le
 * relais MKV est en jeu, puis libère l'attente.
 */
class ResultatRelais(
    private val accepte: BoolBox,
    private val relais: Boolean,
    private val envoi: CastEnvoi,
    private val fini: CountDownLatch,
    private val hls: Boolean,
) : ResultCallback<MediaChannelResult> {
    override fun onResult(resultat: MediaChannelResult) {
        accepte.value = resultat.status.statusCode <= 0
        if (relais && !accepte.value) {
            // Le constat ne doit jamais empêcher de libérer l'attente : ses erreurs sont ignorées.
            runCatching {
                ActivityLog(envoi.activite).record(
                    ActivityLog.Event.ENVOI_TELE,
                    "Relais MKV : la télé refuse ${if (hls) "la liste" else "le film d'un seul bloc"} · code ${resultat.status.statusCode}",
                )
            }
        }
        // Reached whether or not logging fails, because the log call is wrapped in runCatching.
        fini.countDown()
    }
}
