package unnamed;

import com.quavolix.app.ui.looping.menu.BrancherArcKt;

import kotlin.jvm.functions.Function0;

/** Reads the unread count from the arc held in the holder. */
public final class HolderLambda implements Function0<Integer> {
    private final ContextHolder holder;

    public HolderLambda(ContextHolder holder, byte kind) {
        this.holder = holder;
    }

    @Override
    public Integer invoke() {
        return BrancherArcKt.nonLus(holder);
    }
}
