/*
 * Holds process rules and checks process launches by delegating to a FilesystemRulesWithAPIProtect
 * rule set built from four static adapters. The adapters turn a rule's process list into path
 * patterns, write the CEF message and path extension, and take the executable path and original
 * command out of a ProcessPayload. Each added rule also goes into a local HashSet, which alone
 * backs isEmpty, equals and hashCode. commit and clear forward to the rule set, and clear empties
 * the local set as well.
 */
package valvirel.core.armr.process;

import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.filesystem.FilesystemRulesWithAPIProtect;
import valvirel.core.armr.filesystem.PathPatternReader;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.utils.StringUtils;

public class ProcessRuleStorage extends ArmrBoundedRuleStorage<ArmrProcess> {

	/**
	 * Turns a rule's process list into the string array of path patterns handed to the rule set at
	 * creation.
	 */
	private final static PathPatternReader<ArmrProcess> PROCESS_PATHS_READER = new PathPatternReader<ArmrProcess>() {
		@Override
		public String[] getPathPatterns(ArmrProcess process) {
			return ArmrRuleReader.toStringArray(process.getProcessList());
		}
	};
	/**
	 * The message is the action followed by the bracketed executable path: an action that prints
	 * as X with path /bin/sh gives "X [/bin/sh]". The same path is added as the "path" extension.
	 */
	private final static CefPayloadHandler<ArmrProcess, ProcessPayload> PROCESS_CEF_HANDLER = new CefPayloadHandler<ArmrProcess, ProcessRuleStorage.ProcessPayload>() {

		@Override
		public String getDefaultMessage(ArmrProcess rule, ProcessPayload payload) {
			return String.format("%s [%s]", rule.getAction(), payload.executablePath);
		}

		@Override
		public void addPayloadExtensions(CefEvent event, ProcessPayload payload) {
			event.addExtension("path", payload.executablePath);
		}
	};
	/**
	 * Taint handling reads the command as the caller first gave it, not the resolved executable
	 * path.
	 */
	private final static TaintOperationHandler.TaintStringExtractor<ProcessPayload> TAINT_EXTRACTOR = new TaintOperationHandler.TaintStringExtractor<ProcessRuleStorage.ProcessPayload>() {

		@Override
		public String getPrimaryString(ProcessPayload payload) {
			return payload.originalCommand;
		}
	};
	/**
	 * Path checks use the resolved executable path, the same string the CEF handler logs.
	 */
	private final static FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload> EXECUTABLE_EXTRACTOR = new FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessRuleStorage.ProcessPayload>() {
		@Override
		public String getFilePath(ProcessPayload payload) {
			return payload.executablePath;
		}
	};

	/**
	 * Internal structure for handling filesystem access based on apis
	 */
	private final FilesystemRulesWithAPIProtect<ProcessPayload, ArmrProcess> ruleSet;
	/**
	 * Store all rules in memory
	 */
	private final Set<ArmrProcess> rulesInStorage = new HashSet<>();

	public ProcessRuleStorage(ArmrLogger logger) {
		super(logger);
		ruleSet = FilesystemRulesWithAPIProtect.create(PROCESS_PATHS_READER, logger, PROCESS_CEF_HANDLER,
				EXECUTABLE_EXTRACTOR, TAINT_EXTRACTOR);
	}

	public boolean checkAccess(String completePath, String originalExecutable, final String[] commands) {
		// With no command array nothing extra is logged; otherwise writeTo joins the arguments
		// with single spaces into "commandLine", so {"ls", "-l"} becomes "ls -l". The join runs
		// only when writeTo is called, and commands is final so the anonymous class can capture
		// it.
		ExtensionContainer cefExtensions;
		if (commands == null) {
			cefExtensions = ExtensionContainer.EMPTY;
		} else {
			cefExtensions = new ExtensionContainer() {
				@Override
				public void writeTo(CefEvent event) {
					event.addExtension("commandLine", StringUtils.join(commands, " "));
				}
			};
		}
		// The payload pairs the resolved path with the original executable, so the path extractor
		// and the taint extractor each get their own string.
		return ruleSet.checkAccess(new ProcessPayload(completePath, originalExecutable), cefExtensions);
	}

	public CachedOperatonHandler getFileHandle(String path) {
		// Both payload fields are set to the path, so the path extractor and the taint extractor
		// return the same string for this payload.
		return ruleSet.cacheFor(new ProcessPayload(path, path));
	}

	@Override
	public boolean addRule(ArmrProcess rule) {
		// Every rule goes into both stores; true is returned even when an equal rule was already
		// in the local set.
		ruleSet.addRule(rule);
		rulesInStorage.add(rule);
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged from the local set, not asked of the rule set.
		return rulesInStorage.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.PROCESS;
	}

	@Override
	public boolean commit() {
		// Returns true once ruleSet.commit returns.
		ruleSet.commit();
		return true;
	}

	@Override
	public void clear() {
		// Both stores are cleared together so isEmpty and equals keep matching what the rule set
		// holds.
		ruleSet.clearRules();
		rulesInStorage.clear();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ProcessRuleStorage)) {
			return false;
		}
		ProcessRuleStorage otherStorage = (ProcessRuleStorage) other;
		// Equality depends only on the local rule sets; the logger and the rule set object are not
		// compared.
		return this.rulesInStorage.equals(otherStorage.rulesInStorage);
	}

	@Override
	public int hashCode() {
		// Hashes the same set equals compares, keeping the two consistent.
		return rulesInStorage.hashCode();
	}

	/**
	 * Immutable pair that checkAccess and getFileHandle pass to the rule set; the adapters above
	 * read its fields directly.
	 */
	private final static class ProcessPayload {
		final String executablePath;
		final String originalCommand;

		ProcessPayload(String executablePath, String originalCommand) {
			this.executablePath = executablePath;
			this.originalCommand = originalCommand;
		}
	}

}
