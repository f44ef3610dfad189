package com.quavolix.app.backup

/** Où en est une action de sauvegarde. */
interface BackupEtat {
    fun encours(action: String, progres: Float? = null)
    fun ok(message: String)
    fun attention(message: String)
    fun echec(message: String)
}
