package unnamed;

/**
 * Builder that produces a {@link FrozenList} from its backing array.
 */
public final class ArrayBackedTask extends ArrayBuilder {
	public final FrozenList build() {
		forceCopy = true;
		return FrozenLists.fromArray(size, contents);
	}

	public ArrayBackedTask(int capacity) {
		super(capacity);
	}
}
