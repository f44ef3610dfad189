package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class WebUrl {
    public final String scheme;
    public final String username;
    public final String password;
    public final String host;
    public final int port;
    public final List queryNames;
    public final String fragment;
    public final String url;
    public final boolean secure;

    public final String getUsername() {
        if (this.username.length() == 0) {
            return "";
        }
        int usernameStart = this.scheme.length() + 3;
        String url = this.url;
        return url.substring(usernameStart, UrlParts.findEnd(usernameStart, url, url.length(), ""));
    }

    public final String getPassword() {
        if (this.password.length() == 0) {
            return "";
        }
        int usernameStart = this.scheme.length() + 3;
        String url = this.url;
        return url.substring(StringUtils.indexOf(url, ':', usernameStart, 4) + 1, StringUtils.indexOf(url, '@', 0, 6));
    }

    public final String getPath() {
        int authorityStart = this.scheme.length() + 3;
        String url = this.url;
        int pathStart = StringUtils.indexOf(url, '/', authorityStart, 4);
        return url.substring(pathStart, UrlParts.findEnd(pathStart, url, url.length(), ""));
    }

    public final ArrayList getPathSegments() {
        int authorityStart = this.scheme.length() + 3;
        String url = this.url;
        int pos = StringUtils.indexOf(url, '/', authorityStart, 4);
        int pathEnd = UrlParts.findEnd(pos, url, url.length(), "");
        ArrayList result = new ArrayList();
        int segmentEnd;
        for (; pos < pathEnd; pos = segmentEnd) {
            // skip the '/' that opens the segment
            pos++;
            segmentEnd = UrlParts.indexOf(url, '/', pos, pathEnd);
            result.add(url.substring(pos, segmentEnd));
        }
        return result;
    }

    public final String getQuery() {
        if (this.queryNames == null) {
            return null;
        }
        String url = this.url;
        int queryStart = StringUtils.indexOf(url, '?', 0, 6) + 1;
        return url.substring(queryStart, UrlParts.indexOf(url, '#', queryStart, url.length()));
    }

    public final boolean equals(Object other) {
        return other instanceof WebUrl && ((WebUrl) other).url.equals(this.url);
    }

    public final int hashCode() {
        return this.url.hashCode();
    }

    public final String normalize() {
        UrlBuilder builder;
        try {
            builder = new UrlBuilder();
            builder.parse(this, "");
        } catch (IllegalArgumentException e) {
            builder = null;
        }
        // a failed parse leaves builder null and ends in a NullPointerException here
        builder.encodedUsername = PercentEncoder.encode("", 0, 0, "", 251);
        builder.encodedPassword = PercentEncoder.encode("", 0, 0, "", 251);
        return builder.build().url;
    }

    public final URI toUri() {
        UrlBuilder builder = new UrlBuilder();
        List pathSegments = (List) builder.pathSegments;
        String scheme = this.scheme;
        builder.scheme = scheme;
        builder.encodedUsername = this.getUsername();
        builder.encodedPassword = this.getPassword();
        builder.host = this.host;
        int defaultPort = scheme.equals("http") ? 80 : scheme.equals("https") ? 443 : -1;
        int port = this.port;
        builder.port = port != defaultPort ? port : -1;
        pathSegments.clear();
        pathSegments.addAll(this.getPathSegments());
        String query = this.getQuery();
        builder.queryNamesAndValues = query != null
                ? PercentEncoder.toQueryNamesAndValues(PercentEncoder.encode(query, 0, 0, "", 211))
                : null;
        String fragment;
        if (this.fragment == null) {
            fragment = null;
        } else {
            String url = this.url;
            fragment = url.substring(StringUtils.indexOf(url, '#', 0, 6) + 1);
        }
        builder.encodedFragment = fragment;
        String host = builder.host;
        String cleanedHost;
        if (host != null) {
            Pattern pattern = Pattern.compile("");
            cleanedHost = pattern.matcher(host).replaceAll("");
        } else {
            cleanedHost = null;
        }
        builder.host = cleanedHost;
        int size = pathSegments.size();
        for (int i = 0; i < size; i++) {
            pathSegments.set(i, PercentEncoder.encode((String) pathSegments.get(i), 0, 0, "", 227));
        }
        List queryValues = (List) builder.queryNamesAndValues;
        if (queryValues != null) {
            int querySize = queryValues.size();
            for (int i = 0; i < querySize; i++) {
                String value = (String) queryValues.get(i);
                queryValues.set(i, value != null ? PercentEncoder.encode(value, 0, 0, "\\^`{|}", 195) : null);
            }
        }
        String encodedFragment = builder.encodedFragment;
        builder.encodedFragment = encodedFragment != null ? PercentEncoder.encode(encodedFragment, 0, 0, "", 163) : null;
        String uri = builder.toString();
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            URI stripped;
            try {
                // retry without control and whitespace characters
                Pattern pattern = Pattern.compile("[\\u0000-\\u001F\\u007F-\\u009F\\p{javaWhitespace}]");
                stripped = URI.create(pattern.matcher(uri).replaceAll(""));
            } catch (Exception unused) {
                throw new RuntimeException(e);
            }
            return stripped;
        }
    }

    public final String toString() {
        return this.url;
    }

    public WebUrl(String scheme, String username, String password, String host, int port, ArrayList pathSegments, ArrayList queryNames, String fragment, String url) {
        this.scheme = scheme;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.queryNames = queryNames;
        this.fragment = fragment;
        this.url = url;
        this.secure = scheme.equals("https");
    }

    public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
