/*
 * Picks the taint store variant once from host JRE details and tainting options, then builds it,
 * with each constant's makeTaintStore logging which variant was activated. select checks in a
 * fixed priority: whether the taint module is disabled, then object header tracing, then metadata
 * fields on the string classes, then whether String, StringBuilder and StringBuffer agree on char
 * or byte coding. The first match wins, so a later variant is reached only when every earlier test
 * failed.
 */
package valvirel.core.tainting;

import valvirel.core.Messages;
import valvirel.core.agent.secure.SecureModules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.utils.StringUtils;

/**
 * Algorithmic selection of the {@link TaintStore} instance.
 */
enum TaintStoreSelector {
  OBJECT_HEADER {
    @Override TaintStore makeTaintStore() {
      // On Oracle or OpenJDK this constant is chosen without checking header detection, so a
      // failed detection produces only this warning.
      if (!ObjectHeaderHashcodeAccess.wasInitializationSuccessful()) {
        ConsoleLogger.warning ("oceanic.UseObjectHeaderTracing", "header auto-detection FAILED");
      }

      ConsoleLogger.config (Messages.activatedTaintStore ("OH"));
      return new ObjectHeaderTraceCacheTaintStore();
    }
  },

  CACHED_METADATA_FIELD {
    @Override TaintStore makeTaintStore() {
      // Each non-header variant warns that header access is disabled, including when the option
      // was simply turned off.
      warningNoObjectHeaderTracing();
      ConsoleLogger.config (Messages.activatedTaintStore ("CMF"));
      return new CachedMetadataFieldTaintStore();
    }
  },

  METADATA_FIELD {
    @Override TaintStore makeTaintStore() {
      warningNoObjectHeaderTracing();
      ConsoleLogger.config (Messages.activatedTaintStore ("MF"));
      return new MetadataFieldTaintStore();
    }
  },

  NO_METADATA_CHAR_FIELD {
    @Override TaintStore makeTaintStore() {
      warningNoObjectHeaderTracing();
      ConsoleLogger.config (Messages.activatedTaintStore ("NMCF"));
      return new NoMetadataCharFieldTaintStore();
    }
  },

  NO_METADATA_BYTE_FIELD {
    @Override TaintStore makeTaintStore() {
      warningNoObjectHeaderTracing();
      ConsoleLogger.config (Messages.activatedTaintStore ("NMBF"));
      return new NoMetadataByteFieldTaintStore();
    }
  },

  UNSUPPORTED {
    @Override TaintStore makeTaintStore() {
      warningNoObjectHeaderTracing();
      ConsoleLogger.config (Messages.activatedTaintStore ("UNS"));
      return new UnsupportedTaintStore();
    }
  };

  /**
   * Select the taint store variant for the given JRE and options.
   */
  static TaintStoreSelector select(final JREInfo jreInfo, final TaintingOptions options) {
    if (!SecureModules.TAINT.isEnabled()) {
      return UNSUPPORTED;
    }
    else
    if (isObjectHeaderTracingSupported (jreInfo, options)) {
      return OBJECT_HEADER;
    }
    else
    if (StringUtils.metadataObjectFieldsArePresent()) {
      return TaintCache.ENABLED ? CACHED_METADATA_FIELD : METADATA_FIELD;
    }
    else
    if (StringUtils.CHAR_CODED_STRING && StringUtils.CHAR_CODED_STRING_BUILDER
        && StringUtils.CHAR_CODED_STRING_BUFFER) {
      return NO_METADATA_CHAR_FIELD;
    }
    else
    if (!StringUtils.CHAR_CODED_STRING && !StringUtils.CHAR_CODED_STRING_BUILDER
        && !StringUtils.CHAR_CODED_STRING_BUFFER) {
      return NO_METADATA_BYTE_FIELD;
    }
    else {
      // A mix of byte[] and char[] string implementation types is not handled
      BuiltInSelfTest.TAINTING.failIfEnabled ("mixed char[]/byte[] string types");
      // For example, a char-coded String with a byte-coded StringBuilder fails both coding tests
      // above and lands here.
      return UNSUPPORTED;
    }
  }

  private static void warningNoObjectHeaderTracing() {
    ConsoleLogger.warning ("oceanic.UseObjectHeaderTracing", "header error; fast header access will be DISABLED");
  }

  /**
   * @return  true iff object header tainting is enabled in the options and supported on the host JRE
   */
  static boolean isObjectHeaderTracingSupported(final JREInfo jreInfo, final TaintingOptions options) {
    // The option is checked first, so the JRE check and the detection result are not consulted
    // when it is off.
    return options.useObjectHeaderTainting() && isObjectHeaderTracingSupported (jreInfo);
  }

  private static boolean isObjectHeaderTracingSupported(final JREInfo hostInfo) {
    // Equivalent to isOracle or isOpenJDK or successful initialization, so those two vendors are
    // accepted without consulting the detection result.
    return hostInfo.isOracle() || hostInfo.isOpenJDK()
        ? true : ObjectHeaderHashcodeAccess.wasInitializationSuccessful();
  }

  abstract TaintStore makeTaintStore();
}
