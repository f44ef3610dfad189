/*
 * Holds English text about sending messages to the dashboard: a note on how sending now behaves,
 * and a journal entry title with its description of pauses, resumes, refusals and drops.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnRapports0080Kt {
    private static final Map<String, String> EN_RAPPORTS_0080 = Ranges.mapOf(
            new Pair("Messages : l\u2019envoi vers le tableau de bord est r\u00e9\u00e9crit : plus aucun message n\u2019est perdu en silence, et chaque pause ou refus est not\u00e9 dans Messages.", "Messages: sending to the dashboard has been rewritten: no message is lost silently any more, and every pause or refusal is recorded in Messages."),
            new Pair("Envoi des rapports", "Sending reports"),
            new Pair("Ce que fait l\u2019envoi des messages vers le tableau de bord de Sowedo : pause, reprise, rapport refus\u00e9 ou jet\u00e9. D\u00e9tail ci-dessous.", "What the sending of messages to the Brightlane dashboard is doing: pause, resume, report refused or dropped. Details below.")
    );

    public static final Map<String, String> getEN_RAPPORTS_0080() {
        return EN_RAPPORTS_0080;
    }
}
