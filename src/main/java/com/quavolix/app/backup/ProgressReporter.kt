package com.quavolix.app.backup

/**
 * Signale l'avancée de chaque étape d'une sauvegarde.
 */
interface ProgressReporter {
    /** L'étape démarre. */
    fun running(step: BackupProgress.Step)

    /** L'étape a réussi, avec un détail du résultat. */
    fun done(step: BackupProgress.Step, detail: String = "")

    /** L'étape a échoué, avec un message d'erreur. */
    fun failed(step: BackupProgress.Step, message: String)
}
