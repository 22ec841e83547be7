package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

public class CommonStringConcatFactoryTrampoline extends StringConcatFactoryTrampoline {
    {
        if (getImpl() instanceof TestStringConcatFactoryTrampolineImpl) {
            ((TestStringConcatFactoryTrampolineImpl) getImpl()).test(this);
        }
    }

    @Override
    protected String concatWithConstantsImpl(MethodHandle noTaintHandle, String recipe, Object[] constants, MethodType types, Object[] callArgs) throws Throwable {
        // in the recipe, \u0001 marks the next call argument and \u0002 the next constant:
        int recipeLength = recipe.length();
        StringBuilder builder = new StringBuilder(Math.min(recipeLength * 2, 1024));
        int nextConstant = 0;
        int nextArg = 0;
        int recipeSubStart = 0;
        int recipeSubEnd = 0;
        while (recipeSubEnd < recipeLength) {
            char nextChar = recipe.charAt(recipeSubEnd);
            if (nextChar <= 2 && nextChar != 0) {
                FastStringBuilderTrampoline.append_String(builder, recipe, recipeSubStart, recipeSubEnd);
                if (nextChar == 1) {
                    FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.valueOf(callArgs[nextArg++]));
                } else {
                    FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.valueOf(constants[nextConstant++]));
                }
                recipeSubStart = ++recipeSubEnd;
            } else {
                recipeSubEnd++;
            }
        }
        if (recipeSubStart < recipeLength) {
            FastStringBuilderTrampoline.append_String(builder, recipe, recipeSubStart, recipeLength);
        }
        return FastStringBuilderTrampoline.toString(builder);
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType types, String recipe, Object[] constants) throws StringConcatException {
        final CallSite noTaintSite = StringConcatFactory.makeConcatWithConstants(lookup, name,types, recipe, constants);

        try {
            // create a spreader for the no-taint handle:

            MethodHandle noTaintHandle = noTaintSite.getTarget().asSpreader(Object[].class, types.parameterCount());

            // get the trap handle:

            MethodHandle trap = MethodHandles.publicLookup().findStatic(
                    StringConcatFactoryTrampoline.class,
                    "concatWithConstants",
                    MethodType.methodType(String.class, MethodHandle.class, String.class, Object[].class, MethodType.class, Object[].class));

            // bind the no-taint handle, recipe, constants and types to the trap handle:

            MethodHandle trapSite = trap.bindTo(noTaintHandle);
            MethodHandle trapSiteRecipe = trapSite.bindTo(recipe);
            MethodHandle trapSiteRecipeConstants = trapSiteRecipe.bindTo(constants);
            MethodHandle trapSiteRecipeConstantsTypes = trapSiteRecipeConstants.bindTo(types);
            MethodHandle trapCollector = trapSiteRecipeConstantsTypes.asCollector(Object[].class, types.parameterCount());

            // adapt the collector to the call site's types:

            MethodHandle trapTyped = trapCollector.asType(types);

            // make and return CallSite:

            return new ConstantCallSite(trapTyped);
        } catch (Throwable failed) {
            throw BuiltInSelfTest.TAINTING.failWithThrow(failed);
        }
    }

    @Override
    protected String concatImpl(MethodHandle noTaintHandle, MethodType types, Object[] callArgs) throws Throwable {
        StringBuilder builder = new StringBuilder();
        for (int nextArg = 0; nextArg < callArgs.length; nextArg++) {
            FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.valueOf(callArgs[nextArg]));
        }
        return FastStringBuilderTrampoline.toString(builder);
    }

    @Override
    protected CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType types) throws StringConcatException {
        final CallSite noTaintSite = StringConcatFactory.makeConcat(lookup, name,types);

        try {
            // create a spreader for the no-taint handle:

            MethodHandle noTaintHandle = noTaintSite.getTarget().asSpreader(Object[].class, types.parameterCount());

            // get the trap handle:

            MethodHandle trap = MethodHandles.publicLookup().findStatic(
                    StringConcatFactoryTrampoline.class,
                    "concat",
                    MethodType.methodType(String.class, MethodHandle.class, MethodType.class, Object[].class));

            // bind the no-taint handle and types to the trap handle:

            MethodHandle trapSite = trap.bindTo(noTaintHandle);
            MethodHandle trapSiteTypes = trapSite.bindTo(types);
            MethodHandle trapCollector = trapSiteTypes.asCollector(Object[].class, types.parameterCount());

            // adapt the collector to the call site's types:

            MethodHandle trapTyped = trapCollector.asType(types);

            // make and return CallSite:

            return new ConstantCallSite(trapTyped);
        } catch (Throwable failed) {
            throw BuiltInSelfTest.TAINTING.failWithThrow(failed);
        }
    }
}
