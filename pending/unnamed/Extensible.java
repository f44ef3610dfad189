package unnamed;

import kotlin.jvm.functions.Function2;

public interface Extensible {
    Extensible withExtension(ExtensionKey key);

    Extensible combine(Extensible other);

    ExtensionElement createAdapter(ExtensionKey key);

    Object process(Object initial, Function2 operation);
}
