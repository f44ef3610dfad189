/*
 * One ArrayList-backed helper is used in several unrelated ways, depending on which methods a
 * caller uses. As an Index it keeps TimedEntry objects sorted by start time and answers which page
 * is current at a time and where the next or previous change lies. An end time equal to
 * 0x8000000000000001L counts as open-ended there. Other callers use the list for plain items,
 * de-duplicated category strings, flat name/value pairs, or the spread contents of arrays and
 * iterables.
 */
package unnamed;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class EntryIndex implements Index {
    public ArrayList result;

    /**
     * Kind 2 gets a default-capacity list; every other byte value pre-sizes the list for 20
     * elements.
     */
    public EntryIndex(final byte b) {
        switch(b) {
            case 2: {
                this.result = new ArrayList();
                return;
            }
            default: {
                this.result = new ArrayList(20);
            }
        }
    }

    @Override
    public final FrozenList getPage(final long time) {
        // indexAfter counts the entries starting at or before time; the last of them is the only
        // one that can cover time. With [0,10) and [20,open), time 5 returns the first entry's
        // items, 15 gives EMPTY and 25 gives the second entry's items.
        int index = this.indexAfter(time);
        if(index == 0) {
            return ArrayFrozenList.EMPTY;
        }
        TimedEntry entry = (TimedEntry)this.result.get(index - 1);
        long endTime = entry.endTime;
        return endTime == 0x8000000000000001L || time < endTime ? entry.items : ArrayFrozenList.EMPTY;
    }

    @Override
    public final long getNextKey(final long time) {
        ArrayList entries = this.result;
        if(!entries.isEmpty()) {
            if(time < ((TimedEntry)entries.get(0)).startTime) {
                return ((TimedEntry)entries.get(0)).startTime;
            }
            // In a gap, the earlier entry's end is the next change if it falls strictly between
            // time and the next start. With [0,10) and [20,open), time 5 yields 10 and time 12
            // yields 20.
            for(int index = 1; index < entries.size(); ++index) {
                long startTime = ((TimedEntry)entries.get(index)).startTime;
                if(time < startTime) {
                    long previousEnd = ((TimedEntry)entries.get(index - 1)).endTime;
                    return previousEnd == 0x8000000000000001L || previousEnd <= time || previousEnd >= startTime ? startTime : previousEnd;
                }
            }
            long lastEnd = ((TimedEntry)CheckUtil.last(entries)).endTime;
            if(lastEnd != 0x8000000000000001L && time < lastEnd) {
                return lastEnd;
            }
        }
        // Long.MIN_VALUE means nothing changes after time, and is also returned for an empty list.
        return 0x8000000000000000L;
    }

    @Override
    public final boolean insert(final TimedEntry entry, final long time) {
        ArrayList entries = this.result;
        boolean valid = true;
        long startTime = entry.startTime;
        boolean active = false;
        if(startTime == 0x8000000000000001L) {
            valid = false;
        }
        CheckUtil.checkArgument(valid);
        // active starts true only if the new entry covers time. It is cleared below if an entry
        // starting later has already begun by time, because getPage would return that entry
        // instead.
        if(startTime <= time && (entry.endTime == 0x8000000000000001L || time < entry.endTime)) {
            active = true;
        }
        int index = entries.size();
        while(true) {
            --index;
            if(index >= 0) {
                // Scanning from the end keeps the list sorted, and an entry with an equal start is
                // placed after the existing ones. Inserting start 2 at time 6 when an entry
                // starting at 5 exists puts the new entry first and returns false.
                if(startTime >= ((TimedEntry)entries.get(index)).startTime) {
                    entries.add(index + 1, entry);
                    return active;
                }
                if(((TimedEntry)entries.get(index)).startTime <= time) {
                    active = false;
                }
                else {
                    continue;
                }
            }
            else {
                entries.add(0, entry);
                return active;
            }
        }
    }

    @Override
    public final void clear() {
        this.result.clear();
    }

    @Override
    public final long getPrevKey(final long time) {
        ArrayList entries = this.result;
        // Returns the latest change point at or before time. That is an exact start, or the
        // preceding entry's end if it lies at or before time, or else that entry's start. With
        // [0,10) and [20,open), time 15 gives 10 and time 5 gives 0. Before the first entry, or
        // for an empty list, it returns 0x8000000000000001L.
        if(!entries.isEmpty() && time >= ((TimedEntry)entries.get(0)).startTime) {
            for(int index = 1; index < entries.size(); ++index) {
                long startTime = ((TimedEntry)entries.get(index)).startTime;
                if(time == startTime) {
                    return startTime;
                }
                if(time < startTime) {
                    long previousEnd = ((TimedEntry)entries.get(index - 1)).endTime;
                    return previousEnd == 0x8000000000000001L || previousEnd > time ? ((TimedEntry)entries.get(index - 1)).startTime : previousEnd;
                }
            }
            long lastEnd = ((TimedEntry)CheckUtil.last(entries)).endTime;
            return lastEnd == 0x8000000000000001L || time < lastEnd ? ((TimedEntry)CheckUtil.last(entries)).startTime : lastEnd;
        }
        return 0x8000000000000001L;
    }

    @Override
    public final void remove(final long time) {
        ArrayList entries = this.result;
        int index = this.indexAfter(time);
        if(index == 0) {
            return;
        }
        long endTime = ((TimedEntry)entries.get(index - 1)).endTime;
        // Keeps the last started entry unless it ended before time, and drops everything earlier.
        // With [0,10) and [20,open), remove(15) drops the first entry and remove(5) drops nothing.
        if(endTime == 0x8000000000000001L || endTime >= time) {
            --index;
        }
        entries.subList(0, index).clear();
    }

    public final void addItem(final Serializable serializable) {
        ArrayList list = this.result;
        list.add(serializable);
    }

    public final void addCategories(final ArrayList categories) {
        Iterator iterator = categories.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            String s = (String)next;
            // A null category stops processing through ArgumentGuard.fail, and categories added
            // earlier stay in the list. The list is created lazily because the no-argument
            // constructor leaves it null.
            if(s == null) {
                ArgumentGuard.fail("category must not be null");
                return;
            }
            if(this.result == null) {
                this.result = new ArrayList();
            }
            if(!this.result.contains(s)) {
                this.result.add(s);
            }
        }
    }

    public final void addPair(String name, String value) {
        ArrayList list = this.result;
        // Pairs are stored flat: the name at an even index and the trimmed value at the following
        // odd index, which removeKey relies on.
        list.add(name);
        list.add(StringHelper.trim(value).toString());
    }

    public final void addAllItems(final Object object) {
        ArrayList list = this.result;
        if(object != null) {
            if(object instanceof Object[]) {
                if(((Object[])object).length > 0) {
                    list.ensureCapacity(list.size() + ((Object[])object).length);
                    Collections.addAll(list, ((Object[])object));
                }
            }
            else if(object instanceof Collection) {
                list.addAll(((Collection)object));
            }
            else if(object instanceof Iterable) {
                for(Object element: ((Iterable)object)) {
                    list.add(element);
                }
            }
            else if(object instanceof Iterator) {
                while(((Iterator)object).hasNext()) {
                    list.add(((Iterator)object).next());
                }
            }
            else {
                // A null argument adds nothing; any type other than array, Collection, Iterable or
                // Iterator is rejected.
                throw new UnsupportedOperationException("Don\'t know how to spread " + object.getClass());
            }
        }
    }

    public final HeaderList build() {
        // Every element must be a String, or toArray throws ArrayStoreException.
        return new HeaderList((String[]) this.result.toArray(new String[0]));
    }

    public final CategorySelector toBundle() {
        // A list that was never created yields the shared EMPTY selector rather than an empty
        // bundle.
        if(this.result == null) {
            return CategorySelector.EMPTY;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("controlCategories", this.result);
        return new CategorySelector(bundle, this.result);
    }

    public final int indexAfter(final long time) {
        ArrayList entries = this.result;
        for(int index = 0; index < entries.size(); ++index) {
            if(time < ((TimedEntry)entries.get(index)).startTime) {
                return index;
            }
        }
        return entries.size();
    }

    public final void removeKey(String name) {
        ArrayList list = this.result;
        for(int index = 0; index < list.size(); index += 2) {
            if(name.equalsIgnoreCase((String)list.get(index))) {
                list.remove(index);
                list.remove(index);
                // After a pair is removed, stepping back two makes the loop re-check the same
                // index, which now holds the next pair, so consecutive matches are all removed.
                index -= 2;
            }
        }
    }

    public EntryIndex(final int capacity) {
        this.result = new ArrayList(capacity);
    }

    public EntryIndex() {}
}
