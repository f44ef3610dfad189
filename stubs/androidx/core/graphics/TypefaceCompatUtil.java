// Stand-in for androidx.core's TypefaceCompatUtil (not served here): a temporary file in the cache
// folder for a font, and the copy of a raw font resource into it.
package androidx.core.graphics;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TypefaceCompatUtil {
    private TypefaceCompatUtil() {
    }

    /** Null when no file can be made. */
    public static File getTempFile(Context context) {
        try {
            return File.createTempFile(".font", null, context.getCacheDir());
        } catch (IOException e) {
            return null;
        }
    }

    /** False when reading the resource or writing the file fails. */
    public static boolean copyToFile(File file, Resources resources, int id) {
        try (InputStream in = resources.openRawResource(id); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
