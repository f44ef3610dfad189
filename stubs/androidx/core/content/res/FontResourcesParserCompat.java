// Stand-in for androidx.core's FontResourcesParserCompat (not served here): the entries of a font
// family resource, a font file with its weight and italic flag, or a family of such files.
package androidx.core.content.res;

public final class FontResourcesParserCompat {
    private FontResourcesParserCompat() {
    }

    public static final class FontFileResourceEntry {
        public int weight;
        public boolean italic;
    }

    public static final class FontFamilyFilesResourceEntry {
    }
}
