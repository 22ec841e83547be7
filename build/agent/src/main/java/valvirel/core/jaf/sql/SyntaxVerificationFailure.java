package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Why and where the verification of a tainted range failed. The description is only filled in
 * when tainted lexing is traced.
 */
@Inaccessible
final class SyntaxVerificationFailure {

	final SyntaxVerificationResult reason;
	final int index;
	final String description;

	SyntaxVerificationFailure(SyntaxVerificationResult reason, int index, String description) {
		this.reason = reason;
		this.index = index;
		this.description = description;
	}

	@Override
	public String toString() {
		return reason + " at " + index + (description == null ? "" : " (" + description + ")");
	}
}
