package com.quavolix.app.backup

import com.quavolix.app.i18n.Tr
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Enveloppe chiffrée (AES-GCM) des points de restauration quavoLix.
 *
 * FORMAT : `MAGIC(8) ‖ nonce(12) ‖ len_sceau(4, BE) ‖ sceau(len)` puis, à partir de
 * l'octet 24 + len, l'archive optionnelle des fiches jusqu'à la fin du fichier.
 * Le format `ETVRP002` n'a ni champ longueur ni fiches : le sceau va de l'octet 20
 * à la fin. L'AAD est le MAGIC suivi du nonce.
 */
object RestorePointCipher {

    /** Format v2 : sans champ longueur ni fiches. */
    private val magic = "ETVRP002".toByteArray(Charsets.US_ASCII)

    /** Format v3 : avec la longueur du sceau et les fiches films/séries ; même AAD que v2. */
    private val magicWithSheets = "ETVRP003".toByteArray(Charsets.US_ASCII)

    /** Format v4, celui qu'écrit [encrypt] ; fiches éventuelles à la suite. */
    private val magicActuel = "ETVRP004".toByteArray(Charsets.US_ASCII)

    /** Clé AES 256 bits : SHA-256 d'une chaîne fixe. */
    private val key: ByteArray by lazy {
        MessageDigest.getInstance("SHA-256").digest(
            "<restore-point-key-seed>".toByteArray(Charsets.UTF_8)
        )
    }

