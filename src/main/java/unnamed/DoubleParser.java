/*
 * Checks whether a string matches the syntax Double.parseDouble accepts, so parseDoubleOrNull can
 * return null instead of throwing. isDecimalString trims blank characters, allows one sign, and
 * then follows either a hex path or a decimal path. The hex path needs 0x, hex digits with an
 * optional fraction, and a mandatory p exponent. The decimal path needs digits with an optional
 * fraction, or else the word NaN or Infinity. Both paths finish by checking the exponent and an
 * optional final f or d.
 */
package unnamed;

public abstract class DoubleParser {
    /**
     Indique si la chaîne de caractères a la forme d'un nombre décimal
     ou hexadécimal analysable en double.
     */
    public static final boolean isDecimalString(String text) {
        int last = text.length() - 1;

        int start;
        // Skips leading characters at or below space; the loop below does the same at the end.
        for(start = 0; start <= last && text.charAt(start) <= ' '; ++start) {
        }

        // An empty or all-blank string reaches the final return false.
        if (start <= last) {
            while(last > start && text.charAt(last) <= ' ') {
                --last;
            }

            // At most one leading sign is skipped.
            if (text.charAt(start) == '+' || text.charAt(start) == '-') {
                start++;
            }

            if (start <= last) {
                boolean hex;
                if (text.charAt(start) == '0') {
                    int next = start + 1;
                    // A lone 0, such as "0" or "-0", is accepted at once.
                    if (next > last) {
                        return true;
                    }

                    // OR-ing with 0x20 lowercases letters, so 'x' and 'X' both match 120.
                    if ((text.charAt(next) | 0x20) == 120) {
                        start += 2;
                        int pos;
                        for(pos = start; pos <= last; ++pos) {
                            char ch = text.charAt(pos);
                            // A character is a digit when ch - 48 falls in 0..9, and a hex letter
                            // when its lowercase form minus 97 falls in 0..5. Masking with 0xffff
                            // turns negative differences into large values, so one comparison
                            // checks both bounds.
                            if ((ch - 48 & 0xffff) >= 10 && ((ch | 0x20) - 97 & 0xffff) >= 6) {
                                break;
                            }
                        }

                        boolean hasIntegerDigits = start != pos;
                        if (pos <= last) {
                            boolean hasFractionDigits;
                            if (text.charAt(pos) == '.') {
                                pos++;
                                int fractionEnd;
                                for(fractionEnd = pos; fractionEnd <= last; ++fractionEnd) {
                                    char ch = text.charAt(fractionEnd);
                                    if ((ch - 48 & 0xffff) >= 10 && ((ch | 0x20) - 97 & 0xffff) >= 6) {
                                        break;
                                    }
                                }

                                hasFractionDigits = pos != fractionEnd;
                                pos = fractionEnd;
                            } else {
                                hasFractionDigits = false;
                            }

                            // At least one hex digit must appear before or after the dot, so "0x."
                            // fails.
                            if (hasIntegerDigits || hasFractionDigits) {
                                start = pos;
                            } else {
                                start = -1;
                            }
                        } else {
                            start = -1;
                        }

                        // A hex number with nothing after its digits fails because it needs a p
                        // exponent; for example, "0x1A" is rejected and "0x1Ap0" passes.
                        if (start == -1 || start > last) {
                            return false;
                        }

                        hex = true;
                    } else {
                        hex = false;
                    }
                } else {
                    hex = false;
                }

                if (!hex) {
                    int pos;
                    for(pos = start; pos <= last && (text.charAt(pos) - 48 & 0xffff) < 10; ++pos) {
                    }

                    boolean hasIntegerDigits = start != pos;
                    if (pos > last) {
                        start = pos;
                    } else {
                        boolean hasFractionDigits;
                        if (text.charAt(pos) == '.') {
                            pos++;
                            for(start = pos; start <= last && (text.charAt(start) - 48 & 0xffff) < 10; ++start) {
                            }

                            hasFractionDigits = pos != start;
                        } else {
                            start = pos;
                            hasFractionDigits = false;
                        }

                        // When there are no digits at all, the text can only be NaN or Infinity,
                        // and the remaining length picks which: last == start + 2 leaves three
                        // characters. For "-Infinity", start is 1 after the sign and last is 8,
                        // which is 1 + 7.
                        if (!hasIntegerDigits && !hasFractionDigits) {
                            String special;
                            if (last == start + 2) {
                                special = "NaN";
                            } else if (last == start + 7) {
                                special = "Infinity";
                            } else {
                                special = null;
                            }

                            // The word is accepted only when it is found starting exactly at
                            // start.
                            if (special == null || kotlin.text.StringsKt.indexOf(text, special, start, false) != start) {
                                start = -1;
                            } else {
                                // Moving start past the end makes the next check return true.
                                start = last + 1;
                            }
                        }
                    }

                    if (start == -1) {
                        return false;
                    }

                    if (start > last) {
                        return true;
                    }
                }

                // Exposant ('e', ou 'p' en hexadécimal) ou suffixe 'f'/'d'
                int next = start + 1;
                // After lowercasing, the code expects 112 (p) for hex and 101 (e) for decimal.
                int marker = text.charAt(start) | 0x20;
                if (marker != (hex ? 112 : 101)) {
                    // Without an exponent, only a single final f or d (102 or 100) may follow, and
                    // never after hex; "1.5f" passes, while "1.5fx" fails.
                    if (hex || marker != 102 && marker != 100 || next <= last) {
                        return false;
                    }
                } else {
                    if (next > last) {
                        return false;
                    }

                    // The exponent sign is optional, but something must follow it, so "1e" and
                    // "1e+" fail.
                    if (text.charAt(next) == '+' || text.charAt(next) == '-') {
                        next = start + 2;
                        if (next > last) {
                            return false;
                        }
                    }

                    while(next <= last && (text.charAt(next) - 48 & 0xffff) < 10) {
                        ++next;
                    }

                    // After the exponent digits, at most one more character may follow, and it
                    // must be f or d; "1e5d" passes.
                    if (next <= last) {
                        if (next != last) {
                            return false;
                        }

                        int suffix = text.charAt(next) | 0x20;
                        if (suffix != 102 && suffix != 100) {
                            return false;
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the syntax check fails or parsing throws; for example, " 12.5e3d " gives
     * 12500.0.
     */
    public static Double parseDoubleOrNull(String text) {
        try {
            if (isDecimalString(text)) {
                return Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return null;
    }
}
