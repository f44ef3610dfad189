/*
 * A generated message type with four private fields. Loading the class creates one default
 * instance and registers it with Input.
 */
package unnamed;

public final class MessageState extends Input {
   private static final MessageState DEFAULT_INSTANCE;
   private int presence;
   private int sizeHint;
   private int limit;
   private NestedSchema schema;

   // Dispatches the generated-message operations by their index
   @Override
   public final Object dynamicMethod(int method, Input argument) {
      // The switch is on method minus one. So method 1 returns 1, method 3 the message info, 4 a
      // new message, 5 a builder on the default instance, and 6 the default itself.
      switch (method - 1) {
         case 0:
            return (byte)1;
         case 2:
            Object[] objects = new Object[]{"", "", Chunk.DEFAULT, "", ""};
            MessageState instance = DEFAULT_INSTANCE;
            return new ProtoMessageInfo(instance, "", objects);
         case 3:
            return new MessageState();
         case 4:
            return new ProtoBuilder(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            throw null;
      }
   }

   static {
      // Registering the default during class load makes it available before any dynamicMethod call
      // can return it.
      MessageState instance = new MessageState();
      DEFAULT_INSTANCE = instance;
      Input.registerDefaultInstance(MessageState.class, instance);
   }
}
