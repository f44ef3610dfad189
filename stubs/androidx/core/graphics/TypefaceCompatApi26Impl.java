// Stand-in for androidx.core's TypefaceCompatApi26Impl, which no registry here serves: the platform
// FontFamily class and the hidden Typeface factory over it, both found by reflection (null when absent).
package androidx.core.graphics;

import android.graphics.Typeface;
import java.lang.reflect.Method;

public abstract class TypefaceCompatApi26Impl {
    protected final Class<?> fontFamilyClass;
    protected final Method createFromFamiliesMethod;

    protected TypefaceCompatApi26Impl() {
        Class<?> family;
        Method create;
        try {
            family = Class.forName("android.graphics.FontFamily");
            create = findCreateFromFamiliesMethod(family);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            family = null;
            create = null;
        }
        fontFamilyClass = family;
        createFromFamiliesMethod = create;
    }

    protected abstract Typeface createFromFamilies(Object family);

    protected abstract Method findCreateFromFamiliesMethod(Class<?> fontFamily) throws NoSuchMethodException;
}
