/*
 * Message holding type, count, offset, size and limit integers, with presenceBits recording which
 * of them have been set. dispatch uses the same numbered scheme as the other message types here,
 * and operation 5 returns a PayloadBuilder. newBuilder asks the registered default instance for a
 * builder and casts the result to PayloadBuilder.
 */
package unnamed;

public final class ProtoPayloadMessage extends Input {
    private static final ProtoPayloadMessage defaultInstance;

    private int presenceBits;
    private int type;
    private int count;
    private int offset;
    private int size;
    private int limit;

    public static PayloadBuilder newBuilder() {
        return (PayloadBuilder)
                ProtoPayloadMessage.defaultInstance.createBuilder();
    }

    @Override
    public final Object dispatch(final int operation, final Input
            info) {
        switch (operation - 1) {
            case 0:
                return Byte.valueOf((byte) 1);

            case 1:
                break;

            case 2: {
                final Object[] objects = {
                        "", "", Bytes.TYPE_VERIFIER, "", "", "", ""
                };
                return new ProtoMessageInfo(
                        ProtoPayloadMessage.defaultInstance, "", objects);
            }
            case 3: {
                return new ProtoPayloadMessage();
            }
            case 4: {
                return new PayloadBuilder(
                        ProtoPayloadMessage.defaultInstance);
            }
            case 5: {
                return ProtoPayloadMessage.defaultInstance;
            }
        }
        throw null;
    }

    public final void setCount(final int count) {
        // Each setter ORs its own bit into presenceBits: type 1, count 2, offset 4, size 8, limit
        // 16. Setting count and then limit on a fresh message leaves presenceBits at 18.
        this.presenceBits |= 2;
        this.count = count;
    }

    public final void setOffset(final int offset) {
        this.presenceBits |= 4;
        this.offset = offset;
    }

    public final void setSize(final int size) {
        this.presenceBits |= 8;
        this.size = size;
    }

    public final void setLimit(final int limit) {
        this.presenceBits |= 16;
        this.limit = limit;
    }

    public final void setType(final int value) {
        // The stored type is one less than the argument: setType(3) stores 2 and sets bit 1.
        this.type = value - 1;
        this.presenceBits |= 1;
    }

    static {
        Input.registerDefault(ProtoPayloadMessage.class,
                defaultInstance = new ProtoPayloadMessage());
    }
}
