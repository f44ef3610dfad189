/*
 * A Producer that reads one value from its CompletionPleine each time it is invoked: mode 0
 * returns getProfile and any other mode returns isActive.
 */
package unnamed;

import com.quavolix.app.hote.CompletionPleine;

public final class CompletionPleineSupplier implements Producer {
    public final byte mode;
    public final CompletionPleine pleine;

    public CompletionPleineSupplier(CompletionPleine completionPleine, byte i) {
        this.mode = i;
        this.pleine = completionPleine;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return CompletionPleine.getProfile(this.pleine);
            default:
                return CompletionPleine.isActive(this.pleine);
        }
    }
}
