/*
 * Routes a result to the owner's rk through g, tagged "launchApplication" when kind is 0 and
 * "joinApplication" for any other kind, so one class serves as both callbacks.
 */
package unnamed;

public final class LaunchCallback implements va1 {
    public final byte kind;
    public final vh2 owner;

    public LaunchCallback(vh2 owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void d(ai result) {
        switch (this.kind) {
            case 0:
                ((rk) this.owner.d).g("launchApplication", result);
                break;
            default:
                ((rk) this.owner.d).g("joinApplication", result);
                return;
        }
    }
}
