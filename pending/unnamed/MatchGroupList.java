/*
 * The group values of a RegexMatchResult (kotlin's MatchResult.groupValues): entry 0 is the whole
 * match, then one entry per group, with "" for a group that took part in no match.
 */
package unnamed;

import java.util.AbstractList;

public final class MatchGroupList extends AbstractList<String> {
    private final RegexMatchResult match;

    public MatchGroupList(RegexMatchResult match, byte kind) {
        this.match = match;
    }

    @Override
    public int size() {
        return this.match.matcher.groupCount() + 1;
    }

    @Override
    public String get(int index) {
        String value = this.match.matcher.group(index);
        return value != null ? value : "";
    }
}
