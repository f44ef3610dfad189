// Stand-in for Room's RoomOpenHelper, which no registry here serves: only the schema check result.
package androidx.room;

public final class RoomOpenHelper {
    private RoomOpenHelper() {
    }

    /** Whether the schema found matches the one expected, with the message telling the difference. */
    public static final class ValidationResult {
        public final boolean isValid;
        public final String expectedFoundMsg;

        public ValidationResult(boolean isValid, String expectedFoundMsg) {
            this.isValid = isValid;
            this.expectedFoundMsg = expectedFoundMsg;
        }
    }
}
