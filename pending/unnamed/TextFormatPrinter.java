/*
 * Renders an object's fields as indented text lines by reflecting over its getters.
 * appendMessageFields decides which getters count as fields and whether each one is set.
 * appendField writes one name and value, recursing into lists, maps, map entries and nested Input
 * objects with two more spaces of indent. appendIndent supplies the leading spaces from the shared
 * INDENT_SPACES buffer, which must stay filled with spaces.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import kotlin.text.Charsets;

public abstract class TextFormatPrinter {
    public static final char[] INDENT_SPACES = new char[80];

    static {
        Arrays.fill(INDENT_SPACES, ' ');
    }

    public static void appendField(StringBuilder sb, int i, String str, Object obj) {
        // A List or Map writes no header of its own: each element or entry is printed as a
        // separate field under the same name and indent.
        if (obj instanceof List) {
            for (Object appendField : (List) obj) {
                appendField(sb, i, str, appendField);
            }
        } else if (obj instanceof Map) {
            for (Map.Entry appendField2 : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                appendField(sb, i, str, appendField2);
            }
        } else {
            sb.append('\n');
            appendIndent(sb, i);
            if (!str.isEmpty()) {
                // Converts the camel-case name to lower snake case, e.g. "tagName" becomes
                // "tag_name" and "URL" becomes "u_r_l"; an empty name is written as is.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(Character.toLowerCase(str.charAt(0)));
                for (int i2 = 1; i2 < str.length(); i2++) {
                    char charAt = str.charAt(i2);
                    if (Character.isUpperCase(charAt)) {
                        stringBuilder.append("_");
                    }
                    stringBuilder.append(Character.toLowerCase(charAt));
                }
                str = stringBuilder.toString();
            }
            sb.append(str);
            if (obj instanceof String) {
                sb.append(": \"");
                LiteralByteSequence empty = ByteSequence.EMPTY;
                // The string is encoded with Charsets.UTF_8 and passed through hq0.G as a byte
                // sequence, so String and ByteSequence values are written the same way.
                sb.append(hq0.G(new LiteralByteSequence(((String) obj).getBytes(Charsets.UTF_8))));
                sb.append('\"');
            } else if (obj instanceof ByteSequence) {
                sb.append(": \"");
                sb.append(hq0.G((ByteSequence) obj));
                sb.append('\"');
            } else if (obj instanceof Input) {
                sb.append(" {");
                appendMessageFields((Input) obj, sb, i + 2);
                sb.append("\n");
                appendIndent(sb, i);
                sb.append("}");
            } else if (obj instanceof Map.Entry) {
                // A map entry prints as a nested block with a key field and a value field, each
                // two spaces deeper.
                int i3 = i + 2;
                sb.append(" {");
                Map.Entry entry = (Map.Entry) obj;
                appendField(sb, i3, "key", entry.getKey());
                appendField(sb, i3, "value", entry.getValue());
                sb.append("\n");
                appendIndent(sb, i);
                sb.append("}");
            } else {
                sb.append(": ");
                sb.append(obj);
            }
        }
    }

    public static void appendMessageFields(Input input, StringBuilder stringBuilder, int i) {
        // Setter names only need to exist, so any non-static setter counts; has and get methods
        // must also be public and take no arguments.
        Set hashSet = new HashSet();
        Map hashMap = new HashMap();
        // A TreeMap keeps getters sorted by name, so fields print in alphabetical order of their
        // getter rather than in declaration order.
        Map treeMap = new TreeMap();
        for (Method method : input.getClass().getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getName().length() >= 3) {
                if (method.getName().startsWith("set")) {
                    hashSet.add(method.getName());
                } else if (Modifier.isPublic(method.getModifiers()) && method.getParameterTypes().length == 0) {
                    if (method.getName().startsWith("has")) {
                        hashMap.put(method.getName(), method);
                    } else if (method.getName().startsWith("get")) {
                        treeMap.put(method.getName(), method);
                    }
                }
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) treeMap.entrySet()) {
            String str = (String) entry.getKey();
            String substring = str.substring(3);
            // A getter such as getTagsList that returns List prints as repeated field "tags".
            // Names ending in OrBuilderList, or exactly "List", skip this path and fall through to
            // the setter check.
            if (substring.endsWith("List") && !substring.endsWith("OrBuilderList")
                    && !substring.equals("List")) {
                Method method5 = (Method) entry.getValue();
                if (method5 != null && method5.getReturnType().equals(List.class)) {
                    appendField(stringBuilder, i,
                            substring.substring(0, substring.length() - 4),
                            Input.invokeMethod(method5, input));
                    continue;
                }
            }
            if (substring.endsWith("Map") && !substring.equals("Map")) {
                Method method4 = (Method) entry.getValue();
                // Map getters must also be public and not marked Deprecated; getLabelsMap prints
                // its entries under "labels".
                if (method4 != null && method4.getReturnType().equals(Map.class)
                        && !method4.isAnnotationPresent(Deprecated.class)
                        && Modifier.isPublic(method4.getModifiers())) {
                    appendField(stringBuilder, i,
                            substring.substring(0, substring.length() - 3),
                            Input.invokeMethod(method4, input));
                    continue;
                }
            }
            // Other getters are fields only when a matching setter exists; getNameBytes is skipped
            // when getName also exists, leaving only one of the pair.
            if (hashSet.contains("set".concat(String.valueOf(substring)))
                    && (!substring.endsWith("Bytes")
                    || !treeMap.containsKey(
                    "get".concat(String.valueOf(substring.substring(0, substring.length() - 5)))))) {
                Method method2 = (Method) entry.getValue();
                Method method3 = (Method) hashMap.get("has".concat(String.valueOf(substring)));
                if (method2 != null) {
                    Object value = Input.invokeMethod(method2, input);
                    boolean z;
                    if (method3 == null) {
                        // Without a "has" method, a field is printed only when it differs from its default.
                        if (value instanceof Boolean) {
                            z = ((Boolean) value).booleanValue();
                        } else if (value instanceof Integer) {
                            z = ((Integer) value).intValue() != 0;
                        } else if (value instanceof Float) {
                            // Raw bits are compared, so -0.0 counts as set while +0.0 does not,
                            // and NaN also counts as set.
                            z = Float.floatToRawIntBits(((Float) value).floatValue()) != 0;
                        } else if (value instanceof Double) {
                            z = Double.doubleToRawLongBits(
                                    ((Double) value).doubleValue()) != 0;
                        } else if (value instanceof String) {
                            z = !value.equals("");
                        } else if (value instanceof ByteSequence) {
                            z = !value.equals(ByteSequence.EMPTY);
                        } else if (value instanceof BaseInput) {
                            // A nested BaseInput counts as set unless it is the very object that
                            // dispatch(6, null) returns; the comparison is by reference.
                            z = value != (Input) ((Input) value).dispatch(6, null);
                        } else if (value instanceof Enum) {
                            z = ((Enum) value).ordinal() != 0;
                        } else {
                            z = true;
                        }
                    } else {
                        // With a has method, its Boolean result alone decides presence, even when
                        // the value equals its default.
                        z = ((Boolean) Input.invokeMethod(method3, input)).booleanValue();
                    }
                    if (z) {
                        appendField(stringBuilder, i, substring, value);
                    }
                }
            }
        }
    }

    public static void appendIndent(StringBuilder stringBuilder, int i) {
        // Appends in chunks of at most 80 spaces, e.g. 170 gives 80, 80 and 10; zero or a negative
        // count appends nothing.
        while (i > 0) {
            int i2 = 80;
            if (i <= 80) {
                i2 = i;
            }
            stringBuilder.append(INDENT_SPACES, 0, i2);
            i -= i2;
        }
    }
}
