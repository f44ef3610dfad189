/*
 * Message type with one string field and a presence bit field, backed by a default instance
 * registered at class load.
 */
package unnamed;

public final class StringMessage extends Input {
  private int bitField;
  private String value = "";
  private static final StringMessage DEFAULT_INSTANCE;

  @Override
  public final Object dynamicMethod(final int method, final Input instance) {
    // method is shifted by one, so 4 builds a new StringMessage and 5 a ProtoBuilder; method 2 and
    // unknown values throw.
    switch (method - 1) {
      case 0:
        return (byte) 1;
      case 2:
        return new ProtoMessageInfo(
                DEFAULT_INSTANCE, "",
                new Object[]{"", ""}
        );
      case 3:
        return new StringMessage();
      case 4:
        return new ProtoBuilder(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        throw null;
    }
  }

  static {
    registerDefaultInstance(StringMessage.class, DEFAULT_INSTANCE = new StringMessage());
  }
}
