/*
 * Declares the operations of a Kotlin reflected callable: calling it with positional arguments or
 * with a parameter map, and reading its parameters, return type, type parameters, visibility and
 * modality.
 */
package unnamed;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;
import kotlin.reflect.KVisibility;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends KAnnotatedElement {
    Object call(Object... objArr);

    Object callBy(Map map);

    List getParameters();

    KType getReturnType();

    List getTypeParameters();

    KVisibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
