package valvirel.core.security.sanitize;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;

import java.util.regex.Pattern;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sanitization.ArmrSanitizationRuleWrapper;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.logging.CefEvent;

/**
 * Checks request input (parameters, path variables, multipart fields, unmarshalled values) under
 * the sanitization rule of the request URI: a value is decoded (URL and HTML character encoding)
 * and classified by the patterns of script injection, SQL injection, OS command injection and
 * path traversal. An attack is logged when the rule asks for it, and reported as
 * {@link SanitizerResult#ATTACK} when the rule protects. A value that can't be decoded is
 * undetermined: the rule says whether it is safe. The inputs that the rule's ignore settings name
 * are not checked.
 */
public final class StringSanitizer {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern[] ATTACK_PATTERNS = {
        // script injection
        Pattern.compile("<\\s*/?\\s*(script|iframe|frame|object|embed|applet|svg|math|img|image|body|style|link|meta|base"
            + "|form|input|video|audio|source|details|marquee|isindex)\\b", FLAGS),
        Pattern.compile("[\"'\\s/]on[a-z]{3,}\\s*=", FLAGS),
        Pattern.compile("\\b(javascript|vbscript|livescript)\\s*:", FLAGS),
        Pattern.compile("\\bdata\\s*:\\s*text/html", FLAGS),
        Pattern.compile("\\bexpression\\s*\\(", FLAGS),
        // SQL injection
        Pattern.compile("['\"`)]\\s*(or|and|xor|\\|\\||&&)\\s+[\\w'\"(]+\\s*(=|<|>|\\blike\\b|\\bis\\b|\\bin\\b)", FLAGS),
        Pattern.compile("['\"`)]\\s*(or|and)\\s+\\d+\\s*(--|#|/\\*|$)", FLAGS),
        Pattern.compile("\\bunion\\b(\\s+(all|distinct))?\\s+select\\b", FLAGS),
        Pattern.compile(";\\s*((drop|alter|create|truncate)\\s+(table|database|schema|index|view|user|procedure)\\b"
            + "|delete\\s+from\\b|insert\\s+into\\b|update\\s+\\S+\\s+set\\b|exec(ute)?\\s|shutdown\\b|declare\\s+@)", FLAGS),
        Pattern.compile("['\"`]\\s*(;|--|#|/\\*)", FLAGS),
        Pattern.compile("\\b(sleep|benchmark|pg_sleep|extractvalue|updatexml|load_file)\\s*\\(", FLAGS),
        Pattern.compile("\\bwaitfor\\s+delay\\b", FLAGS),
        // OS command injection
        Pattern.compile("([;&|`\\n]|\\$\\()\\s*(cat|ls|id|whoami|uname|wget|curl|nc|ncat|netcat|bash|sh|zsh|ping|rm|chmod"
            + "|python|perl|powershell|cmd)\\b", FLAGS),
        // path traversal
        Pattern.compile("(^|[/\\\\])\\.\\.([/\\\\]|$)", FLAGS),
    };

    private enum Classification { SAFE, ATTACK, UNDETERMINED }

    /** The keys of the ignore settings and the inputs (the start of LoggingDetails' attribute) that each names. */
    private static final String[][] IGNORE_KEYS = {
        { "parameter", LoggingDetails.requestParameter(""), LoggingDetails.requestParameterMap(""),
            LoggingDetails.requestParameterValues("") },
        { "path-variable", LoggingDetails.requestPathVariable("") },
        { "multipart", LoggingDetails.multipartFormDataParameter(""), LoggingDetails.multipartFormDataFile("") },
    };

    private StringSanitizer() {
    }

    /**
     * @return true while sanitization rules are loaded
     */
    public static boolean isSanitizationEnabled() {
        SanitizationRuleStorage storage = getStorage();
        return storage != null && !storage.isEmpty();
    }

    public static SanitizerResult logAndSanitize(String value, LoggingDetails details, String uri) {
        return logAndSanitize(new String[] { value }, details, uri);
    }

    /**
     * @return ATTACK if a value holds an attack (or can't be classified and the rule takes such
     * values as unsafe) and the rule protects; SAFE otherwise
     */
    public static SanitizerResult logAndSanitize(String[] values, LoggingDetails details, String uri) {
        SanitizationRuleStorage storage = getStorage();
        if (storage == null || values == null || uri == null) {
            return SanitizerResult.SAFE;
        }
        ArmrSanitizationRuleWrapper rule = storage.findRule(uri);
        if (rule == null || rule.hasIgnore() && isIgnored(rule.getIgnore().getConfigMap(), details)) {
            return SanitizerResult.SAFE;
        }
        for (String value : values) {
            Classification classification = classify(value);
            boolean attack;
            CefEvent event = null;
            if (classification == Classification.ATTACK) {
                attack = true;
                if (rule.shouldLog()) {
                    event = storage.buildSanitizationCEFEvent(rule);
                }
            } else if (classification == Classification.UNDETERMINED) {
                attack = !rule.areUndeterminedValuesSafe();
                if (rule.isUndeterminedValuesLoggingOn()) {
                    event = SanitizationRuleStorage.buildUndeterminedCefEvent(rule);
                }
            } else {
                continue;
            }
            if (event != null) {
                event.addExtension("componentName", details == null ? "" : details.getFormattedAttribute());
                event.addExtension("componentValue", value);
                event.addExtension("request", uri);
                event.commit();
            }
            if (attack && !rule.isAllowedOrDetect()) {
                return SanitizerResult.ATTACK;
            }
        }
        return SanitizerResult.SAFE;
    }

