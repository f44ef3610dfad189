package unnamed;

/* Always returns the value it was created with. */
public final class ValueSupplier implements InstanceProvider,
	ValueGetter {

	public final Object value;

	public ValueSupplier(Object obj) {
		this.value = obj;
	}

	@Override
	public final Object get() {
		return this.value;
	}
}
