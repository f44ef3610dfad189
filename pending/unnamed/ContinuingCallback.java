/*
 * Hands each row to the given callback and always asks for the next row (kind 0), so a read goes
 * through every row.
 */
package unnamed;

public final class ContinuingCallback implements ActionCallback {
    public final ActionCallback ligne;
    public final byte kind;

    public ContinuingCallback(ActionCallback ligne, byte kind) {
        this.ligne = ligne;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object row) {
        ligne.invoke(row);
        return Boolean.TRUE;
    }
}
