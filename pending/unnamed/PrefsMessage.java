/*
 * Message type with a presence bit mask and two int values, whose field description includes
 * PrefsMode.VERIFIER, built around a default instance registered at class load.
 */
package unnamed;

public final class PrefsMessage extends
	Input {

	private int bitField;
	private int valueA;
	private int valueB;

	private static final PrefsMessage DEFAULT_INSTANCE;
	static {
		PrefsMessage prefsMessage =
			new PrefsMessage();
		DEFAULT_INSTANCE = prefsMessage;
		registerDefaultInstance(PrefsMessage.class, prefsMessage);
	}

	public PrefsMessage() {
	}

	@Override
	public final Object dynamicMethod(int i, Input input) {
		// Arguments 1, 3, 4, 5 and 6 are answered; any other value raises NullPointerException
		// through throw null.
		switch (i - 1) {
			case 0:
				return (byte) 1;
			case 2:
				Object[] objArr = {"", "", PrefsMode.VERIFIER, ""};
				return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objArr);
			case 3:
				return new PrefsMessage();
			case 4:
				return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
			case 5:
				return DEFAULT_INSTANCE;
			default:
				throw null;
		}
	}

}
