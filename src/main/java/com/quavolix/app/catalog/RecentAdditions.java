/*
 * Decides whether a catalog entry counts as recently added, within the last 15 days, using one
 * rule written twice: as SQL text for database filters and as Java for values already loaded. Both
 * take the provider's added date, then its last-modified date, then a local first-seen time, and
 * use 0 for an unknown date, which never counts as recent. The SQL side is used by binding
 * cutoffMs(now) to the one placeholder that clause() produces.
 */
package com.quavolix.app.catalog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import unnamed.NumberParser;
import unnamed.Failure;
import unnamed.StringUtils;

public final class RecentAdditions {

    public static final RecentAdditions INSTANCE = new RecentAdditions();

    public static final int DAYS = 15;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private RecentAdditions() {
    }

    /**
     * SQL version of providerMs for one column. An all-digit value of at least 100000000000 is
     * taken as milliseconds, one of at least 1000000000 as seconds times 1000, and a smaller
     * number gives 0. A value starting with YYYY-MM-DD goes through strftime('%s') times 1000, and
     * COALESCE turns an unreadable date into 0. Anything else gives 0. The two GLOBs together
     * accept only non-empty strings of digits.
     */
    private String columnMs(String column) {
        return "(CASE WHEN " + column + " GLOB '[0-9]*' AND NOT " + column +
                " GLOB '*[^0-9]*' THEN (CASE WHEN CAST(" + column +
                " AS INTEGER)>=100000000000 THEN CAST(" + column +
                " AS INTEGER) WHEN CAST(" + column +
                " AS INTEGER)>=1000000000 THEN CAST(" + column +
                " AS INTEGER)*1000 ELSE 0 END) WHEN " + column +
                " GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]*' THEN COALESCE(CAST(strftime('%s'," + column +
                ") AS INTEGER)*1000,0) ELSE 0 END)";
    }

    /**
     * Expression SQL renvoyant la date effective en millisecondes : added, puis last_modified,
     * puis first_seen_at s'il dépasse d'un jour le premier passage du fournisseur, sinon 0.
     */
    public String effectiveMsSql(String alias) {
        String added = columnMs(alias + ".added");
        String addedDiagnostic = columnMs(alias + ".added");
        String modified = columnMs(alias + ".last_modified");
        String modifiedDiagnostic = columnMs(alias + ".last_modified");
        // The alias is both the row qualifier and the table named in the subquery, so it must be
        // the table's own name. Rows first seen within a day of their provider's earliest
        // first_seen_at get 0, so the provider's first import never passes the cutoff.
        return "(CASE WHEN " + added + ">0 THEN " + addedDiagnostic + " WHEN " + modified + ">0 THEN " + modifiedDiagnostic + " WHEN " +
                alias + ".first_seen_at>(SELECT MIN(m.first_seen_at) FROM " + alias + " m WHERE m.provider_key=" + alias + ".provider_key)+" + DAY_MS + " THEN " +
                alias + ".first_seen_at ELSE 0 END)";
    }

    public String clause(String alias) {
        // The single placeholder takes the value from cutoffMs. The CAST makes a value bound as
        // text compare as a number.
        return effectiveMsSql(alias) + ">=CAST(? AS INTEGER)";
    }

    public long cutoffMs(long nowMs) {
        // Fifteen days is 1,296,000,000 ms, so a now of 1,700,000,000,000 gives a cutoff of
        // 1,698,704,000,000.
        return nowMs - DAY_MS * DAYS;
    }

    /** Même ordre de priorité que {@link #effectiveMsSql(String)}, côté code. */
    public long effectiveMs(
            String added,
            String lastModified,
            Long firstSeenAtMs,
            Long providerFirstSeenAtMs) {
        long addedMs = providerMs(added);
        Long provider = addedMs > 0 ? Long.valueOf(addedMs) : null;
        if (provider != null) {
            return provider;
        }
        long lastModifiedMs = providerMs(lastModified);
        Long modified = lastModifiedMs > 0 ? Long.valueOf(lastModifiedMs) : null;
        if (modified != null) {
            return modified;
        }
        // Both times must be present, and first sight must come more than a day after the provider's
        // earliest first sight, as in the SQL. Otherwise the date stays unknown (0).
        if (firstSeenAtMs != null && providerFirstSeenAtMs != null
                && firstSeenAtMs > providerFirstSeenAtMs + DAY_MS) {
            return firstSeenAtMs;
        }
        return 0L;
    }

    public boolean isRecent(
            String added,
            String lastModified,
            Long firstSeenAtMs,
            Long providerFirstSeenAtMs,
            long nowMs) {
        long ms = effectiveMs(added, lastModified, firstSeenAtMs, providerFirstSeenAtMs);
        // Requiring ms > 0 keeps unknown dates out even when nowMs is small enough to make the
        // cutoff negative.
        return ms > 0 && ms >= INSTANCE.cutoffMs(nowMs);
    }

    /**
     * Convertit une date du fournisseur (epoch en secondes ou en millisecondes, ou date
     * "aaaa-mm-jj[ hh:mm[:ss]]" lue en UTC) en millisecondes ; 0 si elle est illisible.
     */
    public static long providerMs(String raw) {
        String value = raw != null ? StringUtils.trim(raw).toString() : null;
        String rawValue = value != null ? value : "";
        if (rawValue.isEmpty()) {
            return 0L;
        }
        // A numeric value uses the same thresholds as the SQL: "1700000000" is read as seconds and
        // becomes 1,700,000,000,000, while "12345" is too small and gives 0.
        Number numeric = NumberParser.toLongOrNull(10, rawValue);
        if (numeric != null) {
            long n = numeric.longValue();
            if (n >= 100_000_000_000L) {
                return n;
            }
            if (n >= 1_000_000_000L) {
                return n * 1000L;
            }
            return 0L;
        }
        // The pattern is anchored only at the start, so any text after the date or time is
        // ignored. The time and its seconds are optional.
        Regex regex = new Regex("^(\\d{4})-(\\d{2})-(\\d{2})(?:[ T](\\d{2}):(\\d{2})(?::(\\d{2}))?)?");
        MatchResult match = regex.find(rawValue, 0);
        if (match == null) {
            return 0L;
        }
        String year = match.getGroupValues().get(1);
        String month = match.getGroupValues().get(2);
        String day = match.getGroupValues().get(3);
        String hour = match.getGroupValues().get(4);
        String minute = match.getGroupValues().get(5);
        String second = match.getGroupValues().get(6);
        Object result;
        try {
            // An empty group counts as 0. An out-of-range value such as month 13 makes
            // LocalDateTime.of throw, and that is caught and turned into 0 below.
            result = LocalDateTime.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(hour.length() == 0 ? "0" : hour), Integer.parseInt(minute.length() == 0 ? "0" : minute), Integer.parseInt(second.length() == 0 ? "0" : second)).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Number number = (Number)(result instanceof Failure ? 0L : result);
        return number.longValue();
    }
}