    /**
     * @return true if an ignore setting names the input: "parameter", "path-variable" and "multipart"
     * a request parameter, path variable or multipart form field (with the members of what is bound
     * from it), "field" a member of a bound or unmarshalled object, at any depth
     */
    private static boolean isIgnored(ArmrList ignore, LoggingDetails details) {
        String attribute = details == null ? "" : details.getFormattedAttribute();
        for (ArmrObjectIterator it = ignore.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrNamedValue setting = (ArmrNamedValue) it.next();
            ArmrObject value = setting.getArmrObject();
            String key = setting.getName().toString();
            for (String name : value instanceof ArmrList ? ArmrRuleReader.toStringArray((ArmrList) value) : new String[] { value.toString() }) {
                if (key.equals("field") && ("." + attribute + ".").contains("." + name + ".")) {
                    return true;
                }
                for (String[] inputs : IGNORE_KEYS) {
                    for (int i = 1; i < inputs.length && inputs[0].equals(key); i++) {
                        if (attribute.equals(inputs[i] + name) || attribute.startsWith(inputs[i] + name + ".")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static SanitizationRuleStorage getStorage() {
        return ArmrRules.getRulesFor(ArmrRuleType.SANITIZATION);
    }

    private static Classification classify(String value) {
        if (value == null || value.length() == 0) {
            return Classification.SAFE;
        }
        String decoded = value;
        // twice, for input that was encoded twice
        for (int i = 0; i < 2 && decoded.indexOf('%') >= 0; i++) {
            String next = urlDecode(decoded);
            if (next == null) {
                if (i == 0) {
                    return Classification.UNDETERMINED;
                }
                break;
            }
            decoded = next;
        }
        decoded = htmlDecode(decoded).replace("\u0000", "").replace("/**/", " ");
        for (Pattern pattern : ATTACK_PATTERNS) {
            if (pattern.matcher(decoded).find() || pattern.matcher(value).find()) {
                return Classification.ATTACK;
            }
        }
        return Classification.SAFE;
    }

    /**
     * @return the value with its %XX escapes (as UTF-8 bytes) and '+' decoded, or null if an
     * escape is malformed
     */
    private static String urlDecode(String value) {
        byte[] bytes = new byte[value.length() * 3];
        int n = 0;
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                if (i + 2 >= value.length()) {
                    return null;
                }
                int hi = Character.digit(value.charAt(i + 1), 16);
                int lo = Character.digit(value.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                bytes[n++] = (byte) ((hi << 4) | lo);
                i += 2;
                continue;
            }
            if (n > 0) {
                out.append(new String(bytes, 0, n, java.nio.charset.Charset.forName("UTF-8")));
                n = 0;
            }
            out.append(c == '+' ? ' ' : c);
        }
        if (n > 0) {
            out.append(new String(bytes, 0, n, java.nio.charset.Charset.forName("UTF-8")));
        }
        return out.toString();
    }

    /**
     * Decodes numeric character references and the entities that matter for markup.
     */
    private static String htmlDecode(String value) {
        if (value.indexOf('&') < 0) {
            return value;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int semicolon;
            if (c == '&' && (semicolon = value.indexOf(';', i)) > i && semicolon - i <= 10) {
                String entity = value.substring(i + 1, semicolon);
                int decoded = decodeEntity(entity);
                if (decoded >= 0 && decoded <= Character.MAX_CODE_POINT) {
                    out.appendCodePoint(decoded);
                    i = semicolon;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static int decodeEntity(String entity) {
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                return Integer.parseInt(entity.substring(2), 16);
            }
            if (entity.startsWith("#")) {
                return Integer.parseInt(entity.substring(1));
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        String name = entity.toLowerCase();
        if (name.equals("lt")) return '<';
        if (name.equals("gt")) return '>';
        if (name.equals("quot")) return '"';
        if (name.equals("apos")) return '\'';
        if (name.equals("amp")) return '&';
        if (name.equals("colon")) return ':';
        if (name.equals("lpar")) return '(';
        if (name.equals("sol")) return '/';
        return -1;
    }
}
