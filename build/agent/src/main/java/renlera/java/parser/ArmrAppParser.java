package renlera.java.parser;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.ArmrInputValidation;
import renlera.api.http.ArmrOpenRedirect;
import renlera.api.http.ArmrXss;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sql.ArmrSqlInjection;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.ArmrAppImpl;
import renlera.impl.core.ArmrDnsImpl;
import renlera.impl.core.ArmrFileSystemImpl;
import renlera.impl.core.ArmrHttpImpl;
import renlera.impl.core.ArmrLibraryImpl;
import renlera.impl.core.ArmrMarshalImpl;
import renlera.impl.core.ArmrPatchImpl;
import renlera.impl.core.ArmrProcessImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrSanitizationImpl;
import renlera.impl.core.ArmrSocketImpl;
import renlera.impl.core.ArmrSqlImpl;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.builder.ArmrMetadataBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Parses one rules file. The file is read line by line; each line is a keyword followed by
 * values, and "#" starts a comment:
 * <pre>
 * app "name" [version]           starts an app
 * requires ARMR/major.minor      the language version the app needs
 * metadata name=value ...        metadata logged with the events (app level or rule level)
 * metadata-unlogged name=value   metadata not logged
 * rule TYPE "name"               starts a rule of the app, settings follow
 * end                            ends the rule
 * </pre>
 * Values are "quoted strings" (only \" and \\ are escapes), integers, true/false, other words
 * (constants), name=value pairs and [lists]. Commas separate values like spaces. A patch rule's
 * "code LANGUAGE" line is followed by source lines, taken as they are, up to a line "endcode".
 */
final class ArmrAppParser {

    /** One setting line of a rule. */
    private static final class Setting {
        final String keyword;
        final List<ArmrObject> args;
        final int line;

        Setting(String keyword, List<ArmrObject> args, int line) {
            this.keyword = keyword;
            this.args = args;
            this.line = line;
        }
    }

    /** A rule as read, converted once its app is complete. */
    private static final class RuleData {
        final ArmrRuleType type;
        final String name;
        final int line;
        final LinkedHashMap<String, Setting> settings = new LinkedHashMap<String, Setting>();
        final List<ArmrNamedValue> metadata = new ArrayList<ArmrNamedValue>();
        final List<Boolean> metadataLogged = new ArrayList<Boolean>();
        String code;

        RuleData(ArmrRuleType type, String name, int line) {
            this.type = type;
            this.name = name;
            this.line = line;
        }
    }

    /** An app as read. */
    private static final class AppData {
        final String name;
        final int version;
        final int line;
        ArmrVersion requiredVersion;
        final List<ArmrNamedValue> metadata = new ArrayList<ArmrNamedValue>();
        final List<Boolean> metadataLogged = new ArrayList<Boolean>();
        final List<RuleData> rules = new ArrayList<RuleData>();

        AppData(String name, int version, int line) {
            this.name = name;
            this.version = version;
            this.line = line;
        }
    }

    private static final Set<String> ACTIONABLE_SETTINGS = set("action", "severity", "log", "stacktrace");
    private static final Set<String> ALL_RULE_SETTINGS = set("os", "metadata", "metadata-unlogged");

    private static final Set<ArmrRuleType> INPUT_TYPES = EnumSet.of(ArmrRuleType.DNS, ArmrRuleType.FILESYSTEM,
            ArmrRuleType.HTTP, ArmrRuleType.PROCESS, ArmrRuleType.SOCKET, ArmrRuleType.SQL);
    private static final Set<ArmrRuleType> API_FILTER_TYPES = EnumSet.of(ArmrRuleType.DNS, ArmrRuleType.FILESYSTEM,
            ArmrRuleType.PROCESS, ArmrRuleType.SOCKET);

    private static final Set<String> LIST_OPTIONS = set("exclude", "hosts", "method");

    private static final ArmrString FULL_STACKTRACE = new ArmrString("full");

    private final String source;
    private int lineNumber;
    private final List<AppData> apps = new ArrayList<AppData>();
    private AppData app;
    private RuleData rule;
    private StringBuilder code;
    private boolean codeHasLines;

    ArmrAppParser(String source) {
        this.source = source;
    }

    List<ArmrAppImpl> parse(BufferedReader reader) throws IOException, InvalidArmrAppException {
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            if (code != null) {
                readCodeLine(line);
                continue;
            }
            List<ArmrObject> tokens = tokenize(line);
            if (tokens.isEmpty()) {
                continue;
            }
            if (!(tokens.get(0) instanceof ArmrConstant)) {
                throw syntax(lineNumber, "a line must start with a keyword, not " + tokens.get(0));
            }
            handleLine(tokens.get(0).toString(), new ArrayList<ArmrObject>(tokens.subList(1, tokens.size())));
        }
        if (code != null) {
            throw syntax(lineNumber, "code block of rule \"" + rule.name + "\" is not ended by \"endcode\"");
        }
        if (rule != null) {
            throw syntax(lineNumber, "rule \"" + rule.name + "\" is not ended by \"end\"");
        }

        List<ArmrAppImpl> result = new ArrayList<ArmrAppImpl>();
        for (AppData next : apps) {
            result.add(buildApp(next));
        }
        return result;
    }

    private void readCodeLine(String line) {
        if (line.trim().equals("endcode")) {
            rule.code = code.toString();
            code = null;
            return;
        }
        if (codeHasLines) {
            code.append('\n');
        }
        code.append(line);
        codeHasLines = true;
    }

    private void handleLine(String keyword, List<ArmrObject> args) {
        if (keyword.equals("app")) {
            if (rule != null) {
                throw syntax(lineNumber, "rule \"" + rule.name + "\" is not ended by \"end\"");
            }
            if (args.isEmpty() || args.size() > 2 || (args.size() == 2 && !(args.get(1) instanceof ArmrInteger))) {
                throw syntax(lineNumber, "expected: app \"name\" [version]");
            }
            int version = args.size() == 2 ? ((ArmrInteger) args.get(1)).intValue() : 1;
            app = new AppData(text(args.get(0), lineNumber), version, lineNumber);
            apps.add(app);
            return;
        }
        if (app == null) {
            throw syntax(lineNumber, "\"" + keyword + "\" before the first \"app\" line");
        }
        if (rule == null) {
            handleAppLine(keyword, args);
        } else {
            handleRuleLine(keyword, args);
        }
    }

    private void handleAppLine(String keyword, List<ArmrObject> args) {
        if (keyword.equals("requires")) {
            if (app.requiredVersion != null) {
                throw syntax(lineNumber, "the app already has a \"requires\" line");
            }
            app.requiredVersion = version(args);
        } else if (keyword.equals("metadata") || keyword.equals("metadata-unlogged")) {
            addMetadata(app.metadata, app.metadataLogged, keyword, args, lineNumber);
        } else if (keyword.equals("rule")) {
            if (args.size() != 2) {
                throw syntax(lineNumber, "expected: rule TYPE \"name\"");
            }
            rule = new RuleData(lookup(ArmrRuleType.class, args.get(0), lineNumber), text(args.get(1), lineNumber), lineNumber);
            app.rules.add(rule);
        } else {
            throw syntax(lineNumber, "unknown app keyword \"" + keyword + "\"");
        }
    }

    private void handleRuleLine(String keyword, List<ArmrObject> args) {
        if (keyword.equals("end")) {
            if (!args.isEmpty()) {
                throw syntax(lineNumber, "nothing may follow \"end\"");
            }
            rule = null;
            return;
        }
        if (!isAllowed(rule.type, keyword)) {
            throw syntax(lineNumber, "\"" + keyword + "\" is not a setting of " + rule.type + " rules");
        }
        if (keyword.equals("metadata") || keyword.equals("metadata-unlogged")) {
            addMetadata(rule.metadata, rule.metadataLogged, keyword, args, lineNumber);
            return;
        }
        if (rule.settings.containsKey(keyword)) {
            throw syntax(lineNumber, "setting \"" + keyword + "\" is given twice");
        }
        rule.settings.put(keyword, new Setting(keyword, args, lineNumber));
        if (keyword.equals("code")) {
            code = new StringBuilder();
            codeHasLines = false;
        }
    }

    private static boolean isAllowed(ArmrRuleType type, String keyword) {
        if (ALL_RULE_SETTINGS.contains(keyword)) {
            return true;
        }
        if (type != ArmrRuleType.PATCH && ACTIONABLE_SETTINGS.contains(keyword)) {
            return true;
        }
        if (keyword.equals("input")) {
            return INPUT_TYPES.contains(type);
        }
        if (keyword.equals("api")) {
            return API_FILTER_TYPES.contains(type);
        }
        switch (type) {
            case DNS:
                return keyword.equals("lookup");
            case FILESYSTEM:
                return set("operation", "paths", "traversal").contains(keyword);
            case HTTP:
                return set("feature", "uris", "injection", "csrf", "xss", "validate", "matchers", "regex",
                        "redirect").contains(keyword);
            case LIBRARY:
                return keyword.equals("libraries");
            case MARSHAL:
                return set("deserialize", "threats", "xxe").contains(keyword);
            case PATCH:
                return set("function", "checksums", "location", "occurrences", "code", "imports").contains(keyword);
            case PROCESS:
                return keyword.equals("processes");
            case SANITIZATION:
                return set("uris", "ignore", "undetermined").contains(keyword);
            case SOCKET:
                return set("operation", "client", "server").contains(keyword);
            case SQL:
                return set("vendor", "injection").contains(keyword);
            default:
                return false;
        }
    }

    private void addMetadata(List<ArmrNamedValue> entries, List<Boolean> logged, String keyword,
            List<ArmrObject> args, int line) {
        if (args.isEmpty()) {
            throw syntax(line, "expected: " + keyword + " name=value ...");
        }
        for (ArmrObject arg : args) {
            if (!(arg instanceof ArmrNamedValue)) {
                throw syntax(line, "expected name=value, not " + arg);
            }
            entries.add((ArmrNamedValue) arg);
            logged.add(Boolean.valueOf(keyword.equals("metadata")));
        }
    }

    private ArmrVersion version(List<ArmrObject> args) {
        String text = args.size() == 1 ? args.get(0).toString() : "";
        if (text.regionMatches(true, 0, "ARMR/", 0, 5)) {
            text = text.substring(5);
        }
        int dot = text.indexOf('.');
        try {
            if (dot > 0) {
                return new ArmrVersion(Integer.parseInt(text.substring(0, dot)), Integer.parseInt(text.substring(dot + 1)));
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw syntax(lineNumber, "expected: requires ARMR/major.minor");
    }

    // ------------------------------------------------------------------------------------------
    // Building the apps and rules
    // ------------------------------------------------------------------------------------------

    private ArmrAppImpl buildApp(AppData data) throws InvalidArmrAppException {
        if (data.requiredVersion == null) {
            throw invalid(data.line, "app \"" + data.name + "\" has no \"requires ARMR/major.minor\" line");
        }
        ArmrAppImpl result = new ArmrAppImpl(new ArmrString(data.name), new ArmrInteger(data.version),
                data.requiredVersion, metadata(data.metadata, data.metadataLogged, null));
        for (RuleData ruleData : data.rules) {
            result.addRule(buildRule(ruleData, data, result));
        }
        return result;
    }

    private ArmrRule buildRule(RuleData data, AppData appData, ArmrAppImpl app) throws InvalidArmrAppException {
        ArmrRuleImpl.Common common = new ArmrRuleImpl.Common();
        common.name = new ArmrString(data.name);
        common.app = app;
        common.metadata = metadata(appData.metadata, appData.metadataLogged, data);
        Setting os = data.settings.get("os");
        common.targetOSList = os == null ? new ArmrList(ArmrGeneralConstants.ANY_KEY) : lowerCaseWords(os, 1);
        Setting input = data.settings.get("input");
        common.dataInputs = input == null ? ArmrList.EMPTY : enumList(ArmrInput.class, input, 1);
        common.apiFilter = apiFilter(data.settings.get("api"));
        if (data.type != ArmrRuleType.PATCH) {
            common.action = action(data);
        }

        switch (data.type) {
            case DNS:
                return dns(data, common);
            case FILESYSTEM:
                return fileSystem(data, common);
            case HTTP:
                return http(data, common);
            case LIBRARY:
                return new ArmrLibraryImpl(common, strings(required(data, "libraries"), 0, 1));
            case MARSHAL:
                return marshal(data, common);
            case PATCH:
                return patch(data, common);
            case PROCESS:
                return new ArmrProcessImpl(common, strings(required(data, "processes"), 0, 1));
            case SANITIZATION:
                return sanitization(data, common);
            case SOCKET:
                return socket(data, common);
            case SQL:
                return sql(data, common);
            default:
                throw invalid(data, "rules of type " + data.type + " are not supported");
        }
    }

    private ArmrMetadata metadata(List<ArmrNamedValue> appEntries, List<Boolean> appLogged,
            RuleData rule) {
        ArmrMetadataBuilder builder = new ArmrMetadataBuilder();
        for (int i = 0; i < appEntries.size(); i++) {
            builder.addEntry(appEntries.get(i), appLogged.get(i).booleanValue());
        }
        if (rule != null) {
            for (int i = 0; i < rule.metadata.size(); i++) {
                builder.addEntry(rule.metadata.get(i), rule.metadataLogged.get(i).booleanValue());
            }
        }
        return builder.createArmrObject();
    }

    private ArmrApiFilter apiFilter(Setting api) {
        if (api == null) {
            return null;
        }
        if (api.args.size() == 1 && isWord(api.args.get(0), "all")) {
            return new ArmrApiFilter(ArmrBoolean.TRUE, ArmrList.EMPTY);
        }
        return new ArmrApiFilter(ArmrBoolean.FALSE, strings(api, 0, 1));
    }

    /**
     * action TYPE [TARGET ATTRIBUTE] [name=value ...], with the severity, log and stacktrace
     * settings of the rule.
     */
    private ArmrAction action(RuleData data) throws InvalidArmrAppException {
        Setting action = required(data, "action");
        if (action.args.isEmpty()) {
            throw syntax(action.line, "expected: action allow|detect|protect [target attribute] [name=value ...]");
        }
        ArmrActionType type = lookup(ArmrActionType.class, action.args.get(0), action.line);

        ArmrSeverity severity = ArmrSeverity.UNKNOWN;
        Setting severitySetting = data.settings.get("severity");
        if (severitySetting != null) {
            if (severitySetting.args.size() != 1 || severitySetting.args.get(0) instanceof ArmrString) {
                throw syntax(severitySetting.line, "expected: severity 0-10|low|medium|high|very-high");
            }
            severity = new ArmrSeverity(severitySetting.args.get(0).toString());
        }

        ArmrBoolean log = ArmrBoolean.FALSE;
        ArmrString message = new ArmrString("");
        Setting logSetting = data.settings.get("log");
        if (logSetting != null) {
            log = ArmrBoolean.TRUE;
            for (ArmrObject arg : logSetting.args) {
                if (arg instanceof ArmrBoolean) {
                    log = (ArmrBoolean) arg;
                } else if (arg instanceof ArmrString) {
                    message = (ArmrString) arg;
                } else {
                    throw syntax(logSetting.line, "expected: log [true|false] [\"message\"]");
                }
            }
        }

        ArmrString stacktrace = null;
        Setting stacktraceSetting = data.settings.get("stacktrace");
        if (stacktraceSetting != null) {
            if (stacktraceSetting.args.size() != 1) {
                throw syntax(stacktraceSetting.line, "expected: stacktrace full");
            }
            stacktrace = stacktraceSetting.args.get(0).toString().equals("full")
                    ? FULL_STACKTRACE : new ArmrString(stacktraceSetting.args.get(0).toString());
        }

        List<ArmrObject> words = new ArrayList<ArmrObject>();
        List<ArmrObject> config = new ArrayList<ArmrObject>();
        for (ArmrObject arg : action.args.subList(1, action.args.size())) {
            if (arg instanceof ArmrNamedValue) {
                config.add(arg);
            } else if (arg instanceof ArmrConstant && config.isEmpty()) {
                words.add(arg);
            } else {
                throw syntax(action.line, "unexpected action value " + arg);
            }
        }
        if (words.isEmpty() && config.isEmpty()) {
            return new ArmrActionImpl(type, message, severity, log, stacktrace);
        }
        if (words.size() != 2) {
            throw syntax(action.line, "expected: action " + type + " TARGET ATTRIBUTE [name=value ...]");
        }
        return new ArmrActionWithAttributeImpl(type, message, severity, log, stacktrace,
                lookup(ArmrActionTarget.class, words.get(0), action.line),
                lookup(ArmrActionAttribute.class, words.get(1), action.line),
                new ArmrList(config.toArray(new ArmrObject[0])));
    }

    /** lookup all | lookup "host" */
    private ArmrRule dns(RuleData data, ArmrRuleImpl.Common common) throws InvalidArmrAppException {
        Setting lookup = required(data, "lookup");
        if (lookup.args.size() != 1) {
            throw syntax(lookup.line, "expected: lookup all|\"host name\"");
        }
        if (isWord(lookup.args.get(0), "all")) {
            return new ArmrDnsImpl(common, ArmrBoolean.TRUE, new ArmrString(""));
        }
        return new ArmrDnsImpl(common, ArmrBoolean.FALSE, new ArmrString(text(lookup.args.get(0), lookup.line)));
    }

    /** operation read|write, paths "..." ..., traversal absolute|relative ... */
    private ArmrRule fileSystem(RuleData data, ArmrRuleImpl.Common common) throws InvalidArmrAppException {
        ArmrBoolean absolute = ArmrBoolean.FALSE;
        ArmrBoolean relative = ArmrBoolean.FALSE;
        Setting traversal = data.settings.get("traversal");
        if (traversal != null) {
            for (ArmrObject arg : traversal.args) {
                if (isWord(arg, "absolute")) {
                    absolute = ArmrBoolean.TRUE;
                } else if (isWord(arg, "relative")) {
                    relative = ArmrBoolean.TRUE;
                } else {
                    throw syntax(traversal.line, "expected: traversal absolute|relative ...");
                }
            }
        }
        ArmrFileSystemOperation operation = ArmrFileSystemOperation.NOOP;
        ArmrList paths = ArmrList.EMPTY;
        if (traversal == null || data.settings.containsKey("operation")) {
            Setting operationSetting = required(data, "operation");
            operation = lookup(ArmrFileSystemOperation.class, single(operationSetting), operationSetting.line);
            if (operation != ArmrFileSystemOperation.NOOP) {
                paths = strings(required(data, "paths"), 0, 1);
            }
        }
        return new ArmrFileSystemImpl(common, operation, paths, absolute, relative);
    }

    private ArmrRule http(RuleData data, ArmrRuleImpl.Common common) throws InvalidArmrAppException {
        ArmrHttpImpl.Settings settings = new ArmrHttpImpl.Settings();
        Setting feature = required(data, "feature");
        settings.feature = lookup(ArmrHttpFeaturePattern.class, single(feature), feature.line);
        Setting uris = data.settings.get("uris");
        settings.uris = uris == null ? ArmrList.EMPTY : strings(uris, 0, 1);

        Setting injection = data.settings.get("injection");
        if (injection != null || settings.feature == ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION) {
            injection = required(data, "injection");
            settings.injectionType = lookup(ArmrHttpInjectionType.class, single(injection), injection.line);
        }
        Setting csrf = data.settings.get("csrf");
        if (csrf != null || settings.feature == ArmrHttpFeaturePattern.CSRF) {
            csrf = required(data, "csrf");
            if (csrf.args.isEmpty() || !(csrf.args.get(0) instanceof ArmrConstant)) {
                throw syntax(csrf.line, "expected: csrf same-origin|synchronized-tokens [name=value ...]");
            }
            settings.csrf = new ArmrCsrf((ArmrConstant) csrf.args.get(0), listOptions(namedValues(csrf, 1)));
        }
        Setting xss = data.settings.get("xss");
        if (xss != null || settings.feature == ArmrHttpFeaturePattern.XSS) {
            settings.xss = new ArmrXss(xss == null ? ArmrList.EMPTY : listOptions(namedValues(xss, 0)));
        }
        Setting validate = data.settings.get("validate");
        if (validate != null || settings.feature == ArmrHttpFeaturePattern.INPUT_VALIDATION) {
            validate = required(data, "validate");
            if (validate.args.isEmpty()) {
                throw syntax(validate.line, "expected: validate parameters|cookies|headers|method [\"name\" ...]");
            }
            ArmrHttpValidationType type = lookup(ArmrHttpValidationType.class, validate.args.get(0), validate.line);
            Setting regex = data.settings.get("regex");
            if (regex != null && !(single(regex) instanceof ArmrString)) {
                throw syntax(regex.line, "expected: regex \"pattern\"");
            }
            settings.inputValidation = new ArmrInputValidation(type, strings(validate, 1, 0),
                    matchers(data.settings.get("matchers")), regex == null ? null : (ArmrString) single(regex));
        }
        Setting redirect = data.settings.get("redirect");
        if (redirect != null || settings.feature == ArmrHttpFeaturePattern.OPEN_REDIRECT) {
            ArmrBoolean excludeSubdomains = ArmrBoolean.FALSE;
            List<ArmrObject> hosts = new ArrayList<ArmrObject>();
            if (redirect != null) {
                for (ArmrObject arg : redirect.args) {
                    if (isWord(arg, "exclude-subdomains")) {
                        excludeSubdomains = ArmrBoolean.TRUE;
                    } else {
                        hosts.add(new ArmrString(text(arg, redirect.line)));
                    }
                }
            }
            settings.openRedirect = new ArmrOpenRedirect(new ArmrList(hosts.toArray(new ArmrObject[0])), excludeSubdomains);
        }
        if ((settings.feature == ArmrHttpFeaturePattern.OPEN_REDIRECT
                || settings.feature == ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION)
                && data.settings.get("input") == null) {
            throw invalid(data, "an open-redirect or header-injection rule needs: input http ...");
        }
        if (settings.feature == ArmrHttpFeaturePattern.SET_HEADERS
                && !(common.action instanceof ArmrActionWithAttributeImpl)) {
            throw invalid(data, "a set-headers rule needs: action TYPE http-response set-header name=value ...");
        }
        return new ArmrHttpImpl(common, settings);
    }

    /**
     * The options that hold lists (exclude, hosts, method) become lists when a single value is
     * given, as in exclude="/login".
     */
    private static ArmrList listOptions(ArmrList options) {
        List<ArmrObject> result = new ArrayList<ArmrObject>();
        ArmrObjectIterator it = options.getObjectIterator();
        while (it.hasNext() == ArmrBoolean.TRUE) {
            ArmrNamedValue option = (ArmrNamedValue) it.next();
            if (LIST_OPTIONS.contains(option.getName().toString()) && !(option.getArmrObject() instanceof ArmrList)) {
                option = new ArmrNamedValue(option.getName(), new ArmrList(option.getArmrObject()));
            }
            result.add(option);
        }
        return new ArmrList(result.toArray(new ArmrObject[0]));
    }

    /**
     * The built-in matcher words; a word that is no pattern matcher names an HTTP method.
     */
    private ArmrList matchers(Setting matchers) {
        if (matchers == null) {
            return ArmrList.EMPTY;
        }
        ArmrObject[] result = new ArmrObject[matchers.args.size()];
        for (int i = 0; i < result.length; i++) {
            ArmrObject arg = matchers.args.get(i);
            if (!(arg instanceof ArmrConstant)) {
                throw syntax(matchers.line, "expected matcher words, not " + arg);
            }
            ArmrPatternMatcher pattern = find(ArmrPatternMatcher.class, arg.toString());
            result[i] = pattern != null ? pattern
                    : new ArmrHttpMethodMatcher(new ArmrConstant(arg.toString().toUpperCase()));
        }
        return new ArmrList(result);
    }

    /** deserialize java ..., threats rce dos, xxe [uris=[...]] [reference-limit=N] [reference-expansion-limit=N] */
    private ArmrRule marshal(RuleData data, ArmrRuleImpl.Common common) {
        Setting deserialize = data.settings.get("deserialize");
        ArmrList types = deserialize == null ? ArmrList.EMPTY : lowerCaseWords(deserialize, 1);
        ArmrBoolean rce = ArmrBoolean.FALSE;
        ArmrBoolean dos = ArmrBoolean.FALSE;
        Setting threats = data.settings.get("threats");
        if (threats != null) {
            for (ArmrObject arg : threats.args) {
                if (isWord(arg, "rce")) {
                    rce = ArmrBoolean.TRUE;
                } else if (isWord(arg, "dos")) {
                    dos = ArmrBoolean.TRUE;
                } else {
                    throw syntax(threats.line, "expected: threats rce|dos ...");
                }
            }
        }
        ExternalXmlEntityConfig xxeConfig = null;
        Setting xxe = data.settings.get("xxe");
        if (xxe != null) {
            ArmrList uris = ArmrList.EMPTY;
            ArmrInteger referenceLimit = new ArmrInteger(0);
            ArmrInteger expansionLimit = new ArmrInteger(0);
            for (ArmrObject arg : namedValueArgs(xxe, 0)) {
                ArmrNamedValue value = (ArmrNamedValue) arg;
                String name = value.getName().toString();
                if (name.equals("uris")) {
                    uris = value.getArmrObject() instanceof ArmrList
                            ? stringList(((ArmrList) value.getArmrObject()), xxe.line)
                            : new ArmrList(new ArmrString(text(value.getArmrObject(), xxe.line)));
                } else if (!(value.getArmrObject() instanceof ArmrInteger)) {
                    throw syntax(xxe.line, "expected an integer for " + name);
                } else if (name.equals("reference-limit")) {
                    referenceLimit = (ArmrInteger) value.getArmrObject();
                } else if (name.equals("reference-expansion-limit")) {
                    expansionLimit = (ArmrInteger) value.getArmrObject();
                } else {
                    throw syntax(xxe.line, "unknown xxe setting " + name);
                }
            }
            xxeConfig = new ExternalXmlEntityConfig(uris, referenceLimit, expansionLimit);
        }
        return new ArmrMarshalImpl(common, types, rce, dos, xxeConfig);
    }

    /**
     * function "a/b/C.m(I)V", location TYPE [target], occurrences N ..., checksums "..." ...,
     * imports ..., code LANGUAGE (source lines) endcode
     */
    private ArmrRule patch(RuleData data, ArmrRuleImpl.Common common) throws InvalidArmrAppException {
        Setting function = required(data, "function");
        Setting checksums = data.settings.get("checksums");
        String functionName = text(single(function), function.line);
        if (!isMember(functionName, true)) {
            throw syntax(function.line, "expected: function \"a/b/C.m(desc)\"");
        }
        ArmrFunction armrFunction = new ArmrFunction(new ArmrString(functionName),
                checksums == null ? ArmrList.EMPTY : strings(checksums, 0, 1));

        Setting location = required(data, "location");
        if (location.args.isEmpty()) {
            throw syntax(location.line, "expected: location TYPE [target]");
        }
        ArmrPatchType type = lookup(ArmrPatchType.class, location.args.get(0), location.line);
        List<ArmrObject> target = new ArrayList<ArmrObject>();
        for (ArmrObject arg : location.args.subList(1, location.args.size())) {
            target.add(arg instanceof ArmrInteger ? arg : new ArmrString(text(arg, location.line)));
        }
        checkTarget(type, target.isEmpty() ? null : target.get(0), location.line);
        Setting occurrences = data.settings.get("occurrences");
        List<ArmrObject> occurrenceList = new ArrayList<ArmrObject>();
        if (occurrences != null) {
            for (ArmrObject arg : occurrences.args) {
                if (!(arg instanceof ArmrInteger)) {
                    throw syntax(occurrences.line, "expected: occurrences N ...");
                }
                occurrenceList.add(arg);
            }
        }
        ArmrLocation armrLocation = new ArmrLocation(type, new ArmrList(target.toArray(new ArmrObject[0])),
                new ArmrList(occurrenceList.toArray(new ArmrObject[0])));

        Setting code = required(data, "code");
        if (code.args.size() != 1 || !(code.args.get(0) instanceof ArmrConstant)) {
            throw syntax(code.line, "expected: code LANGUAGE");
        }
        Setting imports = data.settings.get("imports");
        common.code = new ArmrCode(new ArmrConstant(code.args.get(0).toString().toLowerCase()),
                imports == null ? ArmrList.EMPTY : strings(imports, 0, 1), new ArmrString(data.code));
        return new ArmrPatchImpl(common, armrFunction, armrLocation);
    }

    /**
     * The target a patch location needs: "a/b/C.m(desc)" around a call, "a/b/C.field" around a
     * field access, the class "a/b/C" of an error, a number for a line or instruction.
     */
    private void checkTarget(ArmrPatchType type, ArmrObject target, int line) {
        String expected;
        switch (type) {
            case ENTRY:
            case EXIT:
                return;
            case CALLSITE:
            case CALL:
            case CALLRETURN:
                expected = "\"a/b/C.m(desc)\"";
                if (target instanceof ArmrString && isMember(target.toString(), true)) {
                    return;
                }
                break;
            case ERROR:
                expected = "\"a/b/C\"";
                if (target instanceof ArmrString) {
                    return;
                }
                break;
            case INSTRUCTION:
            case LINE:
                expected = "N";
                if (target instanceof ArmrInteger) {
                    return;
                }
                break;
            default:
                expected = "\"a/b/C.field\"";
                if (target instanceof ArmrString && isMember(target.toString(), false)) {
                    return;
                }
        }
        throw syntax(line, "expected: location " + type + " " + expected);
    }

    /**
     * Whether the text names a member "a/b/C.m(desc)" (a method) or "a/b/C.field".
     */
    private static boolean isMember(String text, boolean method) {
        int dot = text.indexOf('.');
        int desc = text.indexOf('(');
        return dot > 0 && (method ? desc > dot + 1 : desc < 0 && dot < text.length() - 1);
    }

    /** uris "..." ..., ignore name=value ..., undetermined safe|unsafe [log] */
    private ArmrRule sanitization(RuleData data, ArmrRuleImpl.Common common) {
        Setting uris = data.settings.get("uris");
        Setting ignore = data.settings.get("ignore");
        ArmrBoolean safe = ArmrBoolean.FALSE;
        ArmrBoolean log = ArmrBoolean.FALSE;
        Setting undetermined = data.settings.get("undetermined");
        if (undetermined != null) {
            for (ArmrObject arg : undetermined.args) {
                if (isWord(arg, "safe")) {
                    safe = ArmrBoolean.TRUE;
                } else if (isWord(arg, "log")) {
                    log = ArmrBoolean.TRUE;
                } else if (!isWord(arg, "unsafe")) {
                    throw syntax(undetermined.line, "expected: undetermined safe|unsafe [log]");
                }
            }
        }
        return new ArmrSanitizationImpl(common, uris == null ? ArmrList.EMPTY : strings(uris, 0, 1),
                ignore == null ? null : new ArmrIgnore(namedValues(ignore, 0)), safe, log);
    }

    /** operation accept|bind|connect, client HOST [PORTS], server HOST [PORTS] */
    private ArmrRule socket(RuleData data, ArmrRuleImpl.Common common) throws InvalidArmrAppException {
        Setting operation = required(data, "operation");
        ArmrObject name = single(operation);
        if (!ArmrSocketConstants.ACCEPT_KEY.equals(name) && !ArmrSocketConstants.BIND_KEY.equals(name)
                && !ArmrSocketConstants.CONNECT_KEY.equals(name)) {
            throw syntax(operation.line, "expected: operation accept|bind|connect");
        }
        ArmrSocketImpl.Target client = target(data.settings.get("client"));
        ArmrSocketImpl.Target server = target(data.settings.get("server"));
        if (ArmrSocketConstants.ACCEPT_KEY.equals(name) && server == null) {
            throw invalid(data, "an accept rule needs a \"server\" setting");
        }
        if (ArmrSocketConstants.CONNECT_KEY.equals(name) && client == null) {
            throw invalid(data, "a connect rule needs a \"client\" setting");
        }
        if (client == null && server == null) {
            throw invalid(data, "a bind rule needs a \"client\" or \"server\" setting");
        }
        return new ArmrSocketImpl(common, (ArmrConstant) name, client, server);
    }

    /**
     * HOST [PORT|FROM-TO]; an address of digits and dots (or with ':') is an IP address, else a
     * host name; no port or port 0 means every port.
     */
    private ArmrSocketImpl.Target target(Setting side) {
        if (side == null) {
            return null;
        }
        if (side.args.isEmpty() || side.args.size() > 2) {
            throw syntax(side.line, "expected: " + side.keyword + " HOST [PORT|FROM-TO]");
        }
        String host = text(side.args.get(0), side.line);
        int from = 0;
        int to = 0;
        if (side.args.size() == 2) {
            String ports = side.args.get(1).toString();
            int dash = ports.indexOf('-', 1);
            try {
                from = Integer.parseInt(dash < 0 ? ports : ports.substring(0, dash));
                to = dash < 0 ? from : Integer.parseInt(ports.substring(dash + 1));
            } catch (NumberFormatException e) {
                throw syntax(side.line, "invalid port range " + ports);
            }
            if (from < 0 || to > 65535 || from > to) {
                throw syntax(side.line, "invalid port range " + ports);
            }
        }
        boolean isIpAddress = host.indexOf(':') >= 0 || host.matches("[0-9.]+");
        return new ArmrSocketImpl.Target(host, isIpAddress, from, to);
    }

    /** vendor NAME [option ...], injection successful-attempt|failed-attempt ... [permit=query-provided] */
    private ArmrRule sql(RuleData data, ArmrRuleImpl.Common common) throws InvalidArmrAppException {
        Setting vendor = required(data, "vendor");
        if (vendor.args.isEmpty() || !(vendor.args.get(0) instanceof ArmrConstant)) {
            throw syntax(vendor.line, "expected: vendor NAME [option ...]");
        }
        ArmrSqlVendor armrVendor = new ArmrSqlVendor(new ArmrConstant(vendor.args.get(0).toString().toLowerCase()),
                strings(vendor, 1, 0));

        Setting injection = required(data, "injection");
        ArmrBoolean successful = ArmrBoolean.FALSE;
        ArmrBoolean failed = ArmrBoolean.FALSE;
        List<ArmrObject> config = new ArrayList<ArmrObject>();
        for (ArmrObject arg : injection.args) {
            if (isWord(arg, "successful-attempt")) {
                successful = ArmrBoolean.TRUE;
            } else if (isWord(arg, "failed-attempt")) {
                failed = ArmrBoolean.TRUE;
            } else if (arg instanceof ArmrNamedValue) {
                config.add(arg);
            } else {
                throw syntax(injection.line, "expected: injection successful-attempt|failed-attempt ... [name=value ...]");
            }
        }
        if (successful == ArmrBoolean.FALSE && failed == ArmrBoolean.FALSE) {
            throw invalid(data, "the injection setting needs successful-attempt or failed-attempt");
        }
        return new ArmrSqlImpl(common, armrVendor,
                new ArmrSqlInjection(successful, failed, new ArmrList(config.toArray(new ArmrObject[0]))));
    }

    // ------------------------------------------------------------------------------------------
    // Values
    // ------------------------------------------------------------------------------------------

    private Setting required(RuleData data, String keyword) throws InvalidArmrAppException {
        Setting setting = data.settings.get(keyword);
        if (setting == null) {
            throw invalid(data, "missing setting \"" + keyword + "\"");
        }
        return setting;
    }

    private ArmrObject single(Setting setting) {
        if (setting.args.size() != 1) {
            throw syntax(setting.line, "\"" + setting.keyword + "\" takes one value");
        }
        return setting.args.get(0);
    }

    private static boolean isWord(ArmrObject value, String word) {
        return value instanceof ArmrConstant && value.toString().equals(word);
    }

    /**
     * The text of a string, a word or an integer; lists and named values are not texts.
     */
    private String text(ArmrObject value, int line) {
        if (value instanceof ArmrList || value instanceof ArmrNamedValue) {
            throw syntax(line, "expected a text, not " + value);
        }
        return value.toString();
    }

    /**
     * The values from index first on, as strings; at least min of them.
     */
    private ArmrList strings(Setting setting, int first, int min) {
        List<ArmrObject> values = setting.args.subList(Math.min(first, setting.args.size()), setting.args.size());
        if (values.size() < min) {
            throw syntax(setting.line, "\"" + setting.keyword + "\" needs at least " + min + " value");
        }
        return stringList(new ArmrList(values.toArray(new ArmrObject[0])), setting.line);
    }

    private ArmrList stringList(ArmrList values, int line) {
        List<ArmrObject> result = new ArrayList<ArmrObject>();
        ArmrObjectIterator it = values.getObjectIterator();
        while (it.hasNext() == ArmrBoolean.TRUE) {
            ArmrObject value = it.next();
            if (value instanceof ArmrList || value instanceof ArmrNamedValue) {
                throw syntax(line, "expected a text, not " + value);
            }
            result.add(value instanceof ArmrString ? value : new ArmrString(value.toString()));
        }
        return new ArmrList(result.toArray(new ArmrObject[0]));
    }

    private ArmrList lowerCaseWords(Setting setting, int min) {
        if (setting.args.size() < min) {
            throw syntax(setting.line, "\"" + setting.keyword + "\" needs a value");
        }
        ArmrObject[] result = new ArmrObject[setting.args.size()];
        for (int i = 0; i < result.length; i++) {
            if (!(setting.args.get(i) instanceof ArmrConstant)) {
                throw syntax(setting.line, "expected words, not " + setting.args.get(i));
            }
            result[i] = new ArmrConstant(setting.args.get(i).toString().toLowerCase());
        }
        return new ArmrList(result);
    }

    private <E extends Enum<E>> ArmrList enumList(Class<E> type, Setting setting, int min) {
        if (setting.args.size() < min) {
            throw syntax(setting.line, "\"" + setting.keyword + "\" needs a value");
        }
        ArmrObject[] result = new ArmrObject[setting.args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (ArmrObject) lookup(type, setting.args.get(i), setting.line);
        }
        return new ArmrList(result);
    }

    private ArmrList namedValues(Setting setting, int first) {
        return new ArmrList(namedValueArgs(setting, first).toArray(new ArmrObject[0]));
    }

    private List<ArmrObject> namedValueArgs(Setting setting, int first) {
        List<ArmrObject> values = setting.args.subList(Math.min(first, setting.args.size()), setting.args.size());
        for (ArmrObject value : values) {
            if (!(value instanceof ArmrNamedValue)) {
                throw syntax(setting.line, "expected name=value, not " + value);
            }
        }
        return values;
    }

    /**
     * The enum value whose text is the given word.
     */
    private <E extends Enum<E>> E lookup(Class<E> type, ArmrObject word, int line) {
        E value = word instanceof ArmrConstant ? find(type, word.toString()) : null;
        if (value == null) {
            throw syntax(line, "\"" + word + "\" is not one of " + Arrays.toString(type.getEnumConstants()));
        }
        return value;
    }

    private static <E extends Enum<E>> E find(Class<E> type, String word) {
        for (E value : type.getEnumConstants()) {
            if (value.toString().equals(word)) {
                return value;
            }
        }
        return null;
    }

    private static Set<String> set(String... words) {
        return new HashSet<String>(Arrays.asList(words));
    }

    private InvalidArmrAppException invalid(int line, String message) {
        return new InvalidArmrAppException(source + ":" + line + ": " + message);
    }

    private InvalidArmrAppException invalid(RuleData data, String message) {
        return invalid(data.line, "rule \"" + data.name + "\": " + message);
    }

    private InvalidArmrSyntaxError syntax(int line, String message) {
        return new InvalidArmrSyntaxError(source + ":" + line + ": " + message);
    }

    // ------------------------------------------------------------------------------------------
    // Tokens
    // ------------------------------------------------------------------------------------------

    private List<ArmrObject> tokenize(String line) {
        int[] position = {0};
        List<ArmrObject> values = new ArrayList<ArmrObject>();
        while (true) {
            skipSeparators(line, position);
            if (position[0] >= line.length() || line.charAt(position[0]) == '#') {
                return values;
            }
            values.add(readValue(line, position));
        }
    }

    private ArmrObject readValue(String line, int[] position) {
        char first = line.charAt(position[0]);
        if (first == '"') {
            return readString(line, position);
        }
        if (first == '[') {
            position[0]++;
            List<ArmrObject> elements = new ArrayList<ArmrObject>();
            while (true) {
                skipSeparators(line, position);
                if (position[0] >= line.length() || line.charAt(position[0]) == '#') {
                    throw syntax(lineNumber, "list is not closed by ']'");
                }
                if (line.charAt(position[0]) == ']') {
                    position[0]++;
                    return new ArmrList(elements.toArray(new ArmrObject[0]));
                }
                elements.add(readValue(line, position));
            }
        }
        int start = position[0];
        while (position[0] < line.length() && isWordChar(line.charAt(position[0]))) {
            position[0]++;
        }
        if (start == position[0]) {
            throw syntax(lineNumber, "unexpected '" + first + "'");
        }
        String word = line.substring(start, position[0]);
        if (position[0] < line.length() && line.charAt(position[0]) == '=') {
            position[0]++;
            if (position[0] >= line.length() || isSeparator(line.charAt(position[0]))
                    || line.charAt(position[0]) == '#') {
                throw syntax(lineNumber, "missing value after \"" + word + "=\"");
            }
            return new ArmrNamedValue(new ArmrConstant(word), readValue(line, position));
        }
        if (word.equals("true")) {
            return ArmrBoolean.TRUE;
        }
        if (word.equals("false")) {
            return ArmrBoolean.FALSE;
        }
        if (word.matches("-?[0-9]{1,9}")) {
            return new ArmrInteger(Integer.parseInt(word));
        }
        return new ArmrConstant(word);
    }

    private ArmrString readString(String line, int[] position) {
        StringBuilder text = new StringBuilder();
        int i = position[0] + 1;
        while (i < line.length()) {
            char c = line.charAt(i++);
            if (c == '"') {
                position[0] = i;
                return new ArmrString(text.toString());
            }
            if (c == '\\' && i < line.length() && (line.charAt(i) == '"' || line.charAt(i) == '\\')) {
                c = line.charAt(i++);
            }
            text.append(c);
        }
        throw syntax(lineNumber, "string is not closed by '\"'");
    }

    private static void skipSeparators(String line, int[] position) {
        while (position[0] < line.length() && isSeparator(line.charAt(position[0]))) {
            position[0]++;
        }
    }

    private static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || c == ',';
    }

    private static boolean isWordChar(char c) {
        return !isSeparator(c) && c != '=' && c != '[' && c != ']' && c != '"' && c != '#';
    }
}
