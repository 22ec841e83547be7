/*
 * Collects patch rules per class and publishes them for lookup. addRule wraps each rule in a
 * PatchInfo, drops those without Java code, and files the rest under the owning class in slash
 * notation inside patchesToCommit. commit makes that map the live one and, once the environment is
 * booted, redefines each loaded class that has patches; clear logs each live patch as unloaded,
 * empties the live map and redefines the affected classes. getPatchesForClass reads the live map
 * and falls back to a shared empty accessor.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public class PatchRuleStorage extends ArmrBoundedRuleStorage<ArmrPatch> {

    /**
     * Returned for classes without patches, so getPatchesForClass never returns null.
     */
    private static final ClassPatchAccessor EMPTY_STORAGE = new ClassPatchAccessor();
    private final Map<String, ClassPatchAccessor> patchesToCommit = new HashMap<>();
    /**
     * Live map read by getPatchesForClass; empty until the first commit.
     */
    private Map<String, ClassPatchAccessor> patches = Collections.EMPTY_MAP;

    public PatchRuleStorage(final ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(final ArmrPatch rule) {
        final Patch patch = new PatchInfo(logger, rule);
        if (!patch.hasJavaCodeBlock()) {
            logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "patch does not have a Java code block");
            logger.logRuleUnload(rule);
            return false;
        }
        // The function name has the form class.member(descriptor): a/b/C.run(I)V yields class
        // a/b/C, member run and descriptor (I)V; a name lacking either the dot or the parenthesis
        // is rejected.
        final String function = rule.getFunction().getFunctionName().toString();
        final int classNameEndIndex = function.indexOf('.');
        final int descStartIndex = function.indexOf('(');
        if (classNameEndIndex < 0 || descStartIndex < 0) {
            throw new IllegalArgumentException("Invalid function '" + function + "'");
        }
        final String classNameInSlashNotation = function.substring(0, classNameEndIndex);
        ClassPatchAccessor classPatch = patchesToCommit.get(classNameInSlashNotation);
        if (classPatch == null) {
            patchesToCommit.put(classNameInSlashNotation, classPatch = new ClassPatchAccessor(classNameInSlashNotation));
        }
        final String memberName = function.substring(classNameEndIndex + 1, descStartIndex);
        final String memberDesc = function.substring(descStartIndex);
        final MemberInfo memberInfo = new MemberInfo(memberName, memberDesc);
        classPatch.putPatch(memberInfo, patch);
        return true;
    }

    @Override
    public boolean isEmpty() {
        return patches.isEmpty() && patchesToCommit.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.PATCH;
    }

    private static String decodeName(final Class<?> clazz) {
        // Converts a Class name to slash notation and passes it through NSLRSupport.decodeName so
        // it can be compared with the keys addRule stores.
        return NSLRSupport.decodeName(clazz.getName().replace('.', '/'));
    }

    private void addClassesToRedefineGroup(final Map<String, ClassPatchAccessor> patches, final HashSet<Class> redefineGroup, final Class[] myClasses) {
        for (final Class clazz : myClasses) {
            // Skip null entries in the class array
            if (clazz == null) {
                continue;
            }
            final String slashClassName = decodeName(clazz);
            if (patches != null && patches.containsKey(slashClassName)) {
                redefineGroup.add(clazz);
            }
        }
    }

    @Override
    public boolean commit() {
        // Before boot the pending map is only made live, with no reloading.
        if (!Environment.getEnvironment().isBooted()) {
            this.patches = this.patchesToCommit;
            return true;
        }
        int totalSize = 0;
        // Each accessor is locked for modification and the patch total is passed to the trampoline
        // timestamp before any class is reloaded.
        for (final ClassPatchAccessor classPatch : patchesToCommit.values()) {
            totalSize += classPatch.totalPatches();
            classPatch.lockForModification();
        }
        CodeBlockTrampoline.updateTimestamp(totalSize);
        final HashSet<Class> redefineGroup = Recompiler.makeContainerForClasses((patchesToCommit != null ? patchesToCommit.size() : 0) + 10);
        final Class[] allClasses = Recompiler.getRecompiler().getAllLoadedClasses();
        addClassesToRedefineGroup(patchesToCommit, redefineGroup, allClasses);
        // The new map is live before reloading; if reloadAll fails the live map falls back to
        // empty and commit returns false.
        this.patches = this.patchesToCommit;
        if (reloadAll(redefineGroup)) {
            return true;
        }
        this.patches = Collections.EMPTY_MAP;
        return false;
    }

    @Override
    public void clear() {
        // The classes to redefine are gathered from the live map before it is emptied, and the
        // reload runs only after it is empty.
        CodeBlockTrampoline.updateTimestamp(0);
        final HashSet<Class> redefineGroup = Recompiler.makeContainerForClasses(patches.size() + 10);
        final Class[] allClasses = Recompiler.getRecompiler().getAllLoadedClasses();
        addClassesToRedefineGroup(patches, redefineGroup, allClasses);
        for (final ClassPatchAccessor accessor : patches.values()) {
            for (final Patch patch : accessor.getAllPatches()) {
                logger.logRuleUnload(patch.getArmrPatchRef());
            }
        }
        patches = Collections.EMPTY_MAP;
        reloadAll(redefineGroup);
    }

    private static boolean reloadAll(final Set<Class> toReload) {
        try {
            Recompiler.getRecompiler().reloadAll(toReload);
            return true;
        } catch (final Throwable failed) {
            BuiltInSelfTest.ARMR.failIfEnabled(failed);
            return false;
        }
    }

    public ClassPatchAccessor getPatchesForClass(final String slashName) {
        // Under the self-test, a name containing dots or one that decodeName would change is
        // reported as a failure; the lookup still goes ahead.
        if (BuiltInSelfTest.ARMR.isEnabled() && (slashName.indexOf('.') >= 0 || NSLRSupport.decodeName(slashName) != slashName)) {
            BuiltInSelfTest.ARMR.fail("Invalid class name '" + slashName + "' for patch lookup");
        }
        ClassPatchAccessor patchesForClass;
        if ((patchesForClass = patches.get(slashName)) == null) {
            return EMPTY_STORAGE;
        }
        return patchesForClass;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PatchRuleStorage)) {
            return false;
        }
        PatchRuleStorage otherStorage = (PatchRuleStorage)other;
        // Equality and hashCode use only the pending map, not the live one.
        return patchesToCommit.equals(otherStorage.patchesToCommit);
    }

    @Override
    public int hashCode() {
        return patchesToCommit.hashCode();
    }
}
