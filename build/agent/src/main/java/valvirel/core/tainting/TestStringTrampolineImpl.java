/*
 * Cross-checks the tainted String operations against plain java.lang.String. Each compared
 * operation first computes a reference result with the String method or an RI_ helper. It then
 * runs the same operation on taintImpl, compares the two with TaintDebugger.testEquals and returns
 * the tainted result. Any throwable from the tainted call or from the comparison is rethrown
 * through TaintDebugger.testFailed. The constructor needs getImpl() to already return this
 * instance, and test() must install the checked implementation before any compared operation runs.
 * The char, byte and valueOf conversions skip the comparison and answer directly.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringTrampoline;

// runs each operation on the plain java.lang.String and on the tainted implementation and compares the results
public class TestStringTrampolineImpl extends FastStringTrampoline {

	/**
	 * Implementation under check, set once by test(); while it is still null, a compared call
	 * fails with NullPointerException inside its try and is reported through testFailed.
	 */
	CommonStringTrampolineImpl taintImpl;

	/**
	 * Construction is only valid when the inherited getImpl() already returns this object;
	 * otherwise the TAINTING self-test fails.
	 */
	public TestStringTrampolineImpl() {
		if (getImpl() != this)
			BuiltInSelfTest.TAINTING.fail("testing error");
		
		ConsoleLogger.warning("tainted java.lang.String testing is enabled");
	}

	/**
	 * Only one implementation may be installed: a second call finds taintImpl non-null and fails
	 * the self-test.
	 */
	public final void test(CommonStringTrampolineImpl impl) {
		if (taintImpl != null)
			BuiltInSelfTest.TAINTING.fail("testing error");
		taintImpl = impl;
	}

	@Override
	protected final String 	replace_CharSequenceImpl(String str, CharSequence target, CharSequence replacement)
	{
		// The reference result is computed outside the try, so an exception from plain String (for
		// example a null target) propagates unchanged instead of being reported as a test failure.
		String ret = str.replace(target, replacement);
		try {
			String retTaint = taintImpl.replace_CharSequenceImpl(str, target, replacement);
			TaintDebugger.testEquals(ret, retTaint);
			// The tainted result, not ret, is handed back, so callers keep what taintImpl produced
			// once it has matched the reference.
			return retTaint;
		} catch (Throwable t) {
			// Catching Throwable covers both a failure inside taintImpl and a mismatch raised by
			// testEquals; testFailed returns the throwable that is thrown here, which also ends
			// the method for the compiler.
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	protected final String replace_StringImpl	(String str, CharSequence target, String replacement) 
	{
		String ret = str.replace(target, replacement);
		
		try {
			String retTaint = taintImpl.replace_StringImpl(str, target, replacement);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}

	}

	@Override
	protected final String replace_StringBuilderImpl(String str, CharSequence target, StringBuilder replacement)
	{
		String ret = str.replace(target, replacement);
		try {
			String retTaint = taintImpl.replace_StringBuilderImpl(str, target, replacement);
			TaintDebugger.testEquals(ret, retTaint);			
			return retTaint;
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	protected final String replace_StringBufferImpl	(String str, CharSequence target, StringBuffer replacement) {
		String ret = str.replace(target, replacement);
	    try {
			String retTaint = taintImpl.replace_StringBufferImpl(str, target, replacement);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	
	@Override
	protected final CharSequence subSequenceImpl	(String _this, int start, int len) {
		// len is used as the end index of subSequence: for "hello" with start 1 and len 3 the
		// reference is "el", and taintImpl gets the same two numbers.
		CharSequence ret = _this.subSequence(start, len);
	    try {
			CharSequence retTaint = taintImpl.subSequenceImpl(_this, start, len);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}

	@Override
	protected final String substringImpl	(String string, int beginIndex) {
		String ret = string.substring(beginIndex);
	    try {
			String retTaint = taintImpl.substringImpl(string, beginIndex);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }

	}
	
	@Override
	protected final String substringImpl	(String string, int beginIndex, int endIndex) {
		String ret = string.substring(beginIndex, endIndex);
	    try {
			String retTaint = taintImpl.substringImpl(string, beginIndex, endIndex);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String concatImpl		(String _this, String str) {
		String ret = _this.concat(str);
	    try {
			String retTaint = taintImpl.concatImpl(_this, str);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String replaceImpl		(String value, char oldChar, char newChar) {
		String ret = value.replace(oldChar, newChar);
	    try {
			String retTaint = taintImpl.replaceImpl(value, oldChar, newChar);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}

	@Override
	protected final String replaceFirstImpl(String string, String regex, String replacement) { 
		String ret = string.replaceFirst(regex, replacement);
	    try {
			String retTaint = taintImpl.replaceFirstImpl(string, regex, replacement);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String replaceAllImpl	(String string, String regex, String replacement) {
		String ret = string.replaceAll(regex, replacement);
	    try {
			String retTaint = taintImpl.replaceAllImpl(string, regex, replacement);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}

	@Override
	protected final String[] splitImpl(String string, String regex, int limit) {
		// Both sides get the same limit, so trailing empty strings must agree too: "a,b,," split
		// on "," gives [a, b] with limit 0 but [a, b, "", ""] with limit -1.
		String[] ret = string.split(regex, limit);
	    try {
			String[] retTaint = taintImpl.splitImpl(string, regex, limit);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String[] splitImpl(String string, String regex) {
		String[] ret = string.split(regex);
	    try {
			String[] retTaint = taintImpl.splitImpl(string, regex);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	
	@Override
	protected final String 	trimImpl		(String string) {
		String ret = string.trim();
	    try {
			String retTaint = taintImpl.trimImpl(string);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}

	@Override
	protected final String toLowerCaseImpl(String string) { 
		// The reference goes through the overridable RI_toLowerCase instead of
		// string.toLowerCase(), so a subclass can swap the reference while this method stays
		// final.
		String ret = RI_toLowerCase(string);
	    try {
			String retTaint = taintImpl.toLowerCaseImpl(string);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String toUpperCaseImpl(String string) {
		String ret = RI_toUpperCase(string);
	    try {
			String retTaint = taintImpl.toUpperCaseImpl(string);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String toLowerCaseImpl(String string, Object locale) {
		// The locale arrives as Object and is only checked and cast inside RI_toLowerCase, which
		// runs outside the try.
		String ret = RI_toLowerCase(string, locale);
	    try {
			String retTaint = taintImpl.toLowerCaseImpl(string, locale);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}
	
	@Override
	protected final String toUpperCaseImpl	(String string, Object locale) {
		String ret = RI_toUpperCase(string, locale);
	    try {
			String retTaint = taintImpl.toUpperCaseImpl(string, locale);
			TaintDebugger.testEquals(ret, retTaint);
			return retTaint;
	    } catch (Throwable t) {
			throw TaintDebugger.testFailed(t);			
	    }
	}

	// reference implementations the tainted results are compared against
	protected String RI_toLowerCase(String string) {
		return string.toLowerCase();
	}
	
	protected String RI_toUpperCase(String string) {
		return string.toUpperCase();
	}
	
	/**
	 * The type check on locale reports a non-Locale argument through TaintDebugger before the cast
	 * to Locale.
	 */
	protected String RI_toLowerCase(String string, Object locale) {
		if (! (locale instanceof Locale))
			TaintDebugger.testFailed("param is not instanceof Locale");
		
		return string.toLowerCase((Locale)locale);
	}

	protected String RI_toUpperCase(String string, Object locale) {
		if (! (locale instanceof Locale))
			TaintDebugger.testFailed("param is not instanceof Locale");
		return string.toUpperCase((Locale)locale);
	}
	
	/**
	 * No comparison here: the plain String conversion is the only result.
	 */
	@Override
	protected char[] toCharArrayImpl(String _this)
	{
		return _this.toCharArray();
	}

	@Override
	protected byte[] getBytesImpl(String string) { 
		return string.getBytes();
	}
	
	@Override
	protected byte[] getBytesImpl(String string, String enc) throws UnsupportedEncodingException { 
		return string.getBytes(enc);
	}
	
	/**
	 * The charset reference comes from CommonStringTrampolineImpl's static getBytes, and
	 * getBytesImpl(String, Object) below returns it unchanged, so this path is not compared
	 * either.
	 */
	@Override
	protected byte[] RI_getBytes(String string, Object charset) { 

		return CommonStringTrampolineImpl.getBytes(string, charset);
	}
		
	@Override
	protected byte[] getBytesImpl(String string, Object charset) { 
		return RI_getBytes(string, charset); 
	}
	
	/**
	 * String.getBytes(int, int, byte[], int) copies only the low eight bits of each char from
	 * srcBegin to srcEnd into dst, starting at dstBegin.
	 */
	@Override
	protected void getBytesImpl(String _this, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
		_this.getBytes(srcBegin, srcEnd, dst, dstBegin);
	}
	
	@Override
	protected void getCharsImpl(String string, int srcBegin, int srcEnd, char[] chars, int pos) {
		string.getChars(srcBegin, srcEnd, chars, pos);
	}

	@Override
	protected String valueOfImpl(char[] v, int offset, int count) {
		return String.valueOf(v, offset, count);
	}

}
