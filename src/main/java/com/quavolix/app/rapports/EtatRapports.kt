package com.quavolix.app.rapports

/**
 * État des rapports : la file en attente, le suivi anti-spam, et les pauses par type.
 */
data class EtatRapports(
    /** File des rapports en attente d'envoi. */
    val file: List<Rapport> = emptyList(),
    /** anti-spam des erreurs : clé (titre|code) -> instant de dernier envoi. */
    val envoyes: Map<String, Long> = emptyMap(),
    /** Type -> instant associé à la pause de ce type. */
    val pauses: Map<TypeRapport, Long> = emptyMap(),
)
