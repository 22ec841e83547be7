/*
 * Gathers rules by filesystem path pattern into a lookup tree and answers access checks for
 * payloads by the path each payload names. Each addRule call registers the rule with the builder
 * and merges it into the tree node for every pattern the rule declares. commit then gives each
 * node that holds a value a handler built from its spec, and logs a usage report. addRule must
 * come before commit, because commit drops the builder, and clearRules must come after it, because
 * only commit creates the report. On hosts compatible with Windows, both stored patterns and
 * looked-up paths are upper-cased, so matching ignores case there.
 */
package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.List;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleCheckResult;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.recompiler.OSInfo;

public final class FilesystemRulesWithAPIProtect<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule
		& ArmrApiFilterRule>
{
	/**
	 * Used when the payload is itself the path: getFilePath("/tmp/a") returns "/tmp/a" unchanged.
	 */
	public static final PayloadPathExtractor<String> IDENTITY_PATH_EXTRACTOR = new PayloadPathExtractor<String>()
	{
		@Override
		public String getFilePath(final String payload)
		{
			return payload;
		}
	};
	/**
	 * Each node is keyed by pattern and holds the spec merged from its rules; after commit it also
	 * holds the handler built from that spec.
	 */
	private final FileLookupTree<FsApiNode<PAYLOAD, T>> ruleTree = new FileLookupTree<>();
	/**
	 * Set only until commit, which clears it.
	 */
	private ApipOperationHandlerMaker<PAYLOAD, T> builder;
	/**
	 * Null until commit creates it; clearRules depends on it.
	 */
	private ApipRuleUsageAndTaintReport<T> compileReport;
	private final PathPatternReader<T> pathReader;
	private final PayloadPathExtractor<PAYLOAD> payloadPathExtractor;
	private final TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor;

	public static <T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
			FilesystemRulesWithAPIProtect<String, T> create(
				final PathPatternReader<T> pathReader,
				final ArmrLogger logger,
				final CefPayloadHandler<T, String> cefPayloadHandler)
	{
		// For plain String payloads, the same string serves as both the file path and the taint
		// string.
		return FilesystemRulesWithAPIProtect.create(pathReader, logger, cefPayloadHandler, IDENTITY_PATH_EXTRACTOR,
				TaintOperationHandler.IDENTITY_EXTRACTOR);
	}

	public static <PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> FilesystemRulesWithAPIProtect<PAYLOAD, T> create(
			final PathPatternReader<T> pathReader,
			final ArmrLogger logger,
			final CefPayloadHandler<T, PAYLOAD> cefPayloadHandler,
			final PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
			final TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintExtractor)
	{
		// The taint extractor goes both into the builder and into this instance, so
		// hasAccessConfigured reads the same string that the handlers check.
		final ApipOperationHandlerMaker<PAYLOAD, T> builder =
				new ApipOperationHandlerMaker<>(taintExtractor, logger, cefPayloadHandler);
		return new FilesystemRulesWithAPIProtect<>(pathReader, builder, payloadPathExtractor, taintExtractor);
	}

	private FilesystemRulesWithAPIProtect(
			final PathPatternReader<T> pathReader,
			final ApipOperationHandlerMaker<PAYLOAD, T> builder,
			final PayloadPathExtractor<PAYLOAD> payloadPathextractor,
			final TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor)
	{
		this.pathReader = pathReader;
		this.builder = builder;
		this.payloadPathExtractor = payloadPathextractor;
		this.taintStringExtractor = taintStringExtractor;
	}

	public void addRule(final T rule)
	{
		this.builder.register(rule);
		final boolean useUpperCase = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);
		for (String pattern : this.pathReader.getPathPatterns(rule))
		{
			if (useUpperCase)
				pattern = pattern.toUpperCase();

			this.addRuleAt(pattern, rule);
		}
	}

	public void commit()
	{
		final List<FileLookupTree.Node<FsApiNode<PAYLOAD, T>>> meaningfulNodes = this.ruleTree.getAllNodesWithValues();
		for (final FileLookupTree.Node<FsApiNode<PAYLOAD, T>> node : meaningfulNodes)
		{
			final FsApiNode<PAYLOAD, T> fsnode = node.getValue();
			// Replaces the node's handler with one built from the spec accumulated by every
			// addRule call that reached this node.
			fsnode.handler = this.builder.summonHandler(fsnode.spec);
		}
		this.compileReport = this.builder.createReport();
		this.compileReport.commit();
		// From here on, addRule and commit have no builder to work with.
		this.builder = null;
	}

	public void clearRules()
	{
		// Only the report is cleared; the tree and its handlers stay as they are.
		this.compileReport.clear();
	}

	public boolean checkAccess(final PAYLOAD payload, final ExtensionContainer cefExtensions)
	{
		final FsApiNode<PAYLOAD, T> node = this.getNodeFor(payload);
		// A path that matches no node is allowed; otherwise the node's handler decides.
		return node == null || node.handler.checkAccess(payload, cefExtensions);
	}

	public boolean checkAccess(final PAYLOAD payload)
	{
		return this.checkAccess(payload, ExtensionContainer.EMPTY);
	}
	
	public ApipRuleCheckResult checkRuleAccess(final PAYLOAD payload, final ExtensionContainer cefExtensions)
	{
		final FsApiNode<PAYLOAD, T> node = this.getNodeFor(payload);
		// With no node, the result is NO_MATCHING_RULE rather than an allow or deny.
		if (node == null)
			return ApipRuleCheckResult.NO_MATCHING_RULE;
		return node.handler.checkRuleAccess(payload, cefExtensions);
	}
	
	public ApipRuleCheckResult checkRuleAccess(final PAYLOAD payload)
	{
		return this.checkRuleAccess(payload, ExtensionContainer.EMPTY);
	}

	public boolean hasAccessConfigured(final PAYLOAD paylaod)
	{
		final FsApiNode<PAYLOAD, T> node = this.getNodeFor(paylaod);
		if (node == null)
			return true;
		// Decided from the node's spec and the payload's taint string alone, without running the
		// handler; true when no node matches.
		return ApipHandlerSpecification.allowsAccessTo(node.spec, this.taintStringExtractor.getPrimaryString(paylaod));
	}

	public CachedOperatonHandler cacheFor(final PAYLOAD payload)
	{
		final FsApiNode<PAYLOAD, T> node = this.getNodeFor(payload);
		// With no matching node, the shared ALLOW cache is returned.
		return node == null ? CachedOperatonHandler.ALLOW : node.handler.cacheFor(payload);
	}

	private FsApiNode<PAYLOAD, T> getNodeFor(final PAYLOAD payload)
	{
		final String path = this.payloadPathExtractor.getFilePath(payload);
		// Mirrors the upper-casing in addRule, so lookups match the stored patterns.
		final String lookupPath = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS) ? path.toUpperCase() : path;
		return this.ruleTree.lookup(lookupPath);
	}

	private void addRuleAt(final String pattern, final T newRule)
	{
		final FileLookupTree.Node<FsApiNode<PAYLOAD, T>> patternNode = this.ruleTree.getNodeForPattern(pattern);
		final FsApiNode<PAYLOAD, T> patternRules = patternNode.getValue();
		// The node's current value is passed to createOrUpdate along with the new rule, and the
		// result is stored, so a later rule with the same pattern builds on what the node already
		// holds.
		patternNode.setValue(FsApiNode.createOrUpdate(patternRules, newRule));
	}

	public interface PayloadPathExtractor<PAYLOAD>
	{
		String getFilePath(PAYLOAD payload);
	}
}
