package valvirel.core.apip.armr.handler.filter;

/**
 * Accepts the request URLs that match a URL pattern, in which '*' stands for any run of
 * characters (none included) and every other character for itself.
 */
public final class UrlWildcardFilter implements ApiContextFilter {

    private final String pattern;

    private UrlWildcardFilter(String pattern) {
        this.pattern = pattern;
    }

    public static UrlWildcardFilter forUrlPattern(String pattern) {
        return new UrlWildcardFilter(pattern);
    }

    @Override
    public boolean accepts(String url) {
        return url != null && matches(pattern, url);
    }

    /**
     * Glob matching with backtracking to the last '*'.
     */
    private static boolean matches(String pattern, String text) {
        int p = 0;
        int t = 0;
        int star = -1;
        int starText = 0;
        while (t < text.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                starText = t;
            } else if (p < pattern.length() && pattern.charAt(p) == text.charAt(t)) {
                p++;
                t++;
            } else if (star >= 0) {
                p = star + 1;
                t = ++starText;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    @Override
    public String toString() {
        return "url " + pattern;
    }
}
