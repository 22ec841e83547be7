/*
 * Groups the patches for one class by member and keeps a flat set of all patches, plus flags for
 * whether any patch has checksums or occurrences. An accessor is filled through the
 * package-private constructor and putPatch, then frozen with lockForModification, after which
 * every collection is unmodifiable. filter builds a new locked accessor holding only the matching
 * patches. The public no-argument constructor gives an empty accessor whose member map stays null.
 */
package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public final class  ClassPatchAccessor {
    
	/**
	 * Stored with slashes, so "a.b.C" becomes "a/b/C".
	 */
	private final String className;
    /**
     * Each member's list keeps patches in the order putPatch received them.
     */
    private Map<MemberInfo, List<Patch>> memberPatches;
    /**
     * Because this is a set, a patch put under two members is counted once by totalPatches.
     */
    private Set<Patch> allPatches;
    private boolean hasChecksum = false;
    private boolean hasOccurrences = false;

	public ClassPatchAccessor() {
		className = "";
		allPatches= Collections.emptySet();
	}
	
    ClassPatchAccessor(String className) {
    	this.className = className.replace('.', '/');
    	memberPatches = new HashMap<MemberInfo, List<Patch>>();
    	allPatches = new HashSet<Patch>();
    }
	
    void putPatch(MemberInfo memberInfo, Patch patch) {
    	List<Patch> list = memberPatches.get(memberInfo);
    	if (list == null) {
    		list = new ArrayList<Patch>();
    		memberPatches.put(memberInfo, list);
    	}
        list.add(patch);
        allPatches.add(patch);
        if (! patch.getChecksums().isEmpty()) {
        	hasChecksum = true;
        }
        if (patch.getOccurrences().length != 0) {
        	hasOccurrences = true;
        }
    }

    int totalPatches() {
    	return allPatches.size();
    }
    
    public Set<Patch> getAllPatches() {
        // While still a HashSet (before locking), callers get a read-only view; afterwards the
        // field is already unmodifiable or the shared empty set.
        return allPatches instanceof HashSet ? Collections.unmodifiableSet(allPatches) : allPatches;
    }
    
    public boolean isEmpty() {
    	return allPatches.isEmpty();
    }
    
    List<Patch> getPatchesForMember(MemberInfo member) {
    	return memberPatches.get(member);
    }
    
    boolean hasChecksum() {
    	return hasChecksum;
    }
    
    boolean hasOccurrences() {
    	return hasOccurrences;
    }
    
    void lockForModification() {
    	// Replacing values for existing keys is not a structural change, so the HashMap allows it
    	// during key iteration; afterwards any putPatch fails with UnsupportedOperationException.
    	for (MemberInfo mi : memberPatches.keySet()) {
    		List<Patch> patches = Collections.unmodifiableList(memberPatches.get(mi));
    		memberPatches.put(mi, patches);
    	}
    	memberPatches = Collections.unmodifiableMap(memberPatches);
        allPatches = Collections.unmodifiableSet(allPatches);
    }
    
    /**
     * Member keys and per-member order are kept, and the two flags are recomputed by putPatch from
     * the matching patches only.
     */
    ClassPatchAccessor filter(PatchMatcher<?> matcher) {
    	ClassPatchAccessor filteredPatches = new ClassPatchAccessor(className);
    	for (MemberInfo mi : memberPatches.keySet()) {
    		for (Patch patch : memberPatches.get(mi)) {
    			if (matcher.matches(patch)) {
    				filteredPatches.putPatch(mi, patch);
    			}
    		}
    	}
    	filteredPatches.lockForModification();
    	return filteredPatches;
    }
    
    @Override
    public String toString() {
        return "ClassPatchInfo[" + className + ":" + memberPatches + "]";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (! (other instanceof ClassPatchAccessor)) {
            return false;
        }
        ClassPatchAccessor otherClassPatchAcessor = (ClassPatchAccessor) other;
        // Equality and hashCode use the class name and the patch set only, not how patches are
        // grouped by member.
        return ObjectsUtils.equals(className, otherClassPatchAcessor.className) &&
               allPatches.equals(otherClassPatchAcessor.allPatches);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(className, allPatches);
    }
}
