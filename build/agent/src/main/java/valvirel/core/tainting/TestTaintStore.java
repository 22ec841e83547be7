/*
 * Wraps another TaintStore and forwards each call to it. Any throwable from a forwarded call other
 * than the three capability queries is rethrown through TaintDebugger.testFailed. The String,
 * StringBuilder and StringBuffer setters read the data back right after writing it and report a
 * failure unless the same array instance comes back. For String, that read-back only runs when
 * markHashcodeTainted is true. These three setters are synchronized on the wrapper, so their write
 * and read-back cannot interleave with one another. The byte[] and char[] setters only forward and
 * are not synchronized.
 */
package valvirel.core.tainting;

// tests each call to the taintImpl
final class TestTaintStore extends TaintStore {

	/**
	 * The store whose behaviour is being checked, fixed at construction.
	 */
	final TaintStore taintImpl;
	
	TestTaintStore(TaintStore impl) {
		taintImpl = impl;
	}

    /**
     * The capability flags are forwarded without the try, so exceptions from them reach the caller
     * unchanged.
     */
    @Override
    final boolean isStoreUsingObjectHeaderTracing()
    {
    	return taintImpl.isStoreUsingObjectHeaderTracing();
    }
	
	@Override
	final boolean isStringHashcodeTainted() {
		return taintImpl.isStringHashcodeTainted();
	}
	
	@Override
	final boolean isStoreUsingCapacityExpansion() {
		return taintImpl.isStoreUsingCapacityExpansion();
	}
	
	/**
	 * The incoming hash value is passed through untouched; only failures are intercepted.
	 */
	@Override
	final int hashCode(String str, int hash) {
		try {
			return taintImpl.hashCode(str, hash);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final boolean isTainted(String string) {
		try {
			return taintImpl.isTainted(string);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final boolean isTainted(StringBuilder sb) {
		try {
			return taintImpl.isTainted(sb);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final boolean isTainted(StringBuffer sb) {
		try {
			return taintImpl.isTainted(sb);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final synchronized void setTaintData(String str, TaintData[] td, boolean markHashcodeTainted) {
		try {
			taintImpl.setTaintData(str, td, markHashcodeTainted);
			// The check compares references: a returned array equal in content but not the same
			// instance as td still counts as a mismatch.
			if (markHashcodeTainted && taintImpl.getTaintData(str) != td) {
				TaintDebugger.testFailed("get after set does not match");
			}
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final synchronized void setTaintData(StringBuilder sb, TaintData[] td) {
		try {
			taintImpl.setTaintData(sb, td);
			// Unlike the String case, a StringBuilder write is always read back.
			if (taintImpl.getTaintData(sb) != td) {
				TaintDebugger.testFailed("get after set does not match");
			}
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final synchronized void setTaintData(StringBuffer sb, TaintData[] td) {
		try {
			taintImpl.setTaintData(sb, td);
			if (taintImpl.getTaintData(sb) != td) {
				TaintDebugger.testFailed("get after set does not match");
			}
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final TaintData[] getTaintData(String string) {
		try {
			return taintImpl.getTaintData(string);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}

	}
	
	@Override
	final TaintData[] getTaintData(StringBuilder sb) {
		try {
			return taintImpl.getTaintData(sb);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}
	
	@Override
	final TaintData[] getTaintData(StringBuffer sb) {
		try {
			return taintImpl.getTaintData(sb);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final boolean isTainted(byte[] b) {
		try {
			return taintImpl.isTainted(b);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final TaintData[] getTaintData(byte[] b) {
		try {
			return taintImpl.getTaintData(b);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	/**
	 * Byte arrays get no read-back, only failure interception.
	 */
	@Override
	final void setTaintData(byte[] b, TaintData[] td) {
		try {
			taintImpl.setTaintData(b, td);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final void setTaintData(byte[] b, TaintData[] td, byte[] orgData) {
		try {
			taintImpl.setTaintData(b, td, orgData);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final boolean isTainted(char[] ch) {
		try {
			return taintImpl.isTainted(ch);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final TaintData[] getTaintData(char[] ch) {
		try {
			return taintImpl.getTaintData(ch);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final void setTaintData(char[] ch, TaintData[] td) {
		try {
			taintImpl.setTaintData(ch, td);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

	@Override
	final void setTaintData(char[] ch, TaintData[] td, char[] orgData) {
		try {
			taintImpl.setTaintData(ch, td, orgData);
		} catch (Throwable t) {
			throw TaintDebugger.testFailed(t);
		}
	}

}
