/*
 * Registers a shared default instance with Input when the class loads. For each request number,
 * dispatch returns an initialization marker, message info built from that default, a fresh
 * instance, a builder or the default itself.
 */
package unnamed;

// Lite message with two ints, a long and three repeated fields; dispatch answers the runtime's requests by number.
public final class ProtoMessageBase extends Input {
    private static final ProtoMessageBase defaultInstance = new ProtoMessageBase();
    private int bitField0;
    private int intField;
    private long longField;
    private ProtoList firstList = ProtoArrayList.EMPTY;
    /**
     * secondList and thirdList start as the same empty list object as firstList.
     */
    private ProtoList secondList = firstList;
    private ProtoList thirdList = secondList;

    static {
        Input.registerDefaultInstance(ProtoMessageBase.class, defaultInstance);
    }

    @Override
    public final Object dispatch(int method, Input argument) {
        // method is shifted down by one. So 1 returns the byte 1, 3 the message info, 4 a new
        // message, 5 a builder and 6 the default. Both 2 and every number outside 1 to 6 reach the
        // default branch.
        switch (method - 1) {
            case 0:
                {
                    return Byte.valueOf((byte)1);
                }
            case 2:
                {
                    Object[] objects = {"", "", ValueVerifier.INSTANCE, "", "", RecordMessage.class, "", ProtoPayloadMessage.class, "", DetailMessage.class};
                    ProtoMessageBase a0 = ProtoMessageBase.defaultInstance;
                    return new ProtoMessageInfo(
                        a0,
                        "",
                        objects);
                }
            case 3:
                {
                    return new ProtoMessageBase();
                }
            case 4:
                {
                    return new ProtoBuilder(ProtoMessageBase.defaultInstance);
                }
            case 5:
                {
                    return ProtoMessageBase.defaultInstance;
                }
            default:
                {
                    // throw null raises a NullPointerException for every unhandled request number.
                    throw null;
                }
        }
    }
}
