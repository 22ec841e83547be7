package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

@Inaccessible
public enum CefSeverity {

    UNKNOWN("Unknown"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    VERY_HIGH("Very-High");

    /**
     * Indexed by grade 0 to 10: 0-3 Low, 4-6 Medium, 7-8 High, 9-10 Very-High. A number never maps
     * to UNKNOWN.
     */
    private static final CefSeverity[] SEVERITIES_0_TO_10 = new CefSeverity[]{LOW, LOW, LOW, LOW, MEDIUM, MEDIUM, MEDIUM, HIGH, HIGH, VERY_HIGH, VERY_HIGH};
    private static final CefSeverity[] CACHED_VALULES = values();

    /**
     * Find the CEF Severity from the supplied int representation
     *
     * @param severityGrade the severity grade
     * @return the severity
     */
    public static CefSeverity fromInt(int severityGrade) {
        // Clamps out-of-range grades, e.g. -5 becomes 0 (Low) and 42 becomes 10 (Very-High), so
        // the index is always valid.
        severityGrade = Math.max(0, Math.min(10, severityGrade));
        return SEVERITIES_0_TO_10[severityGrade];
    }

    /**
     * Find the CEF Severity from the supplied string representation
     *
     * @param value the value to parse
     * @return the severity or {@link CefSeverity#UNKNOWN}
     */
    public static CefSeverity fromString(String value) {
        if (value != null) {
            for (CefSeverity severity : CACHED_VALULES) {
                if (severity.label.equalsIgnoreCase(value)) {
                    return severity;
                }
            }
            try {
                // Labels are tried first, then numbers. The cast truncates, so "6.9" gives grade
                // 6, Medium. Unparseable text falls through to UNKNOWN.
                int severityGrade = (int) Float.parseFloat(value);
                return CefSeverity.fromInt(severityGrade);
            } catch (Exception e) {
                //fall-through and return UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    private final String label;

    private CefSeverity(String value) {
        this.label = value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
