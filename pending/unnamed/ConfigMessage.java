/*
 * Message with a settings object, a timestamp, an int flags value and five repeated lists, where
 * each setter records presence in a bit mask. A default instance built at class load backs
 * newBuilder and the dynamicMethod queries, and each add method makes its list able to take
 * elements before appending.
 */
package unnamed;

import java.util.ArrayList;

public final class ConfigMessage extends Input {
	/**
	 * setSettings sets bit 1, setTimestamp bit 2 and setFlags bit 8; no method here clears a bit.
	 */
	private int bitField;
	private int flags;
	private int mode;
	private ProtoList listFive;
	private ProtoList listFour;
	private ProtoList listOne;
	private ProtoList listThree;
	private ProtoList listTwo;
	private ConfigMessage2 settings;
	private long timestamp;

	private static final ConfigMessage DEFAULT_INSTANCE;

	public static ConfigMessageBuilder newBuilder() {
		// The cast assumes createBuilder on the default instance returns a ConfigMessageBuilder.
		return (ConfigMessageBuilder) DEFAULT_INSTANCE.createBuilder();
	}

	static {
		ConfigMessage instance =
			new ConfigMessage();
		DEFAULT_INSTANCE = instance;
		registerDefaultInstance(ConfigMessage.class, instance);
	}

	public ConfigMessage() {
		EmptyProtoLists emptyProtoLists = EmptyProtoLists.EMPTY;
		listOne = emptyProtoLists;
		listTwo = emptyProtoLists;
		listThree = emptyProtoLists;
		listFour = emptyProtoLists;
		listFive = emptyProtoLists;
	}

	@Override
	public final Object dynamicMethod(int i, Input input) {
		// The argument is shifted by one: 1 returns the byte 1, 3 the field description, 4 a new
		// message, 5 a builder and 6 the default instance; 2 and any other value reach throw null,
		// which raises NullPointerException.
		switch (i - 1) {
			case 0:
				return (byte) 1;
			case 2:
				Object[] objArr = {"", "", "", "", ConfigMode.VERIFIER, "", ListOneEntry.class, "",
					ListTwoEntry.class, "", ListThreeEntry.class, "", ListFourEntry.class, "", ListFiveEntry.class, ""};
				return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objArr);
			case 3:
				return new ConfigMessage();
			case 4:
				return new ConfigMessageBuilder(DEFAULT_INSTANCE);
			case 5:
				return DEFAULT_INSTANCE;
			default:
				throw null;
		}
	}

	public final void setSettings(ConfigMessage2 configMessage2) {
		this.settings = configMessage2;
		this.bitField |= 1;
	}

	public final void setTimestamp(long j) {
		this.bitField |= 2;
		this.timestamp = j;
	}

	public final void addListOne(ArrayList arrayList) {
		ProtoList protoList = this.listOne;
		// A list that is not mutable is replaced by withCapacity of twice its size, so 3 elements
		// ask for 6 and an empty list for 0, and the elements are then added to the replacement;
		// the other add methods repeat this step.
		if (!((BaseProtoList) protoList).mutable) {
			int size = protoList.size();
			this.listOne = protoList.withCapacity(size + size);
		}
		MessageHelper.addAll(arrayList, this.listOne);
	}

	public final void addListTwo(ArrayList arrayList) {
		ProtoList protoList = this.listTwo;
		if (!((BaseProtoList) protoList).mutable) {
			int size = protoList.size();
			this.listTwo = protoList.withCapacity(size + size);
		}
		MessageHelper.addAll(arrayList, this.listTwo);
	}

	public final void addListThree(ArrayList arrayList) {
		ProtoList protoList = this.listThree;
		if (!((BaseProtoList) protoList).mutable) {
			int size = protoList.size();
			this.listThree = protoList.withCapacity(size + size);
		}
		MessageHelper.addAll(arrayList, this.listThree);
	}

	public final void addListFour(ArrayList arrayList) {
		ProtoList protoList = this.listFour;
		if (!((BaseProtoList) protoList).mutable) {
			int size = protoList.size();
			this.listFour = protoList.withCapacity(size + size);
		}
		MessageHelper.addAll(arrayList, this.listFour);
	}

	public final void addListFive(ArrayList arrayList) {
		ProtoList protoList = this.listFive;
		if (!((BaseProtoList) protoList).mutable) {
			int size = protoList.size();
			this.listFive = protoList.withCapacity(size + size);
		}
		MessageHelper.addAll(arrayList, this.listFive);
	}

	public final void setFlags(int i) {
		this.bitField |= 8;
		this.flags = i;
	}
}
