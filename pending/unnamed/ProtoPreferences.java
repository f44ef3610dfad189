/*
 * A message type with flag, number, list and map fields, reached through dynamicMethod. One
 * default instance is built at class load and registered with Input. dynamicMethod then hands out
 * that instance, fresh instances, a builder or a ProtoMessageInfo, depending on the operation
 * code.
 */
package unnamed;

public final class ProtoPreferences extends Input {
    private static final ProtoPreferences DEFAULT_INSTANCE;
    private boolean autoSave;
    private int bitField0;
    private int count;
    private int level;
    private ProtoMap map;
    private int version;
    private boolean visible;
    private ProtoList items;
    private ProtoList secondaryItems;

    static {
        ProtoPreferences protoPreferences = new ProtoPreferences();
        DEFAULT_INSTANCE = protoPreferences;
        // The object registered here is the same one that dynamicMethod returns for op 6 and gives
        // to ProtoMessageInfo and ProtoBuilder.
        Input.registerDefaultInstance(ProtoPreferences.class, protoPreferences);
    }

    public ProtoPreferences() {
        // Every new instance starts with the shared empty list and map objects, so the list and
        // map fields are non-null from construction.
        EmptyProtoLists emptyProtoLists = EmptyProtoLists.EMPTY;
        this.items = emptyProtoLists;
        this.secondaryItems = emptyProtoLists;
        this.map = EmptyProtoMaps.EMPTY;
    }

    @Override
    public final Object dynamicMethod(int op, Input arg) {
        byte b;
        // Codes are shifted down by one. Op 1 returns the byte 1, op 4 a new instance, op 5 a
        // builder on the default instance and op 6 the default instance. Op 2 and any unlisted
        // code reach throw null, which raises a NullPointerException.
        switch (op - 1) {
            case 0:
                b = 1;
                return b;
            case 1:
            default:
                throw null;
            case 2:
                // For op 3, a fifteen-slot table is passed with the default instance to
                // ProtoMessageInfo. String entries alternate with the Bytes value (used twice),
                // the SchemaVerifier and SchemaCheck entries and the ConfigMessage2 class (used
                // twice).
                Object[] objArr = new Object[15];
                objArr[0] = "";
                objArr[1] = "";
                Bytes bArr = Bytes.PREFERENCE_VALUE;
                objArr[2] = bArr;
                objArr[3] = "";
                objArr[4] = SchemaVerifier.PREFERENCES;
                objArr[5] = "";
                objArr[6] = ConfigMessage2.class;
                objArr[7] = "";
                objArr[8] = ConfigMessage2.class;
                objArr[9] = "";
                objArr[10] = SchemaCheck.PREFERENCES;
                objArr[11] = "";
                objArr[12] = bArr;
                objArr[13] = "";
                objArr[14] = "";
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new ProtoPreferences();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