    fun encrypt(clair: ByteArray, sheets: ByteArray? = null): ByteArray {
        require(clair.isNotEmpty() && clair.size <= MAX_PLAIN_BYTES) {
            Tr.t("Configuration trop volumineuse.")
        }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv)
        )
        // Le nonce fait partie de l'AAD.
        c.updateAAD(magicActuel + iv)
        val sealed = c.doFinal(clair)
        return magicActuel + iv + sealed.size.intBytes() + sealed + (sheets ?: ByteArray(0))
    }

    /**
     * Le point sans son archive de fiches : un v4 reste en v4, un v3 redevient un v2.
     */
    fun configOnly(sealedFile: ByteArray): ByteArray {
        require(RestorePointCipher.isRestorePoint(sealedFile)) {
            Tr.t("Fichier de sauvegarde quavoLix non reconnu.")
        }
        if (!RestorePointCipher.hasSheets(sealedFile)) return sealedFile
        val sealedLen = RestorePointCipher.sealedLength(sealedFile)
        val core = sealedFile.copyOfRange(24, 24 + sealedLen)
        val iv = sealedFile.copyOfRange(8, 20)
        return if (RestorePointCipher.isNoSecrets(sealedFile)) {
            magicActuel + iv + sealedLen.intBytes() + core
        } else {
            magic + iv + core
        }
    }

    fun decrypt(sealedFile: ByteArray): ByteArray {
        require(isRestorePoint(sealedFile)) {
            Tr.t("Fichier de sauvegarde quavoLix non reconnu.")
        }
        val iv = sealedFile.copyOfRange(8, 20)
        val (magicAad, offset, sealedLen) = when {
            // v2 : pas de champ longueur, le sceau va jusqu'à la fin du fichier.
            sealedFile.copyOfRange(0, 8).contentEquals(magic) ->
                Triple(magic + iv, HEADER_BYTES, sealedFile.size - HEADER_BYTES)
            // v3 : même AAD que v2.
            sealedFile.copyOfRange(0, 8).contentEquals(magicWithSheets) ->
                Triple(magic + iv, 24, sealedLength(sealedFile))
            // v4 : l'AAD porte le MAGIC v4.
            else -> Triple(
                magicActuel + iv, 24, sealedLength(sealedFile)
            )
        }
        // Le sceau porte le tag GCM de 16 octets en plus du clair.
        require(sealedLen <= MAX_PLAIN_BYTES + 16) {
            Tr.t("Fichier de sauvegarde quavoLix non reconnu.")
        }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv)
        )
        c.updateAAD(magicAad)
        return c.doFinal(sealedFile, offset, sealedLen)
    }

    /**
     * Pourquoi un fichier n'est pas un point de restauration lisible : la phrase affichée.
     */
    fun diagnose(file: ByteArray): String {
        val taille = Tr.f(
            "%1\$.1f Mo", file.size / 1_048_576.0)
        val magic = String(file.copyOfRange(0, minOf(8, file.size)), Charsets.ISO_8859_1)
        val estRP = magic == "ETVRP003" || magic == "ETVRP004"
        return when {
            file.isEmpty() ->
                Tr.t("le fichier est vide (copie ratée ?)")
            magic.startsWith("ETVCFG") ->
                Tr.t("ancienne sauvegarde avec mot de passe (avant quavoLix 2.2.0) : plus lue ; refaites une sauvegarde")
            magic.startsWith("ETVRP") && magic != "ETVRP002" && !estRP ->
                Tr.t("sauvegarde d’une version plus récente d’quavoLix : installez la même version d’quavoLix sur cet appareil")
            estRP && file.size >= 24 && sealedLength(file) > file.size - 24 ->
                Tr.f(
                    "fichier incomplet (%1\$s) : la copie a été interrompue ; recopiez-le",
                    taille)
            magic.startsWith("ETVRP") && file.size <= 8 + 12 + 16 ->
                Tr.f("fichier incomplet (%1\$s) : recopiez-le", taille)
            else ->
                Tr.f(
                    "format inconnu (%1\$s, début « %2\$s ») : ce n’est pas un fichier .etv d’quavoLix",
                    taille,
                    magic.filter { c -> c.code in 32..126 })
        }
    }

    /** Le fichier est-il un point de restauration complet (MAGIC + nonce + tag au moins) ? */
    fun isRestorePoint(file: ByteArray): Boolean {
        if (file.size <= 8 + 12 + 16) return false
        val m = file.copyOfRange(0, 8)
        if (m.contentEquals(magic)) return true
        if (!m.contentEquals(magicWithSheets) && !m.contentEquals(magicActuel)) return false
        if (file.size < 24) return false
        val len = sealedLength(file)
        return len > 16 && len <= file.size - 24
    }

    /** Le fichier porte-t-il des fiches films/séries jointes (v3 ou v4) ? Suppose [isRestorePoint]. */
    fun hasSheets(file: ByteArray): Boolean {
        if (file.size <= 24) return false
        val m = file.copyOfRange(0, 8)
        if (m.contentEquals(magicWithSheets)) return true
        if (m.contentEquals(magicActuel)) return 24 + sealedLength(file) < file.size
        return false
    }

    /** Le fichier est-il au format v4 ? */
    fun isNoSecrets(file: ByteArray): Boolean =
        file.size >= 8 && file.copyOfRange(0, 8).contentEquals(magicActuel)

    /** Les octets de l'archive des fiches, ou null. Suppose [isRestorePoint]. */
    fun sheets(file: ByteArray): ByteArray? {
        if (!isRestorePoint(file) || !hasSheets(file)) return null
        val off = 24 + sealedLength(file)
        return if (off < file.size) file.copyOfRange(off, file.size) else null
    }

    private fun sealedLength(file: ByteArray): Int =
        ((file[20].toInt() and 0xFF) shl 24) or
            ((file[21].toInt() and 0xFF) shl 16) or
            ((file[22].toInt() and 0xFF) shl 8) or
            (file[23].toInt() and 0xFF)

    private fun Int.intBytes() = byteArrayOf(
        (this ushr 24).toByte(), (this ushr 16).toByte(), (this ushr 8).toByte(),
        this.toByte()
    )

    /** MAGIC(8) + nonce(12). */
    private const val HEADER_BYTES = 20
    const val MAX_PLAIN_BYTES = 4 * 1024 * 1024
    /** Taille maximale d'un fichier de point de restauration. */
    const val MAX_FILE_BYTES = 96 * 1024 * 1024
}
