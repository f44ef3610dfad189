/*
 * Holds track-selection flags together with per-renderer override maps and a set of
 * disabled-renderer bits. It is built either with defaults or by copying a
 * BuiltSelectionParameters. The copying constructor gives this instance its own containers, so
 * later edits to the source's override maps or disabled bits do not show through here. The fluent
 * setters hand their work to SelectionBuilderBase and return this so calls can be chained. build
 * wraps the current state in a new BuiltSelectionParameters.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SelectionParameters extends SelectionBuilderBase {
    public final boolean adaptiveSwitching;
    public final boolean allowMixedChannels;
    public final boolean audioDisabled;
    /**
     * forceLowestBitrate is the only flag here that is not final, so it alone can change after
     * construction.
     */
    public boolean forceLowestBitrate;

    /**
     * Maps an int key to a Map of overrides; the copying constructor casts each value to Map.
     */
    public final SparseArray selectionOverrides;

    public final SparseBooleanArray disabledRenderers;

    public final boolean textDisabled;

    public final boolean tunnelingEnabled;

    public final boolean videoDisabled;

    public final boolean preferFastDecode;

    public SelectionParameters(BuiltSelectionParameters params) {
        super(0);
        // The base state is copied first, and the subclass fields are then filled in from the same
        // params object.
        this.copyFrom(params);
        this.tunnelingEnabled = params.tunnelingEnabled;
        this.adaptiveSwitching = params.adaptiveSwitching;
        this.textDisabled = params.textDisabled;
        this.audioDisabled = params.audioDisabled;
        this.videoDisabled = params.videoDisabled;
        this.preferFastDecode = params.preferFastDecode;
        this.forceLowestBitrate = params.forceLowestBitrate;
        this.allowMixedChannels = params.allowMixedChannels;
        SparseArray source = params.selectionOverrides;
        SparseArray copy = new SparseArray();

        // Copie profonde : chaque map d'overrides est dupliquée
        for(int index = 0; index < source.size(); ++index) {
            // Each value goes into a new HashMap, so the two SparseArrays share no map objects,
            // but the keys and values inside each map are the same objects in both.
            copy.put(source.keyAt(index), new HashMap((Map)source.valueAt(index)));
        }

        this.selectionOverrides = copy;
        // The clone gives this instance its own disabled-renderer bits, so toggling one here
        // leaves params unchanged.
        this.disabledRenderers = params.disabledRenderers.clone();
    }

    @Override
    public final BuiltSelection build() {
        // The result is built from this object's current fields, so any setter calls must come
        // before build.
        return new BuiltSelectionParameters(this);
    }

    @Override
    public final SelectionBuilderBase removeById(int id) {
        super.removeById(id);
        return this;
    }

    @Override
    public final SelectionBuilderBase setFlags(Set flags) {
        super.setFlags(flags);
        return this;
    }

    @Override
    public final SelectionBuilderBase unlimited() {
        // Writes limit directly rather than going through the base class; -3 is the value
        // unlimited stores.
        this.limit = -3;
        return this;
    }

    @Override
    public final SelectionBuilderBase applyOverride(SelectionOverride override) {
        super.applyOverride(override);
        return this;
    }

    @Override
    public final SelectionBuilderBase setPrimaryText(String value) {
        super.setPrimaryText(value);
        return this;
    }

    @Override
    public final SelectionBuilderBase setPrimaryTexts(String[] values) {
        super.setPrimaryTexts(values);
        return this;
    }

    @Override
    public final SelectionBuilderBase setSecondaryText(String value) {
        super.setSecondaryText(value);
        return this;
    }

    @Override
    public final SelectionBuilderBase setSecondaryTexts(String[] values) {
        super.setSecondaryTexts(values);
        return this;
    }

    @Override
    public final SelectionBuilderBase disableOption() {
        // Like unlimited, this sets the base field directly instead of calling super.
        this.optionEnabled = false;
        return this;
    }

    @Override
    public final SelectionBuilderBase setFlag(int index, boolean enabled) {
        super.setFlag(index, enabled);
        return this;
    }

    /**
     * The defaults leave every boolean flag true except forceLowestBitrate, and both override
     * containers start empty.
     */
    public SelectionParameters() {
        this.selectionOverrides = new SparseArray();
        this.disabledRenderers = new SparseBooleanArray();
        this.tunnelingEnabled = true;
        this.adaptiveSwitching = true;
        this.textDisabled = true;
        this.audioDisabled = true;
        this.videoDisabled = true;
        this.preferFastDecode = true;
        this.forceLowestBitrate = false;
        this.allowMixedChannels = true;
    }
}
