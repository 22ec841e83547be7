/*
 * Keeps filesystem rules in two independent sets, one for reads and one for writes, and answers
 * per-path access checks against them. addRule sends each rule to the set for its operation and
 * records it, while NOOP rules are dropped; commit compiles both sets and clear empties both.
 * createInternalRules checks the firewall's own rules file and rule directory files against the
 * rules already held and adds one generated ALLOW rule per operation for paths hasAccessConfigured
 * does not cover, so it depends on the user rules being added first.
 */
package valvirel.core.armr.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrActionImpl;
import renlera.java.ArmrPrimitives;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;

/**
 * Storage for read/write filesystem rules
 * 
 */
public class FileSystemRuleStorage extends ArmrBoundedRuleStorage<ArmrFileSystem> {

	/**
	 * Shared by both sets; takes each rule's path patterns from FileArmrRuleReader.
	 */
	private static final PathPatternReader<ArmrFileSystem> FILESYSTEM_PATHS_READER = new PathPatternReader<ArmrFileSystem>() {
		@Override
		public String[] getPathPatterns(ArmrFileSystem rule) {
			return FileArmrRuleReader.getFilePaths(rule);
		}
	};

	/**
	 * Events get a message naming the rule's operation and a path extension carrying the checked
	 * path.
	 */
	private static final CefPayloadHandler<ArmrFileSystem, String> FILESYSTEM_CEF_HANDLER = new CefPayloadHandler<ArmrFileSystem, String>() {
		@Override
		public String getDefaultMessage(ArmrFileSystem rule, String payload) {
			return Messages.Filesystem.operation(rule.getOperation());
		}

		@Override
		public void addPayloadExtensions(CefEvent event, String payload) {
			event.addExtension("path", payload);
		}
	};

	/**
	 * Separate sets keep read rules from affecting write checks and the reverse.
	 */
	private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> readRuleSet;
	private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> writeRuleSet;

	/**
	 * Only READ and WRITE rules land here, so isEmpty, equals and hashCode ignore NOOP rules.
	 */
	private final Set<ArmrFileSystem> rulesInStorage = new HashSet<>();

	public FileSystemRuleStorage(ArmrLogger logger) {
		super(logger);
		this.readRuleSet = FilesystemRulesWithAPIProtect.create(FILESYSTEM_PATHS_READER, logger, FILESYSTEM_CEF_HANDLER);
		this.writeRuleSet = FilesystemRulesWithAPIProtect.create(FILESYSTEM_PATHS_READER, logger, FILESYSTEM_CEF_HANDLER);
	}

