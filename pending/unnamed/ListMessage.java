/*
 * Message type with a start time, an end time and a repeated entry list, backed by a default
 * instance that the static block creates and registers.
 */
package unnamed;

public final class ListMessage extends Input {

	private int bitField;
	private long startTime;
	private long endTime;
	private ProtoList entries = EmptyProtoLists.EMPTY;

	private static final ListMessage DEFAULT_INSTANCE;
	static {
		ListMessage listMessage =
			new ListMessage();
		DEFAULT_INSTANCE = listMessage;
		registerDefaultInstance(ListMessage.class, listMessage);
	}

	public ListMessage() {
	}

	@Override
	public final Object dynamicMethod(int i, Input input) {
		// Arguments 1, 3, 4, 5 and 6 are answered, with 5 returning a generic
		// ProtoInstanceBuilder; any other value raises NullPointerException.
		switch (i - 1) {
			case 0:
				return (byte) 1;
			case 2:
				Object[] objArr = {"", "", "", "", ListMessageEntry.class};
				return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objArr);
			case 3:
				return new ListMessage();
			case 4:
				return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
			case 5:
				return DEFAULT_INSTANCE;
			default:
				throw null;
		}
	}

}
