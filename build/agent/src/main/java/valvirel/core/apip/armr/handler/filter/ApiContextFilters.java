package valvirel.core.apip.armr.handler.filter;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilter;

import valvirel.core.armr.ArmrRuleReader;

/**
 * Builds the {@link ApiContextFilter} of a rule's API filter: every request for "api all",
 * otherwise the requests whose URL matches one of the filter's URL patterns.
 */
public final class ApiContextFilters {

    private ApiContextFilters() {
    }

    public static ApiContextFilter forFilter(ArmrApiFilter filter) {
        if (filter.onAllTargets() == ArmrBoolean.TRUE) {
            return new ApiContextFilter() {
                @Override
                public boolean accepts(String url) {
                    return url != null;
                }
            };
        }
        String[] patterns = ArmrRuleReader.toStringArray(filter.getUrlPatterns());
        final UrlWildcardFilter[] filters = new UrlWildcardFilter[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            filters[i] = UrlWildcardFilter.forUrlPattern(patterns[i]);
        }
        return new ApiContextFilter() {
            @Override
            public boolean accepts(String url) {
                for (UrlWildcardFilter urlFilter : filters) {
                    if (urlFilter.accepts(url)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
