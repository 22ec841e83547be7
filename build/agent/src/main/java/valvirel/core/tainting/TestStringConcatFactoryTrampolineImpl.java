package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Runs each tainted string concatenation with the plain (no-taint) handle and with the tainting
 * implementation, and compares the results (enabled by the tainting test option).
 */
public class TestStringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {

    /**
     * Stays null until test is called.
     */
    CommonStringConcatFactoryTrampoline taintImpl;

    public TestStringConcatFactoryTrampolineImpl() {
        // Construction reports a self-test failure unless this instance is the one getImpl returns.
        if (getImpl() != this)
            BuiltInSelfTest.TAINTING.fail("testing error");

        ConsoleLogger.warning("tainted string concatenation testing is enabled");
    }

    public final void test(CommonStringConcatFactoryTrampoline impl) {
        if (taintImpl != null)
            BuiltInSelfTest.TAINTING.fail("testing error");
        taintImpl = impl;
    }

    @Override
    protected final String concatWithConstantsImpl(MethodHandle handle, String recipe, Object[] constants, MethodType type, Object[] args) throws Throwable {
        String ret = (String) handle.invokeExact(args);
        try {
            String retTaint = taintImpl.concatWithConstantsImpl(handle, recipe, constants, type, args);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup caller, String name, MethodType type, String recipe, Object[] constants) throws StringConcatException {
        return taintImpl.makeConcatWithConstantsImpl(caller, name, type, recipe, constants);
    }

    @Override
    protected final String concatImpl(MethodHandle handle, MethodType type, Object[] args) throws Throwable {
        String ret = (String) handle.invokeExact(args);
        try {
            String retTaint = taintImpl.concatImpl(handle, type, args);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final CallSite makeConcatImpl(MethodHandles.Lookup caller, String name, MethodType type) throws StringConcatException {
        return taintImpl.makeConcatImpl(caller, name, type);
    }
}
