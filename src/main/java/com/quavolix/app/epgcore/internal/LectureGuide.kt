/*
 * Stateless helpers that decide how guide loading reacts to failures and to partial results, so
 * they can be called in any order.
 */
package com.quavolix.app.epgcore.internal

import java.io.EOFException
import java.io.IOException
import java.util.zip.ZipException

const val TRUNCATED_MIN_PERCENT = 70L
const val TRUNCATED_OLD_GUIDE_MS = 172_800_000L

/** Délai avant une nouvelle tentative après un échec : court si l'échec est transitoire. */
fun failureRetryDelayMs(transitoire: Boolean): Long =
    if (transitoire) 60_000L else 2 * 3_600_000L

/** Vrai si le premier indicateur est levé, ou si le second l'est et que l'âge atteint 30 minutes. */
fun alternativesNeedWork(
    aDbCanaux: Boolean,
    enManque: Boolean,
    age: Long
): Boolean =
    aDbCanaux || (enManque && age >= 30 * 60_000L)

/** Vrai pour une IOException qui n'est ni une erreur d'archive, ni une fin de flux, ni une réponse HTTP 4xx. */
fun isTransientGuideFailure(e: Throwable): Boolean {
    if (e !is IOException || e is ZipException || e is EOFException) return false
    val message = e.message
    // A null message counts as transient, and the "HTTP 4" match is case-sensitive.
    return !(message != null && message.contains("HTTP 4", false))
}

/** Vrai si un guide tronqué mérite d'être gardé : assez complet ou l'ancien guide est trop vieux. */
fun keepTruncatedGuide(garde: Boolean, nbVides: Int, nbCanaux: Int = 0, age: Long = 0L): Boolean {
    if (garde && nbVides > 0) {
        // Without a channel count the ratio cannot be checked, so any positive nbVides is enough.
        if (nbCanaux <= 0) return true
        // Example: nbVides 7 with nbCanaux 10 gives 700 >= 700, so it is kept; 6 of 10 is kept
        // only if age exceeds 48 hours.
        return nbVides * 100L >= nbCanaux * TRUNCATED_MIN_PERCENT || age > TRUNCATED_OLD_GUIDE_MS
    }
    return false
}

/** Choisit l'indicateur de fusion selon que le guide est principal ou non. */
fun shouldMerge(commePrincipale: Boolean, tv: Boolean, needsMerge: Boolean): Boolean =
    if (commePrincipale) needsMerge else tv