	@Override
	public boolean addRule(ArmrFileSystem rule) {
		// A NOOP rule still returns true but is stored nowhere, leaving isEmpty unchanged; any
		// other unknown operation throws.
		switch (rule.getOperation()) {
		case READ:
			readRuleSet.addRule(rule);
			rulesInStorage.add(rule);
			break;
		case WRITE:
			writeRuleSet.addRule(rule);
			rulesInStorage.add(rule);
			break;
		case NOOP:
			break;
		default:
			throw new IllegalArgumentException("Unrecognized rule type " + rule.getOperation());
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return rulesInStorage.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.FILESYSTEM;
	}

	@Override
	public boolean commit() {
		// Both sets are compiled on every commit, and the result is always true.
		readRuleSet.commit();
		writeRuleSet.commit();
		return true;
	}

	@Override
	public void clear() {
		// Empties both sets and the record of rules, so isEmpty reports true afterwards.
		readRuleSet.clearRules();
		writeRuleSet.clearRules();
		rulesInStorage.clear();
	}

	/**
	 * Check if selected absolute file path can be read.
	 * 
	 * @param path
	 *            - absolute file path(!)
	 * @return TRUE if file can be read
	 */
	public boolean canReadFrom(String path) {
		// Decided entirely by the read set; write rules play no part.
		return readRuleSet.checkAccess(path);
	}

	/**
	 * Check if selected absolute file path can be written.
	 * 
	 * @param path
	 *            - absolute file path(!)
	 * @return TRUE if file can be written
	 */
	public boolean canWriteTo(String path) {
		return writeRuleSet.checkAccess(path);
	}

	/**
	 * Returns the read set's cached handler for the path, for callers that check the same path
	 * repeatedly.
	 */
	public CachedOperatonHandler getReadOperationFor(String path) {
		return readRuleSet.cacheFor(path);
	}

	public CachedOperatonHandler getWriteOperationFor(String path) {
		return writeRuleSet.cacheFor(path);
	}

	/**
	 * For each of READ and WRITE, collects the firewall's rules file and every ARMR file in its
	 * rules directory that current rules do not cover, then adds an ALLOW rule for them.
	 */
	public void createInternalRules(JavaApplicationFirewall jaf, ArmrVersion latestArmrVersion) {
		for (ArmrFileSystemOperation fileOperation : EnumSet.of(ArmrFileSystemOperation.READ, ArmrFileSystemOperation.WRITE)) {
			List<String> whitelistedPaths = new ArrayList<>();
			// Either source may be absent; a null rules file or directory adds nothing.
			if (null != jaf.getRulesFile()) {
				String path = jaf.getRulesFile().getPath();
				if (!fileAccessIsAllowed(path, fileOperation)) {
					whitelistedPaths.add(path);
				}
			}
			if (null != jaf.getRulesDir()) {
				for (File armrFile : jaf.getRulesDir().getArmrFiles()) {
					String path = armrFile.getAbsolutePath();
					if (!fileAccessIsAllowed(path, fileOperation)) {
						whitelistedPaths.add(path);
					}
				}
			}

			// An empty list adds no rule for this operation.
			createInternalRules(whitelistedPaths, fileOperation, latestArmrVersion);
		}
	}

	/**
	 * Any operation other than READ or WRITE counts as already allowed, so it never yields an
	 * internal rule.
	 */
	private boolean fileAccessIsAllowed(String path, ArmrFileSystemOperation fileOperation) {
		switch (fileOperation) {
		case READ:
			return readRuleSet.hasAccessConfigured(path);
		case WRITE:
			return writeRuleSet.hasAccessConfigured(path);
		default:
			return true; // to skip all the rest
		}
	}

	private void createInternalRules(final List<String> paths, final ArmrFileSystemOperation fileOperation,
			ArmrVersion latestArmrVersion) {
		if (paths.isEmpty()) {
			return;
		}
		// Names such as "internal ALLOW rule for READ" mark the generated rule in logs and events.
		final String appName = "internal ALLOW mod for " + fileOperation;
		final String ruleName = "internal ALLOW rule for " + fileOperation;
		// Goes through addRule, so the rule lands in the matching set and in rulesInStorage,
		// making the storage non-empty.
		addRule(createInternalArmrFileSystemRule(ruleName, fileOperation, paths, appName, latestArmrVersion));
	}

	/**
	 * Builds a rule with fixed values: ALLOW action with an empty message and UNKNOWN severity, no
	 * path-traversal checks, empty metadata, and null data inputs, code and API filter; only the
	 * name, operation, paths and app vary.
	 */
	private static ArmrFileSystem createInternalArmrFileSystemRule(final String ruleName, final ArmrFileSystemOperation fileOperation,
			final List<String> paths, final String appName, final ArmrVersion latestArmrVersion) {
		return new ArmrFileSystem() {
			@Override
			public ArmrList getDataInputs() {
				return null;
			}

			@Override
			public ArmrList getTargetOSList() {
				return null;
			}

			@Override
			public ArmrRuleType getRuleType() {
				return ArmrRuleType.FILESYSTEM;
			}

			@Override
			public ArmrString getRuleName() {
				return ArmrPrimitives.newArmrString(ruleName);
			}

			@Override
			public ArmrCode getCode() {
				return null;
			}

			@Override
			public ArmrApp getApp() {
				return ArmrSupport.makeInternalArmrApp(appName, latestArmrVersion);
			}

			@Override
			public ArmrAction getAction() {
				ArmrString noStacktrace = null;
				// The null stack trace is held in a typed local so the argument has type
				// ArmrString.
				return new ArmrActionImpl(ArmrActionType.ALLOW, ArmrPrimitives.newArmrString(""), ArmrSeverity.UNKNOWN, ArmrBoolean.FALSE, noStacktrace);
			}

			@Override
			public ArmrBoolean onPathTraversalRelative() {
				return ArmrBoolean.FALSE;
			}

			@Override
			public ArmrBoolean onPathTraversalAbsolute() {
				return ArmrBoolean.FALSE;
			}

			@Override
			public ArmrList getPaths() {
				// The captured path list is converted afresh on every call.
				return ArmrSupport.listOfStringsToArmrListOfArmrStrings(paths);
			}

			@Override
			public ArmrFileSystemOperation getOperation() {
				return fileOperation;
			}

			@Override
			public ArmrMetadata getMetadata() {
				return ArmrSupport.EMPTY_METADATA;
			}

			@Override
			public ArmrApiFilter getApiFilter() {
				return null;
			}
		};
	}
	
	/**
	 * Equality looks only at the held READ and WRITE rules, not at the compiled sets.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof FileSystemRuleStorage)) {
			return false;
		}
		FileSystemRuleStorage otherStorage = (FileSystemRuleStorage) other;
		return rulesInStorage.equals(otherStorage.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}

}
