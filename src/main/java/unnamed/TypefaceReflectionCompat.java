/*
 * Builds a Typeface from a single font family through a reflected static Typeface factory.
 * findCreateFromFamiliesMethod resolves that method and makes it accessible, and
 * createFromFamilies wraps the family in a one-element array of fontFamilyClass and invokes the
 * method.
 */
package unnamed;

import android.graphics.Typeface;
import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TypefaceReflectionCompat extends TypefaceCompatApi26Impl {
    @Override
    public final Typeface createFromFamilies(Object obj) {
        try {
            // The reflected method takes an array of families, so a typed array of length one is
            // built instead of passing obj directly.
            Object newInstance = Array.newInstance(fontFamilyClass, 1);
            Array.set(newInstance, 0, obj);
            // The null receiver makes this a static call, with "sans-serif" as the fallback family
            // and -1 for both int arguments; reflection failures are rethrown unchecked.
            return (Typeface) createFromFamiliesMethod.invoke(null, newInstance, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    // Looks up the hidden Typeface.createFromFamiliesWithDefault(families[], String, int, int) method.
    @Override
    public final Method findCreateFromFamiliesMethod(Class cls) throws NoSuchMethodException {
        Class intType = Integer.TYPE;
        // The first parameter type is the array class of cls, taken from a throwaway length-one
        // array, so it matches the families[] signature.
        Method declaredMethod = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(cls, 1).getClass(), String.class, intType, intType);
        declaredMethod.setAccessible(true);
        return declaredMethod;
    }
}
