/*
 * Mutable builder for FilterParams: it holds numeric bounds, boolean switches, lists of normalized
 * names, a policy, a mode, a set of integer flags and a map of selection entries keyed by group.
 * Setters return the builder so calls can be chained, copyFrom seeds it from existing params, and
 * build hands the builder itself to the FilterParams constructor. putEntry keeps at most one entry
 * per group type, and setting R names also clears allowAny.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FilterBuilder {
    public int minA;
    public int minB;
    public int minC;
    public int minD;
    public int minE;
    public int minF;
    public boolean enabledG;
    public boolean enabledH;
    public ValueList namesI;
    public ValueList namesJ;
    public ValueList namesK;
    public ValueList namesL;
    public ValueList namesM;
    public int limitN;
    public int limitO;
    public ValueList namesP;
    public PolicySettings policy;
    public ValueList namesR;
    public boolean allowAny;
    public ValueList namesT;
    public int mode;
    /**
     * Keyed by each entry's group, while removeById and putEntry match entries by the group's
     * type.
     */
    public HashMap entries;
    /**
     * Holds boxed integers, added and removed through setFlag or replaced as a whole by setFlags.
     */
    public HashSet flags;

    /**
     * Defaults: every int bound is Integer.MAX_VALUE, the booleans are true, every name list is
     * the shared empty list, the policy is DEFAULT, the mode is 0, and the map and set start
     * empty.
     */
    public FilterBuilder() {
        this.minA = Integer.MAX_VALUE;
        this.minB = Integer.MAX_VALUE;
        this.minC = Integer.MAX_VALUE;
        this.minD = Integer.MAX_VALUE;
        this.minE = Integer.MAX_VALUE;
        this.minF = Integer.MAX_VALUE;
        this.enabledG = true;
        this.enabledH = true;
        ArrayValueList emptyList = ArrayValueList.EMPTY;
        this.namesI = emptyList;
        this.namesJ = emptyList;
        this.namesK = emptyList;
        this.namesL = emptyList;
        this.namesM = emptyList;
        this.limitN = Integer.MAX_VALUE;
        this.limitO = Integer.MAX_VALUE;
        this.namesP = emptyList;
        this.policy = PolicySettings.DEFAULT;
        this.namesR = emptyList;
        this.allowAny = true;
        this.namesT = emptyList;
        this.mode = 0;
        this.entries = new HashMap();
        this.flags = new HashSet();
    }

    /**
     * Normalizes each value through MediaUtil.normalizeTag while keeping its order; the getClass
     * call makes a null element throw NullPointerException before anything is normalized.
     */
    public static ArrayValueList normalizeAll(String[] values) {
        ValueListBuilder builder = ValueList.builder();
        for (String value : values) {
            value.getClass();
            builder.add(MediaUtil.normalizeTag(value));
        }
        return builder.build();
    }

    public FilterParams build() {
        return new FilterParams(this);
    }

    /**
     * Removing through the iterator allows entries to be deleted while the values are walked
     * without a ConcurrentModificationException; every entry whose group type equals the argument
     * is dropped.
     */
    public FilterBuilder removeById(int i) {
        Iterator it = this.entries.values().iterator();
        while (it.hasNext()) {
            if (((SelectionEntry) it.next()).group.type == i) {
                it.remove();
            }
        }
        return this;
    }

    /**
     * Scalar and list fields are copied by reference, but flags and entries get new collections,
     * so later edits to this builder's set or map do not change the params they came from.
     */
    public final void copyFrom(FilterParams params) {
        this.minA = params.minA;
        this.minB = params.minB;
        this.minC = params.minC;
        this.minD = params.minD;
        this.minE = params.minE;
        this.minF = params.minF;
        this.enabledG = params.enabledG;
        this.enabledH = params.enabledH;
        this.namesJ = params.namesJ;
        this.namesI = params.namesI;
        this.namesK = params.namesK;
        this.namesL = params.namesL;
        this.namesM = params.namesM;
        this.limitN = params.limitN;
        this.limitO = params.limitO;
        this.namesP = params.namesP;
        this.policy = params.policy;
        this.namesR = params.namesR;
        this.allowAny = params.allowAny;
        this.namesT = params.namesT;
        this.mode = params.mode;
        this.flags = new HashSet(params.flags);
        this.entries = new HashMap(params.entries);
    }

    /**
     * Empties the existing set and refills it, so the flags object stays the same instance.
     */
    public FilterBuilder setFlags(Set set) {
        this.flags.clear();
        this.flags.addAll(set);
        return this;
    }

    public FilterBuilder unlimited() {
        this.mode = -3;
        return this;
    }

    /**
     * Clearing every entry with the same group type before putting the new one keeps at most one
     * entry per type, even when the group objects differ.
     */
    public FilterBuilder putEntry(SelectionEntry entry) {
        EntryGroup group = entry.group;
        removeById(group.type);
        this.entries.put(group, entry);
        return this;
    }

    /**
     * A null name becomes an empty list through the no-argument varargs call, not a list holding
     * null.
     */
    public FilterBuilder setNameL(String str) {
        if (str == null) {
            return setNamesL();
        }
        return setNamesL(str);
    }

    public FilterBuilder setNamesL(String... strArr) {
        this.namesL = normalizeAll(strArr);
        return this;
    }

    public FilterBuilder setNameR(String str) {
        if (str == null) {
            return setNamesR();
        }
        return setNamesR(str);
    }

    /**
     * Besides replacing the R names, this clears allowAny, whereas setNamesL leaves every other
     * field unchanged.
     */
    public FilterBuilder setNamesR(String... strArr) {
        this.namesR = normalizeAll(strArr);
        this.allowAny = false;
        return this;
    }

    public FilterBuilder disallowAny() {
        this.allowAny = false;
        return this;
    }

    /**
     * A true value adds the boxed flag, and a false value removes it; adding one already present
     * or removing one that is absent changes nothing.
     */
    public FilterBuilder setFlag(int i, boolean z) {
        HashSet hashSet = this.flags;
        if (z) {
            hashSet.add(Integer.valueOf(i));
            return this;
        }
        hashSet.remove(Integer.valueOf(i));
        return this;
    }

    public FilterBuilder(int i) {
    }
}
