/*
 * Shows the person's message box as a list: the messages are read with BoiteMessages.lister inside
 * cadre.enFond, then the views are rebuilt inside cadre.surEcran, with new messages above those
 * already read as split by RegleMessagesClient.groupes. Each row opens a dialog through
 * ouvrirMessage, which marks the message read, may add subscription and server details, and lets
 * the person delete it. Every way out of that dialog calls remplir, so the list is redrawn from
 * the box each time. A failed read is logged through Erreurs.noter and shown as an empty box.
 */
package com.quavolix.app.telephone.pages.plus

import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.MessageServeur
import com.quavolix.app.licence.MessagesServeur
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messages.VisibiliteMessages
import com.quavolix.app.messagesclient.BoiteMessages
import com.quavolix.app.messagesclient.MessageClient
import com.quavolix.app.messagesclient.OrigineMessage
import com.quavolix.app.messagesclient.RegleMessagesClient
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.ui.common.DialogButtons

/** Page messages : messages de la personne, nouveaux puis déjà lus. */
class PageMessages(telephone: CadreTelephone) : PageListe(telephone) {
    override val titre get() = Tr.t("Messages")
    override val couleur = RegleTheme.Rubrique.MESSAGES
    override val forme = Icone.Forme.MESSAGES

    /** Vrai = montrer les messages reçus (plutôt que le journal d'items). */
    private var recus = runCatching { MessagesServeur.nonFermes(telephone.activity) > 0 }
        .getOrElse { Erreurs.noter("telephone", "compter les messages reçus", it); false }

    /**
     * This is the single entry point for drawing the page, and the dialog callbacks call it again
     * to redraw after a read or delete.
     */
    override fun remplir() {
        remplirMessagesDeLaPersonne()
    }

    /** Journal d'items et messages reçus du serveur, avec bascule entre les deux. */
    private fun remplirJournalEtRecus() {
        // L'affichage se fait ensuite dans surEcran.
        val items = runCatching {
            ActivityLog(cadre.activity).read().filter { !it.event.error && VisibiliteMessages.affiche(it.event.name) }
        }.getOrElse { Erreurs.noter("telephone", "lire les messages", it); emptyList<ActivityLog.Entry>() }
        val envoyes = runCatching { MessagesServeur.historique(cadre.activity) }
            .getOrElse { Erreurs.noter("telephone", "lire les messages reçus", it); emptyList<MessageServeur>() }
        cadre.surEcran {
            if (liberee) return@surEcran
            contenu.removeAllViews()
            // Bascule entre le journal d'items et les messages reçus.
            val rangee = kit.rangee()
            rangee.addView(
                kit.pastille(Tr.t("Messages"), !recus) { recus = false; remplir() },
                kit.lpMarges(-2, kit.dp(40), 0, 0, 8)
            )
            rangee.addView(
                kit.pastille(Tr.t("Reçus"), recus) { recus = true; remplir() },
                kit.lp(-2, kit.dp(40))
            )
            contenu.addView(rangee, kit.lpMarges(-1, -2, 0, 0, 0, 8))
            val (titre, lignes) = if (recus) {
                if (envoyes.isEmpty()) contenu.addView(Commun.vide(kit, Tr.t("Aucun message reçu.")))
                Tr.t("Reçus") to envoyes.map { m ->
                    Commun.ligne(kit, m.titre, m.date + "\n" + m.texte) {
                        DialogButtons.builder(cadre.activity).setTitle(m.titre).setMessage(m.texte)
                            .setPositiveButton(Tr.t("Fermer")) { _, _ -> MessagesServeur.noter(cadre.activity, m.id, "closed") }
                            .show()
                    }
                }
            } else {
                if (items.isEmpty()) contenu.addView(Commun.vide(kit, Tr.t("Aucun message.")))
                Tr.t("Messages") to items.map { entry ->
                    Commun.ligne(kit, Tr.t(entry.event.title), Commun.date(entry.time) + " " + Commun.heure(entry.time)) {
                        // Aucune action au toucher.
                    }
                }
            }
            section(titre, lignes)
        }
    }

    private fun remplirMessagesDeLaPersonne() {
        // If listing fails, the error is logged and the empty list takes the normal empty path, so
        // the page still draws.
        cadre.enFond {
            val messages = runCatching { BoiteMessages.lister(cadre.activity) }
                .getOrElse { Erreurs.noter("telephone", "lire les messages", it); emptyList<MessageClient>() }
            cadre.surEcran {
                // If liberee is set when this callback runs, nothing is drawn.
                if (liberee) return@surEcran
                // The old rows are cleared first because remplir runs again after every dialog,
                // and the new rows would otherwise pile up under the old ones.
                contenu.removeAllViews()
                // The placeholder only shows when there are no messages at all. Both groups are
                // then empty, so no section follows it.
                if (messages.isEmpty()) {
                    contenu.addView(Commun.vide(kit, Tr.t("Rien de nouveau, tout va bien !")))
                }
                val groupes = RegleMessagesClient.groupes(messages)
                if (groupes.nouveaux.isNotEmpty()) {
                    // The title carries the count, so three unread messages give "Nouveaux (3)"
                    // after translation. An empty group adds no section.
                    section(Tr.f("Nouveaux (%1\$d)", groupes.nouveaux.size), groupes.nouveaux.map { ligneMessage(it) })
                }
                if (groupes.lus.isNotEmpty()) {
                    section(Tr.t("Déjà lus"), groupes.lus.map { ligneMessage(it) })
                }
            }
        }
    }

    /**
     * Unread messages get a "● " in front of the title. The second line is the translated origin,
     * a " · " and a date written from the message instant against the current time.
     */
    private fun ligneMessage(client: MessageClient): LinearLayout =
        Commun.ligne(
            kit,
            (if (client.lu) "" else "● ") + client.titre,
            Tr.t(client.origine.texte) + " · " +
                RegleMessagesClient.dateEcrite(client.instantMs, System.currentTimeMillis())
        ) { ouvrirMessage(client) }

    private fun ouvrirMessage(client: MessageClient) {
        // The message is marked read as soon as it opens, before any button, so the redraw that
        // follows any dialog exit already sees the new state.
        BoiteMessages.marquerLu(cadre.activity, client.id)
        // Pour un message du fournisseur : rappel de l'abonnement et du serveur concernés.
        var details = ""
        // Only provider messages get the extra lines naming the subscription and, when known, the
        // server.
        if (client.origine == OrigineMessage.FOURNISSEUR) {
            val contact = Tr.t("Contactez le fournisseur de cet abonnement :")
            val abonnement = Tr.t("Abonnement")
            // A blank server counts as absent, so a value of "  " leaves out the Serveur line
            // entirely.
            val serveur = client.serveur?.takeIf { !it.isBlank() }
            val ligneServeur = if (serveur != null) "\n" + Tr.t("Serveur") + " : " + serveur else ""
            // A null subscription still prints the "Abonnement : " label, followed by nothing.
            details = "\n\n" + contact + "\n" + abonnement + " : " + (client.abonnement ?: "") + ligneServeur
        }
        DialogButtons.builder(cadre.activity)
            .setTitle(client.titre)
            .setMessage(Tr.t(client.origine.texte) + "\n\n" + client.texte + details)
            .setPositiveButton(Tr.t("J’ai compris")) { _, _ -> remplir() }
            .setNegativeButton(Tr.t("Supprimer le message")) { _, _ ->
                BoiteMessages.supprimer(cadre.activity, client.id)
                // The message is removed from the box before the redraw, so its row disappears
                // from the rebuilt list.
                remplir()
            }
            .setOnCancelListener { remplir() }
            .show()
    }
}
