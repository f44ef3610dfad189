/*
 * Static array helpers for byte, char, long and Object arrays: searching, copying, concatenating,
 * taking prefixes, joining into strings and converting to lists. No method keeps state. For zero
 * or one element, several return EmptyList.INSTANCE or a ArrayUtils.listOf list, building a
 * new ArrayList only for larger results. Invalid input goes through ErreurImpossible rather than a
 * direct throw, except single on an empty array.
 */
package unnamed;

import com.quavolix.app.metadata.CatalogKindFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.jvm.functions.Function1;

public abstract class ArrayUtilsBase {
    /**
     * The scan sets index to -1 when it reaches the end without a match, so the result only says
     * whether a position was found; an empty array gives false.
     */
    public static boolean contains(char[] chars, char element) {
        int length = chars.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                index = -1;
                break;
            }
            if (element == chars[index]) {
                break;
            }
            index++;
        }
        return index >= 0;
    }

    /**
     * Items are added in array order, and LinkedHashSet ignores repeats, so [a, b, a] leaves a
     * then b.
     */
    public static final void addAllTo(Object[] items, LinkedHashSet destination) {
        for (Object item : items) {
            destination.add(item);
        }
    }

    /**
     * Copies the half-open range [startIndex, endIndex), so 2 and 5 move three bytes to
     * destination starting at destinationOffset. System.arraycopy throws if either range falls
     * outside its array.
     */
    public static void copyBytes(int destinationOffset, int startIndex, int endIndex, byte[] source, byte[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyObjects(int destinationOffset, int startIndex, int endIndex, Object[] source, Object[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    /**
     * A null target is matched by reference against null slots, since calling equals on null would
     * fail. Otherwise the target's equals is called on each element. The first match's index is
     * returned, or -1.
     */
    public static int indexOf(Object[] items, Object obj) {
        int i = 0;
        if (obj == null) {
            int length = items.length;
            while (i < length) {
                if (items[i] == null) {
                    return i;
                }
                i++;
            }
            return -1;
        }
        int length2 = items.length;
        while (i < length2) {
            if (obj.equals(items[i])) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Bounds are checked here, so a negative or too large index yields null rather than an
     * exception.
     */
    public static Long longOrNull(long[] values, int index) {
        if (index < 0 || index >= values.length) {
            return null;
        }
        return Long.valueOf(values[index]);
    }

    /**
     * toIndex and the array length go to checkToIndex before Arrays.copyOfRange copies [fromIndex,
     * toIndex).
     */
    public static byte[] copyRangeBytes(byte[] bytes, int fromIndex, int toIndex) {
        kotlin.collections.ArraysKt.copyOfRangeToIndexCheck(toIndex, bytes.length);
        return Arrays.copyOfRange(bytes, fromIndex, toIndex);
    }

    /**
     * With five bytes, count 3 copies the first three into a list sized 3, and count 1 gives a
     * single-element list. Count 5 or more copies all five, and count 0 or an empty array returns
     * EmptyList.INSTANCE. A negative count goes to failArgument, and null is returned if that
     * call returns.
     */
    public static List takeBytes(byte[] bytes, int count) {
        if (count >= 0) {
            if (count != 0) {
                int length = bytes.length;
                int index = 0;
                if (count < length) {
                    if (count == 1) {
                        return ArrayUtils.listOf(bytes[0]);
                    }
                    ArrayList list = new ArrayList<>(count);
                    int taken = 0;
                    for (; index < length; index++) {
                        list.add(Byte.valueOf(bytes[index]));
                        // The pre-increment ends the loop right after the count-th byte is added.
                        if (++taken == count) {
                            break;
                        }
                    }
                    return list;
                }
                if (length != 0) {
                    if (length != 1) {
                        ArrayList list = new ArrayList<>(length);
                        for (; index < length; index++) {
                            list.add(Byte.valueOf(bytes[index]));
                        }
                        return list;
                    }
                    return ArrayUtils.listOf(bytes[0]);
                }
            }
            return EmptyList.INSTANCE;
        }
        ErreurImpossible.throwIllegalArgument("Requested element count " + count + " is less than zero.");
        return null;
    }

    public static void fillZero(byte[] bytes) {
        int length = bytes.length;
        Arrays.fill(bytes, 0, length, (byte) 0);
    }

    /**
     * Prefix, separator and postfix are all empty strings, so the transformed elements are run
     * together: "a" and "b" give "ab".
     */
    public static String joinBytes(byte[] bytes, Function1 transform) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append((CharSequence) "");
        int count = 0;
        for (byte element : bytes) {
            if (++count > 1) {
                stringBuilder.append((CharSequence) "");
            }
            stringBuilder.append((CharSequence) transform.invoke(Byte.valueOf(element)));
        }
        stringBuilder.append((CharSequence) "");
        return stringBuilder.toString();
    }

    /**
     * An empty array throws NoSuchElementException. Two or more elements go to
     * ErreurImpossible.throwIllegalState instead, and '\0' is returned only if that call returns.
     */
    public static char single(char[] chars) {
        int size = chars.length;
        if (size == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        if (size == 1) {
            return chars[0];
        }
        ErreurImpossible.throwIllegalState("Array has more than one element.");
        return '\0';
    }

    // Bit 0x1 of defaults selects ", " as separator, bit 0x20 drops the transform.
    public static String joinObjects(Object[] items, CatalogKindFunction transform, int defaults) throws IOException {
        // Without bit 0x1 the separator is "|". Defaults 0x21 give ", " with no transform;
        // defaults 0 give "|" with the given transform.
        String separator = (defaults & 1) != 0 ? ", " : "|";
        if ((defaults & 0x20) != 0) {
            transform = null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        ((Appendable) stringBuilder).append((CharSequence) "");
        int count = 0;
        for (Object element : items) {
            if (++count > 1) {
                ((Appendable) stringBuilder).append((CharSequence) separator);
            }
            // ElementAppender decides how each element is written and receives the possibly null
            // transform; an IOException from it propagates.
            kotlin.text.StringsKt.appendElement(stringBuilder, element, transform);
        }
        ((Appendable) stringBuilder).append((CharSequence) "");
        return stringBuilder.toString();
    }

    /**
     * Arrays.copyOf grows the first array with zeros to the combined length, then arraycopy
     * overwrites the tail: [1, 2] plus [3] gives [1, 2, 3].
     */
    public static byte[] concatBytes(byte[] bytes, byte[] elements) {
        int length = bytes.length;
        int length2 = elements.length;
        byte[] byteArrCopyOf = Arrays.copyOf(bytes, length + length2);
        System.arraycopy(elements, 0, byteArrCopyOf, length, length2);
        return byteArrCopyOf;
    }

    /**
     * The size comes from elements.size() before iterating, and this_size doubles as the write
     * position starting at items.length. If the list changes size during the call, the array
     * overflows or keeps null slots at the end.
     */
    public static Object[] plusList(Object[] items, List elements) {
        int this_size = items.length;
        Object[] objArrCopyOf = Arrays.copyOf(items, elements.size() + this_size);
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            objArrCopyOf[this_size] = it.next();
            this_size++;
        }
        return objArrCopyOf;
    }

    /**
     * Uses the same layout as concatBytes, with null padding before the second array is copied in.
     */
    public static Object[] concatObjects(Object[] items, Object[] elements) {
        int length = items.length;
        int length2 = elements.length;
        Object[] objArrCopyOf = Arrays.copyOf(items, length + length2);
        System.arraycopy(elements, 0, objArrCopyOf, length, length2);
        return objArrCopyOf;
    }

    /**
     * Zero and one element return the shared empty list or listOf. Larger arrays are copied into a
     * new ArrayList through an Arrays.asList view over items.
     */
    public static List asListFrom(Object[] items) {
        switch (items.length) {
            case 0:
                return EmptyList.INSTANCE;
            case 1:
                return ArrayUtils.listOf(items[0]);
            default:
                return new ArrayList(Arrays.asList(items));
        }
    }
}
