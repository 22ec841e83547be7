package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

/**
 * The tainted part of a query that changed the SQL syntax, with the taint data of the whole query,
 * as reported by SQLSyntaxVerifier.verifyStatement.
 */
@Inaccessible
public final class TaintedParamInfo {

	private final String taintedParam;
	private final TaintData[] taintData;

	TaintedParamInfo(String taintedParam, TaintData[] taintData) {
		this.taintedParam = taintedParam;
		this.taintData = taintData;
	}

	public String getTaintedParam() {
		return taintedParam;
	}

	public TaintData[] getTaintData() {
		return taintData;
	}
}
