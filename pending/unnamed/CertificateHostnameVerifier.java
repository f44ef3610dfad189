/*
 * Checks that a TLS peer's certificate covers the host being connected to. verify accepts only
 * hosts made of plain ASCII, takes the first peer certificate and calls verifyHostname.
 * verifyHostname compares IP literals against the certificate's IP address subject alternative
 * names and all other hosts against its DNS names. Names are lower-cased in Locale.US, made
 * absolute with a trailing dot, and matched either exactly or through a single leading wildcard
 * label. Only subject alternative names are consulted, never the subject's common name.
 */
package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    /**
     * Holds no state, so one shared instance serves every connection.
     */
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    /**
     * type is the GeneralName tag of the entries wanted; callers here pass 7 for IP addresses and
     * 2 for DNS names.
     */
    public static List getSubjectAltNames(X509Certificate x509Certificate, int type) {
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                List list = new ArrayList();
                for (List<?> entry : subjectAlternativeNames) {
                    // Each entry is a list whose first item is the tag and second the name;
                    // shorter lists, other tags and null names are skipped.
                    if (entry != null && entry.size() >= 2 && EqualsUtil.areEqual(entry.get(0), type)) {
                        Object name = entry.get(1);
                        if (name == null) {
                            continue;
                        }
                        list.add((String) name);
                    }
                }
                return list;
            }
        } catch (CertificateParsingException ignored) {
        }
        // A certificate with no alternative names, or one that fails to parse, yields an empty
        // list, so verification then finds nothing to match and returns false.
        return EmptyValues.LIST;
    }

    // True when the UTF-8 encoded size equals the character count
    public static boolean isAscii(String str) {
        int length = str.length();
        int endIndex = str.length();
        if (endIndex >= 0) {
            if (endIndex > str.length()) {
                String message = MessageText.builder(endIndex, "endIndex > string.length: ", " > ").append(str.length()).toString();
                throw new IllegalArgumentException(message.toString());
            }
            // Counts the UTF-8 bytes by walking the chars. "abc" gives 3 bytes for 3 chars, so
            // true. "é" gives 2 bytes for 1 char, so false.
            long utf8Size = 0L;
            int i = 0;
            while (i < endIndex) {
                char c = str.charAt(i);
                if (c < '\u0080') {
                    utf8Size += 1L;
                } else {
                    long byteCount;
                    if (c < '\u0800') {
                        byteCount = 2L;
                    } else {
                        // A high surrogate followed by a low one is a pair worth 4 bytes, and both
                        // chars are consumed. An unpaired surrogate counts as one byte and
                        // advances a single char.
                        if (c >= '\ud800' && c <= '\udfff') {
                            int next = i + 1;
                            char low;
                            if (next < endIndex) {
                                low = str.charAt(next);
                            } else {
                                low = '\0';
                            }
                            if (c <= '\udbff' && low >= '\udc00' && low <= '\udfff') {
                                utf8Size += 4L;
                                i += 2;
                                continue;
                            }
                            utf8Size += 1L;
                            i = next;
                            continue;
                        }
                        byteCount = 3L;
                    }
                    utf8Size += byteCount;
                }
                i++;
            }
            return length == (int) utf8Size;
        }
        Failures.raise(ThemeColors.concat("endIndex < beginIndex: ", endIndex, " < 0"));
        return false;
    }

    public static boolean verifyHostname(String str, X509Certificate x509Certificate) {
        // IP literals take a separate path with no wildcards or case folding, only equality of
        // canonical forms against IP address entries.
        if (HostPatterns.IP_ADDRESS.matches(str)) {
            String canonical = HostAddresses.canonicalize(str);
            for (Object altName : getSubjectAltNames(x509Certificate, 7)) {
                if (EqualsUtil.areEqual(canonical, HostAddresses.canonicalize((String) altName))) {
                    return true;
                }
            }
            return false;
        }
        String lowerCase = str;
        // Only ASCII hosts are lower-cased; other hosts keep their case.
        if (isAscii(str)) {
            Locale locale = Locale.US;
            lowerCase = str.toLowerCase(locale);
        }
        for (Object altName : getSubjectAltNames(x509Certificate, 2)) {
            String pattern = (String) altName;
            // Empty names, names starting with a dot and names ending in two dots are rejected on
            // both sides before any comparison.
            if (lowerCase.length() != 0 && !TextMatch.startsWith(lowerCase, ".", false) && !TextMatch.endsWith(lowerCase, "..", false)
                    && pattern != null && pattern.length() != 0
                    && !TextMatch.startsWith(pattern, ".", false) && !TextMatch.endsWith(pattern, "..", false)) {
                // Adding a trailing dot to both host and pattern makes "a.b.c" and "a.b.c."
                // compare as the same name.
                String absoluteHost = !TextMatch.endsWith(lowerCase, ".", false) ? lowerCase.concat(".") : lowerCase;
                if (!TextMatch.endsWith(pattern, ".", false)) {
                    pattern = pattern.concat(".");
                }
                if (isAscii(pattern)) {
                    Locale locale = Locale.US;
                    pattern = pattern.toLowerCase(locale);
                }
                if (!TextSearch.contains(pattern, "*", false)) {
                    if (absoluteHost.equals(pattern)) {
                        return true;
                    }
                    // A pattern without an asterisk that is not an exact match moves on to the
                    // next name.
                    continue;
                }
                // A wildcard only matches a single leftmost label
                if (TextMatch.startsWith(pattern, "*.", false) && TextSearch.indexOf(pattern, '*', 1, 4) == -1 && absoluteHost.length() >= pattern.length() && !"*.".equals(pattern)) {
                    // Trace with pattern "*.b.c", which becomes "*.b.c." with suffix ".b.c." (5
                    // chars). Host "a.b.c." (6 chars) leaves prefix length 1, and "a" has no dot,
                    // so it matches. Host "x.a.b.c." leaves prefix "x.a", which holds a dot, so it
                    // does not.
                    String suffix = pattern.substring(1);
                    if (TextMatch.endsWith(absoluteHost, suffix, false)) {
                        int prefixLength = absoluteHost.length() - suffix.length();
                        if (prefixLength <= 0) {
                            return true;
                        }
                        if (TextSearch.lastIndexOf(absoluteHost, '.', prefixLength - 1, 4) == -1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String host, SSLSession session) {
        // Non-ASCII hosts are refused before the certificate is looked at.
        if (isAscii(host)) {
            try {
                // Only the first certificate, the peer's own, is checked, and it is cast to
                // X509Certificate.
                Certificate certificate = session.getPeerCertificates()[0];
                return verifyHostname(host, (X509Certificate) certificate);
            } catch (SSLException e) {
                return false;
            }
        }
        return false;
    }
}
