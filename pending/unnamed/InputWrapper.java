/*
 * Event that passes its Input straight to the BaseEvent constructor.
 */
package unnamed;

public final class InputWrapper extends BaseEvent {
   public InputWrapper(Input input) {
      super(input);
   }
}
