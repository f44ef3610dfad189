/*
 * Opens a guide stream with the right decoder by peeking at its first two bytes. A GZIP signature
 * gets a GZIPInputStream with a 64 KiB buffer. A ZIP signature is advanced to its first file,
 * which must end in .xml. Anything else is returned raw unless the caller flags it as gzip.
 */
package com.quavolix.app.epgcore.internal

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/**
 * Ouvre le flux de guide selon ses premiers octets : GZIP, ZIP contenant un XML, ou flux brut
 * (décompressé en GZIP seulement si l'appelant l'indique).
 */
internal object FluxGuide {

    fun ouvrir(brut: BufferedInputStream, fichierGz: Boolean = false): InputStream {
        brut.mark(4)
        val b0 = brut.read()
        val b1 = brut.read()
        // Rewinding to the mark means the returned stream starts at byte 0. A stream shorter than
        // two bytes reads -1 and falls through to the later branches.
        brut.reset()
        return when {
            b0 == 0x1f && b1 == 0x8b -> GZIPInputStream(brut, 64 * 1024)
            b0 == 'P'.code && b1 == 'K'.code -> premierXmlDuZip(brut)
            fichierGz -> GZIPInputStream(brut, 64 * 1024)
            else -> brut
        }
    }

    /** Avance jusqu'à la première entrée qui n'est pas un dossier ; elle doit être un fichier XML. */
    fun premierXmlDuZip(flux: InputStream): InputStream {
        val zip = ZipInputStream(flux)
        var entree = zip.nextEntry
        while (entree?.isDirectory == true) entree = zip.nextEntry
        if (entree?.name?.lowercase()?.endsWith(".xml") == true) return zip
        throw ZipSansXml()
    }

    internal class ZipSansXml : IOException("archive sans fichier XML")
}
