/*
 * Provides stateless checks on backup files. compare() reads a written file back and reports how
 * it differs from the bytes that were meant to be written, as translated text. fitsReadLimit() and
 * sheetsFull() test sizes against fixed limits of 96 MiB and 48 MiB.
 */
package com.quavolix.app.backup;

import com.quavolix.app.i18n.Tr;

import java.io.IOException;
import java.io.InputStream;

public final class BackupChecks {

    public static final long MAX_SHEETS_BYTES = 48L * 1024 * 1024;

    private BackupChecks() {
    }

    /**
     * Compare le fichier relu avec les octets écrits ; renvoie le message d'écart, ou null s'ils sont identiques.
     */
    public static final String compare(byte[] expected, InputStream reread) throws IOException {
        byte[] buffer = new byte[65536];
        long compared = 0L;
        boolean identical = true;
        while (true) {
            int read = reread.read(buffer);
            if (read < 0) {
                break;
            }
            if (identical) {
                // Once the stream goes past the expected length, identical is set to false but
                // reading goes on so that compared counts every byte. For example, 10 expected and
                // 12 read yields "12 octets au lieu de 10".
                if (compared + read <= expected.length) {
                    for (int i = 0; i < read; i++) {
                        if (buffer[i] != expected[(int) (compared + i)]) {
                            identical = false;
                            break;
                        }
                    }
                } else {
                    identical = false;
                }
            }
            compared += read;
        }
        // A length mismatch is reported before a content mismatch, so a file that is both short
        // and different only gets the length message.
        if (compared != expected.length) {
            return Tr.INSTANCE.f("fichier relu incomplet (%1$d octets au lieu de %2$d)", Long.valueOf(compared), expected.length);
        }
        if (!identical) {
            return Tr.INSTANCE.t("fichier relu différent de celui écrit");
        }
        return null;
    }

    public static final boolean fitsReadLimit(int size) {
        return size <= 96 * 1024 * 1024;
    }

    /**
     * This uses the same 48 MiB as MAX_SHEETS_BYTES, and the bound is inclusive: exactly 50331648
     * bytes already counts as full.
     */
    public static final boolean sheetsFull(long sheetsBytes) {
        return sheetsBytes >= 48L * 1024 * 1024;
    }

    public static final BackupChecks INSTANCE = new BackupChecks();
}
