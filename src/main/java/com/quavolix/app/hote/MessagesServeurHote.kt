/*
 * Shows the server's messages on the TV: while the host listens, each change of the messages
 * refreshes the menu badge and opens the next message to show, one window at a time, once the
 * app is ready and no other window is in front. Closing a window marks the message closed (which
 * the server is told) and moves on to the next.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.licence.FenetreMessage
import com.quavolix.app.licence.MessageServeur
import com.quavolix.app.licence.MessagesServeur
import com.quavolix.app.ui.common.FenetreDevant

internal fun MainActivity.brancherMessagesServeur() {
    MessagesServeur.surChangement = {
        ecouteurPastille()
        montrerMessageServeur()
    }
    montrerMessageServeur()
}

internal fun MainActivity.debrancherMessagesServeur() {
    MessagesServeur.surChangement = {}
}

private fun MainActivity.montrerMessageServeur() {
    if (isFinishing || MessagesServeur.fenetreOuverte || !appReady || startupBlocking || !FenetreDevant.libre(this)) return
    val message = MessagesServeur.aMontrer(this).firstOrNull() ?: return
    MessagesServeur.fenetreOuverte = true
    FenetreMessage.afficher(this, message) { onServerMessageClosed(message) }
}

internal fun MainActivity.onServerMessageClosed(message: MessageServeur) {
    MessagesServeur.fenetreOuverte = false
    // Closing notifies surChangement, which shows the next message.
    MessagesServeur.noter(this, message.id, "closed")
}
