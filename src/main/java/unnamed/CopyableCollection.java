package unnamed;

/** A collection that copies its elements into an array from an offset and returns the offset after them. */
public interface CopyableCollection {
    int copyIntoArray(int offset, Object[] target);
}
