/*
 * Wraps a regex Matcher positioned on one match, together with the searched input. It exposes the
 * match text, its index range, lazily built group values, and a way to step to the following
 * match.
 */
package unnamed;

import java.util.List;
import java.util.regex.Matcher;

public final class RegexMatchResult implements TextMatch {
   public MatchGroupList groupsCache;
   public final Matcher matcher;
   public final CharSequence input;
   public final MatchGroups groupsView;

   public RegexMatchResult(Matcher matcher, CharSequence input) {
      input.getClass();
      this.matcher = matcher;
      this.input = input;
      this.groupsView = new MatchGroups(this);
   }

   /**
    * The group list is built on the first call and cached, so later calls return the same object.
    */
   public final List getGroupValues() {
      MatchGroupList groups = this.groupsCache;
      if (groups == null) {
         groups = new MatchGroupList(this, (byte)0);
         this.groupsCache = groups;
      }

      return groups;
   }

   public final kotlin.ranges.IntRange getRange() {
      Matcher matcher = this.matcher;
      return MathUtils.until(matcher.start(), matcher.end());
   }

   public final String getValue() {
      String value = this.matcher.group();
      value.getClass();
      return value;
   }

   public final RegexMatchResult next() {
      Matcher matcher = this.matcher;
      // Step past an empty match so the search always advances
      int nextStart = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
      CharSequence input = this.input;
      // Once nextStart passes the input length nothing is left to search, and null ends the
      // sequence.
      if (nextStart > input.length()) {
         return null;
      } else {
         // A fresh matcher on the same pattern leaves this result's matcher, and so its values,
         // untouched.
         Matcher nextMatcher = matcher.pattern().matcher(input);
         nextMatcher.getClass();
         return PathUtils.findNext(nextMatcher, nextStart, input);
      }
   }
}
