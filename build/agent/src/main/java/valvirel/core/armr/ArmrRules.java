package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import valvirel.core.armr.dns.ArmrDnsRuleStorage;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.library.LibraryRuleStorage;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.armr.patch.PatchRuleStorage;
import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ObjectsUtils;

/**
 * Acts as the main interface to armr rules.
 * <p/>
 * Rules are first added to a pending storage via {@code addRule}, which performs all needed checks on rules,
 * then committed, and then the rules can be retrieved by supplying their actual type.
 * <p/>
 */
public class ArmrRules {

  /**
   * Host OS, whose lower-cased text is matched against a rule's target OS list.
   */
  static OSInfo osInfo = OSInfo.getHostInfo();

  /**
   * Single-element list holding ANY_KEY; a rule whose OS list equals it applies on every host.
   */
  final static ArmrList ANY_OPERATING_SYSTEM = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);

  /**
   * HTTP security features allowed to carry a full stacktrace action.
   */
  private static final List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES =
      Arrays.asList(ArmrHttpFeaturePattern.INPUT_VALIDATION,
          ArmrHttpFeaturePattern.XSS,
          ArmrHttpFeaturePattern.CSRF,
          ArmrHttpFeaturePattern.OPEN_REDIRECT);

  /**
   * Contains pairs of rule types and storage objects, which are currently active.
   * <p/>
   * ATTENTION: the storages themselves may be empty while the variable is not {@code null}.
   * Nevertheless, if some of the storage objects are not empty, it implies that the variable
   * should be not {@code null}.
   */
  private static volatile EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> activeRuleStorages =
      createStoragesArray();

  /**
   * Non-null only between prepareForNewRules() and commitRules() or clearPendingRules().
   */
  private static EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> pendingRuleStorages;

  /**
   * Volatile so containsActiveRules() can read it without taking the class lock.
   */
  private static volatile boolean activeRulesExists = false;

  private static ArmrLogger logger;

  /**
   * Overrides default logger for test purposes.
   */
  static void setLogger(ArmrLogger testLogger) {
    logger = testLogger;
  }

  /**
   * IMPORTANT: it's MANDATORY to call this method before adding each new rules set.
   * Adding rules without a prepared pending storage throws an {@code IllegalStateException}.
   */
  public synchronized static void prepareForNewRules() {
    // A second call before commitRules() or clearPendingRules() throws, so one batch cannot
    // silently replace another.
    if (pendingRuleStorages != null) {
      throw new IllegalStateException("Duplicate call to prepareForNewRules()");
    }

    pendingRuleStorages = createStoragesArray();
    // Each batch gets a fresh logger, which replaces any logger set through setLogger().
    logger = new ArmrLogger();
  }

  private static EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> createStoragesArray() {
    return new EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>>(ArmrRuleType.class);
  }

  private static boolean isStacktraceValid(ArmrActionableRule rule) {
    // A rule without a stacktrace attribute is valid. When one is given, only "full" is accepted,
    // in any letter case.
    if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
      return true;
    }
    //stacktrace is specified
    return "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
  }

  /**
   * Inserts a rule into the pending storage, that ensures the rule is assigned to proper
   * storage according to its {@code ArmrRuleType}.
   * <p/>
   * After all the rules needed for the application are added, the method
   * {@code ArmrRules.commitRules()} should be called, in order to apply the new rule set.
   *
   * @param rule the rule to be added
   * @param pendingLegacyRuleSets array of legacy rule sets passed to the calling code.
   *   The transfer rules are added into the array, if the {@code rule} has to be transferred to
   *   legacy rules.
   * @param armrCapabilities capabilities describing ARMR language version and features supported by
   *   the running JAF version.
   *
   * @return true if the rule was successfully added, false otherwise.
   */
  public synchronized static boolean addRule(ArmrRule rule,
                                RuleSet[] pendingLegacyRuleSets,
                                ArmrCapabilities armrCapabilities) throws InvalidRuleException {
            
           logger.logRuleLoad(rule);

    if (!isRuleIsApplicableToOs(rule)) {
      logger.logRuleLinkSkipped(rule, "rule is not applicable to the currently running operating system");
      return false;
    }

    if (!armrCapabilities.isSupportedVersion(rule.getApp().getRequiredVersion())) {
      logger.logRuleLinkError(rule, "agent does not support rules with ARMR/" + rule.getApp().getRequiredVersion() + " version");
      return false;
    }

    if (!Environment.getEnvironment().supportsArmrRule(rule)) {
      logger.logRuleLinkError(rule, "rule is not supported on the " + Environment.getEnvironment());
      return false;
    }

    if (rule instanceof ArmrActionableRule) {
      ArmrActionableRule armrActionableRule = (ArmrActionableRule) rule;

      if (!isStacktraceValid(armrActionableRule)) {
        logger.logRuleLinkError(rule, "rule action stacktrace attribute is invalid");
        return false;
      }
    }

    // Rules filtered out above return false before this check, so this error is raised only for
    // rules that passed every filter.
    if (pendingRuleStorages == null) {
      throw new IllegalStateException("prepareForPendingRules() must be called before adding rules");
    }

    return addRuleIfSupported(rule, pendingLegacyRuleSets, armrCapabilities.getLatestSupportedVersion());
  }

  private static boolean isStacktraceAllowed(ArmrHttpFeaturePattern feature) {
    return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(feature);
  }

  private static boolean addRuleIfSupported(ArmrRule rule,
                                            RuleSet[] pendingLegacyRuleSets,
                                            ArmrVersion armrVersion) throws InvalidRuleException {
    ArmrRuleType armrRuleType = rule.getRuleType();

    try {
      switch (armrRuleType) {
        case DNS: {
          // Storages are created on the first rule of their type, so a type with no rules has no
          // entry in the pending map.
          ArmrDnsRuleStorage armrDnsRuleStorage = getRulesFor(pendingRuleStorages, armrRuleType);

          if (armrDnsRuleStorage == null) {
            armrDnsRuleStorage = new ArmrDnsRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, armrDnsRuleStorage);
          }

          return armrDnsRuleStorage.addRule((ArmrDns) rule);
        }
        case FILESYSTEM: {
          ArmrFileSystem armrFileSystemRule = (ArmrFileSystem) rule;

          // Either path traversal flag sends the rule to the legacy rule sets only. It never
          // reaches FILESYSTEM storage and is reported as added.
          if (armrFileSystemRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE ||
              armrFileSystemRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            //transfer this rule to legacy rules
            ArmrRuleToLegacyRule.transferPathTraversal(armrFileSystemRule, pendingLegacyRuleSets);
            return true;
          }

          FileSystemRuleStorage fileSystemStore = getRulesFor(pendingRuleStorages, armrRuleType);

          if (fileSystemStore == null) {
            fileSystemStore = new FileSystemRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, fileSystemStore);
          }

          return fileSystemStore.addRule((ArmrFileSystem) rule);
        }
        case HTTP: {
          ArmrHttp armrHttpRule = (ArmrHttp) rule;
          // Only the features in STACKTRACE_SUPPORTED_HTTP_FEATURES may ask for a full stacktrace.
          // This check runs first, so a SET_HEADERS rule with a full stacktrace is rejected before
          // it could be transferred.
          if (!isStacktraceAllowed(armrHttpRule.getSecurityFeature()) && ArmrRuleReader.isStacktraceFull(armrHttpRule)) {
            logger.logRuleLinkFailureActionStacktraceNotAllowed(armrHttpRule);
            return false;
          } else if (ArmrHttpFeaturePattern.SET_HEADERS.equals(armrHttpRule.getSecurityFeature())) {
            // Convert this rule to the legacy format and transfer it to the legacy JAF code
            ArmrRuleToLegacyRule.transferSetHeaders(armrHttpRule, pendingLegacyRuleSets);
            return true;
          } else if (ArmrHttpFeaturePattern.XSS.equals(armrHttpRule.getSecurityFeature())) {
            ArmrRuleToLegacyRule.transferXss(armrHttpRule, pendingLegacyRuleSets);
            return true;
          }
          HttpRuleStorage httpStore = getRulesFor(pendingRuleStorages, armrRuleType);
          if (httpStore == null) {
            httpStore = new HttpRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, httpStore);
          }

          return httpStore.addRule(armrHttpRule);
        }
        case LIBRARY: {
          LibraryRuleStorage libraryStore = getRulesFor(pendingRuleStorages, armrRuleType);

          if (libraryStore == null) {
            // Library and socket storages get the latest version the agent supports, not the
            // rule's required version.
            libraryStore = new LibraryRuleStorage(logger, armrVersion);
            pendingRuleStorages.put(armrRuleType, libraryStore);
          }

          return libraryStore.addRule((ArmrLibrary) rule);
        }
        case PATCH: {
          PatchRuleStorage patchStore = getRulesFor(pendingRuleStorages, armrRuleType);

          if (patchStore == null) {
            patchStore = new PatchRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, patchStore);
          }

          return patchStore.addRule((ArmrPatch) rule);
        }
        case PROCESS: {
          ProcessRuleStorage processStore = getRulesFor(pendingRuleStorages, armrRuleType);

          if (processStore == null) {
            processStore = new ProcessRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, processStore);
          }

          return processStore.addRule((ArmrProcess) rule);
        }
        case SANITIZATION: {
          SanitizationRuleStorage sanitizationStorage = getRulesFor(pendingRuleStorages, armrRuleType);

          if (sanitizationStorage == null) {
            sanitizationStorage = new SanitizationRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, sanitizationStorage);
          }

          return sanitizationStorage.addRule((ArmrSanitization) rule);
        }
        case SOCKET: {
          ArmrSocket armrSocketRule = (ArmrSocket) rule;

          if (ArmrRuleToLegacyRule.isTcpToSslOrTlsUpgrade(armrSocketRule)) {
            // Unlike the other transfers, the result of the socket transfer is returned as is.
            return ArmrRuleToLegacyRule.transfer(armrSocketRule, pendingLegacyRuleSets);
          }

          ArmrSocketRuleStorage socketStorage = getRulesFor(pendingRuleStorages, armrRuleType);

          if (socketStorage == null) {
            socketStorage = new ArmrSocketRuleStorage(logger, armrVersion);
            pendingRuleStorages.put(armrRuleType, socketStorage);
          }

          return socketStorage.addRule(armrSocketRule);
        }
        case SQL: {
          SqlRuleStorage sqlStorage = getRulesFor(pendingRuleStorages, armrRuleType);

          if (sqlStorage == null) {
            sqlStorage = new SqlRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, sqlStorage);
          }

          return sqlStorage.addRule((ArmrSql) rule);
        }
        case MARSHAL: {
          ArmrMarshal marshalRule = (ArmrMarshal) rule;

          ArmrList deserializeTypes = marshalRule.getArmrDeserializeTypes();
          // With a null type list, or one without the Java key, the rule stays in ARMR marshal
          // storage.
          if (deserializeTypes != null && ArmrPrimitives.toJavaBoolean(deserializeTypes.contains(ArmrGeneralConstants.JAVA_KEY))) {
            ArmrRuleToLegacyRule.transfer((ArmrMarshal) rule, pendingLegacyRuleSets);
            return true;
          }

          MarshalRuleStorage marshalRuleStorage = getRulesFor(pendingRuleStorages, armrRuleType);

          if (marshalRuleStorage == null) {
            marshalRuleStorage = new MarshalRuleStorage(logger);
            pendingRuleStorages.put(armrRuleType, marshalRuleStorage);
          }

          return marshalRuleStorage.addRule(marshalRule);
        }
        // Unknown types are logged and end in the shared false return below.
        default:
          logger.logRuleLinkError(rule, "rule type " + rule.getRuleType() + " is unsupported");
          break;
      }
    }
    catch (InvalidRuleExceptionLinkFailure linkFailure) {
      // A link failure rejects just this rule. Any other InvalidRuleException reaches the caller.
      logger.logRuleLinkError(rule, linkFailure.getMessage());
    }

    return false;
  }

  /**
   * Creates internal rules, if some of them should exist for the specified JAF instance.
   *
   * @param pendingRuleStorages pending storage to insert the rules into
   * @param jaf JAF instance defining where the rules should be applicable
   */
  private static void createInternalRules(EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> pendingRuleStorages,
                                          JavaApplicationFirewall jaf, ArmrVersion latestArmrVersion) {
    FileSystemRuleStorage fileSystemStore = getRulesFor(pendingRuleStorages, ArmrRuleType.FILESYSTEM);
    if (fileSystemStore != null) {
      fileSystemStore.createInternalRules(jaf, latestArmrVersion);
    }
  }

  /**
   * Updates the active storage map to the pending storage map, making the previously loaded ARMR rules
   * not available any longer.
   */
  public synchronized static void commitRules(JavaApplicationFirewall jaf, ArmrVersion latestArmrVersion) {

    if (pendingRuleStorages == null) {
      throw new IllegalStateException("prepareForNewRules() must be called before committing rules");
    }

    // Internal rules are added only when the batch already has a FILESYSTEM storage.
    createInternalRules(pendingRuleStorages, jaf, latestArmrVersion);

    EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> pendingRuleStoragesCache = pendingRuleStorages;
    // The pending map is reused to build the next active map, and the single volatile write below
    // publishes it, so readers of activeRuleStorages see either the old map or the new one.
    pendingRuleStorages = createStoragesArray();
    boolean containsActiveRules = false;

    for (ArmrRuleType armrRuleType : ArmrRuleType.values()) {
      ArmrBoundedRuleStorage<? extends ArmrRule> oldRules = activeRuleStorages.get(armrRuleType);
      ArmrBoundedRuleStorage<? extends ArmrRule> newRules = pendingRuleStoragesCache.get(armrRuleType);

      // When the pending storage equals the active one, the active storage is carried over without
      // being recommitted.
      if (!ObjectsUtils.equals(oldRules, newRules)) {

        // Old storage is cleared only when it is replaced by a non-empty storage or when the batch
        // has no storage for this type. A type whose new storage is empty is left out of the new
        // map.
        if (oldRules != null && (newRules == null || !newRules.isEmpty())) {
          oldRules.clear();
        }

        // The new storage goes into the live map before commit; if commit fails, the old storage
        // is put back in that map.
        if (newRules != null && !newRules.isEmpty()) {
          activeRuleStorages.put(armrRuleType, newRules);
          if (newRules.commit()) {
            containsActiveRules = true;
          } else {

            activeRuleStorages.put(armrRuleType, oldRules);

            // If the old storage is absent, empty or also fails to commit, the self test is
            // notified and the type ends up with no storage (null) in the new map.
            if ((oldRules == null) || oldRules.isEmpty() || !oldRules.commit()) {
              BuiltInSelfTest.ARMR.failIfEnabled("backup rule storage for " +
                  (oldRules == null ? "unknown" : oldRules.getRuleType()) + " rule type failed to commit rules");
              newRules = null;
            } else {
              newRules = oldRules;
              containsActiveRules = true;
            }
          }
          pendingRuleStorages.put(armrRuleType, newRules);
        }
      } else {
        pendingRuleStorages.put(armrRuleType, oldRules);

        if (oldRules != null && !oldRules.isEmpty()) {
          containsActiveRules = true;
        }
      }

    }

    activeRuleStorages = pendingRuleStorages;
    // Rules transferred to legacy rule sets also count, so the flag can be true even when no ARMR
    // storage holds rules.
    activeRulesExists = containsActiveRules || areLegacyActiveRules();

    // Resetting to null means the next batch must start with prepareForNewRules() again.
    pendingRuleStorages = null;
  }

  /**
   * Checks if any legacy rules are currently enabled.
   *
   * @return true if any rule of any {@code RuleType} is enabled, false otherwise
   */
  private static boolean areLegacyActiveRules() {

    for (RuleType type : RuleType.values()) {
      if (!RuleSet.getRuleSet(type).isEmpty()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Discards the rules in the pending storage.
   */
  public synchronized static void clearPendingRules() {
    // Set to null to ensure we won't commit the rules in unrelated transaction
    pendingRuleStorages = null;
  }

  /**
   * Performs all necessary casts and checks to obtain the needed {@code ArmrRuleStorage } object.
   *
   * @param type the type of rule storage to return
   * @param <T>  the parametrized type to which cast the returned generic storage
   *
   * @return the rule storage associated with the specified type, or {@code null} if
   * there are no rules set
   */
  @SuppressWarnings("unchecked")
  public static <T extends ArmrBoundedRuleStorage> T getRulesFor(ArmrRuleType type) {
    if (activeRuleStorages == null) {
      return null;
    }

    return getRulesFor(activeRuleStorages, type);
  }

  /**
   * Performs all necessary casts and checks to obtain the needed {@code ArmrRuleStorage } object.
   *
   * @param rules the map of rules to search in for the rules of specified type
   * @param type  the type of rule storage to return
   * @param <T>   the parametrized type to which cast the returned generic storage
   *
   * @return the rule storage associated with the specified type, or {@code null} if
   * there are no rules set
   */
  @SuppressWarnings("unchecked")
  private static <T extends ArmrBoundedRuleStorage> T getRulesFor(EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> rules,
                                                           ArmrRuleType type) {
    // The cast is unchecked. Asking for the wrong storage class fails with ClassCastException
    // where the caller assigns the result.
    return (T) rules.get(type);
  }

  /**
   * Checks whether the rule is to be inserted targeting current operating system or not
   */
  private static boolean isRuleIsApplicableToOs(ArmrRule rule) {
    ArmrList targetedOSList = rule.getTargetOSList();

    //simple case - check if rule applies to all OSes
    if (targetedOSList.equals(ANY_OPERATING_SYSTEM)) {
      return true;
    }

    //in other case check if rule list contains current OS in lower case
    return ArmrPrimitives.toJavaBoolean(targetedOSList.contains(
        ArmrPrimitives.newArmrConstant(osInfo.toString().toLowerCase())));
  }

  /**
   * Exposes information whether this instance of {@code ArmrRules} owns at least one
   * armr rule that can be used.
   *
   * @return true if this object can be used to perform needed armr checks, false otherwise
   */
  public static boolean containsActiveRules() {
    return activeRulesExists;
  }

}
