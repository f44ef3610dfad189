/*
 * The screen that runs one voice dictation: it starts the system speech recognizer with
 * Dictee's intent, turns the first transcription into a search phrase, hands it (or null) to the
 * waiting callback, clears that callback and closes.
 */
package com.quavolix.app.voix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent

/** La dictée en cours : la reconnaissance vocale du système, puis le retour à l'appelant. */
class DicteeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen keeps waiting for the result already asked for.
        if (savedInstanceState != null) return
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Dictee.INSTANCE.`intentReconnaissance$app`(), DEMANDE)
        } catch (e: Throwable) {
            rendre(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != DEMANDE) return
        val brut = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        rendre(if (resultCode == RESULT_OK) Dictee.INSTANCE.`phraseDeRecherche$app`(brut) else null)
    }

    private fun rendre(phrase: String?) {
        val retour = Dictee.INSTANCE.`getRetour$app`()
        Dictee.INSTANCE.`setRetour$app`(null)
        retour?.invoke(phrase)
        finish()
    }

    private companion object {
        const val DEMANDE = 7
    }
}
