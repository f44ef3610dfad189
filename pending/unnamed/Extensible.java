package unnamed;

public interface Extensible {
    Extensible withExtension(ExtensionKey key);

    Extensible combine(Extensible other);

    ExtensionElement createAdapter(ExtensionKey key);

    Object process(Object initial, BiFunctionAction operation);
}
