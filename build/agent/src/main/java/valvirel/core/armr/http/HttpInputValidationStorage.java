package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Contains all validation targets defined by ARMR Http rules
 */
@Inaccessible
final class HttpInputValidationStorage extends ArmrRuleStorage<ArmrHttp> {
	/**
	 * Targets keyed by exact URI and name, one map per validation type. Lookups try these first.
	 */
	private final HashMap<InputValidationKey, InputValidationTarget> parameterTargets = new HashMap<>();
	private final HashMap<InputValidationKey, InputValidationTarget> cookieTargets = new HashMap<>();
	private final HashMap<InputValidationKey, InputValidationTarget> headerTargets = new HashMap<>();
	private final HashMap<InputValidationKey, InputValidationTarget> methodTargets = new HashMap<>();

	/**
	 * Targets under URI paths that contain a wildcard. A matched path yields a table keyed by
	 * target name alone.
	 */
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardParameterTargets =
			new UriPathWithWildcardLookupTable<>();
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardCookieTargets =
			new UriPathWithWildcardLookupTable<>();
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardHeaderTargets =
			new UriPathWithWildcardLookupTable<>();
	private final UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardMethodTargets =
			new UriPathWithWildcardLookupTable<>();

	/**
	 * Targets whose key URI equals ALL_URIS, keyed by name alone. They are consulted only when
	 * neither an exact nor a wildcard target matches.
	 */
	private final HashMap<String, InputValidationTarget> parameterTargetForAll = new HashMap<>();
	private final HashMap<String, InputValidationTarget> cookieTargetForAll = new HashMap<>();
	private final HashMap<String, InputValidationTarget> headerTargetForAll = new HashMap<>();
	private final HashMap<String, InputValidationTarget> methodTargetForAll = new HashMap<>();

	/**
	 * Set once a target of the matching kind is stored and reset by clearRules. While false, the
	 * lookups return null before touching any map.
	 */
	private boolean hasInputValidationRules;
	private boolean hasMethodValidationRules;

	/**
	 * A key URI equal to this value applies the target to every request URI.
	 */
	static final String ALL_URIS = "";

	HttpInputValidationStorage(ArmrLogger logger) {
		super(logger);
	}

	/**
	 * Accepts only the four input validation types. Targets stored before a failing one stay
	 * stored. The result is false when any target fails, or when the factory returns no targets,
	 * which it does on a null path or name.
	 */
	@Override
	public boolean addRule(ArmrHttp httpRule) {
		ArmrHttpValidationType type = httpRule.getInputValidation().getType();

        if(type != ArmrHttpValidationType.PARAMETERS && type != ArmrHttpValidationType.COOKIES
				&& type != ArmrHttpValidationType.HEADERS && type != ArmrHttpValidationType.METHOD) {
			logger.logRuleLinkError(httpRule, "Invalid validation type from ARMR Http rule: " + type);
            return false;
        }

        InputValidationTarget[] targets = HttpInputValidationTargetFactory.createTargets(httpRule, logger);

        for(InputValidationTarget target : targets) {
			if(!addTarget(type, target, httpRule)) {
                return false;
            }

			// This method is part of the loop, so the storage state is set for every
			// target that was added successfully, even if a later one fails
			setRuleStorageState(type);
		}

		return targets.length > 0;
	}

	/**
	 * Only the four types accepted by addRule reach here. Parameters, cookies and headers share
	 * one flag; methods have their own.
	 */
	private void setRuleStorageState(ArmrHttpValidationType type) {
		switch (type) {
			case PARAMETERS:
			case COOKIES:
			case HEADERS:
				hasInputValidationRules = true;
				break;
			case METHOD:
				hasMethodValidationRules = true;
				break;
		}
	}

	/**
	 * Puts a target into one of three layers by its URI: all URIs, an exact path, or a wildcard
	 * path. In the all-URI and exact layers, a key that is already present gets the new stages
	 * appended rather than being replaced.
	 */
	private boolean addTarget(ArmrHttpValidationType type, InputValidationTarget target, ArmrHttp httpRule) {
		InputValidationKey key = target.getKey();

		if(key.getUri().equals(ALL_URIS)) {	// is target for ALL uris
			HashMap<String, InputValidationTarget> map = getMapForAllUris(type);

			// There is one specific situation that can occur and that is two target names that differ only by case.
			// The first target entry specifies Target3 while the second specifies target3 and that means that they are
			// different entries. In that case the new entry is treated as a new target but in case that
			// Target3 entry already exists and it is tried to create target3 entry from the second row,
			// addValidationStages() will be called for the already existing entry.
			String targetName = key.getName();
			InputValidationTarget existingTarget = map.get(targetName);

			if(existingTarget != null) {   // there is something new that needs to be added to the existing target
				existingTarget.addValidationStages(target.getValidationStages());
			} else {    // new target
				map.put(key.getName(), target);
			}
		} else {
			// An invalid wildcard path makes addRule return false for the whole rule.
			if(!URIUtils.validateUriPathWildcards(key.getUri())) {
				logger.logRuleLinkError(httpRule, "invalid path in the HTTP input validation rule: " + key.getUri());
				return false;
			}

			// at this point, we treat no wildcard and normal wildcard target differently
			// that's because we have to provide a mechanism of matching a requested path to any of the stored wildcard
			// paths which is not as efficient as a simple hash map lookup
			UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(key.getUri());

			if(UriWildcardLocation.NONE.equals(wildcardLocation)) {
				HashMap<InputValidationKey, InputValidationTarget> map = getMapForSpecificTarget(type);

				// the same as the note above about "Target3" and "target3"
				if(map.containsKey(key)) {  // there is something new that needs to be added to the existing target
					InputValidationTarget existingTarget = map.get(key);
					existingTarget.addValidationStages(target.getValidationStages());
				} else {
					map.put(key, target);
				}
			} else {
				UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> uriWildcardTargets =
						getUriWildcardParameterTargets(type);

				String uriPathDecoded = URIUtils.extractUriPathWithoutWildcards(key.getUri(), wildcardLocation);
				HashMap<String, InputValidationTarget> targets = uriWildcardTargets.get(uriPathDecoded, wildcardLocation);

				// The first target under a wildcard path creates the name table. The table is
				// stored under the path with its wildcards stripped, together with the wildcard
				// location.
				if(targets == null) {   // wildcard nodes don't exist
					targets = new HashMap<>();
					uriWildcardTargets.add(uriPathDecoded, wildcardLocation, targets);
				}

				//if wildcard nodes exist, that means that the target name can exist once or zero times
				targets.put(key.getName(), target);
			}
		}

		return true;
	}

	private HashMap<InputValidationKey, InputValidationTarget> getMapForSpecificTarget (ArmrHttpValidationType type) {
		switch(type) {
			case PARAMETERS:
				return parameterTargets;
			case COOKIES:
				return cookieTargets;
			case HEADERS:
				return headerTargets;
			case METHOD:
				return methodTargets;
            default:
                throw new IllegalArgumentException("Invalid validation type: " + type);
            }
	}

	private HashMap<String, InputValidationTarget> getMapForAllUris(ArmrHttpValidationType type) {
		switch(type) {
			case PARAMETERS:
				return parameterTargetForAll;
			case COOKIES:
				return cookieTargetForAll;
			case HEADERS:
				return headerTargetForAll;
			case METHOD:
				return methodTargetForAll;
            default:
                throw new IllegalArgumentException("Invalid validation type: " + type);
            }
	}

	private UriPathWithWildcardLookupTable<HashMap<String, InputValidationTarget>> getUriWildcardParameterTargets(
			ArmrHttpValidationType type) {

		switch(type) {
			case PARAMETERS:
				return uriWildcardParameterTargets;
			case COOKIES:
				return uriWildcardCookieTargets;
			case HEADERS:
				return uriWildcardHeaderTargets;
			case METHOD:
				return uriWildcardMethodTargets;
            default:
                throw new IllegalArgumentException("Invalid validation type: " + type);
            }
	}	

	/**
	 * Searches the targets for a parameter with the specified name and the uri for which
	 * it should be matched to extract the target
	 * 
	 * @param uri
	 * @param parameterName
	 * @return required target or null if such doesn't exist
	 */
	InputValidationTarget getTargetForParameter(String uri, String parameterName) {
		// Precedence: an exact URI and name match wins, then the first matching wildcard path that
		// holds the name, then a target for all URIs.
		if(!hasInputValidationRules) {
			return null;
		}

        InputValidationKey key = InputValidationKey.keyFor(uri, parameterName);
		InputValidationTarget target = parameterTargets.get(key);

		if(target != null) {
			return target;
		}

		for(HashMap<String, InputValidationTarget> targets : uriWildcardParameterTargets.matchAll(uri)) {
			target = targets.get(key.getName());

			if(target != null) {
				return target;
			}
		}

		return parameterTargetForAll.get(key.getName());
	}

	/**
	 * Searches the targets for a cookie with the specified name and the uri for which
	 * it should be matched to extract the target
	 *
	 * @param uri
	 * @param cookieName
	 * @return required target or null if such doesn't exist
	 */
	InputValidationTarget getTargetForCookie(String uri, String cookieName) {
		if(!hasInputValidationRules) {
			return null;
		}

        InputValidationKey key = InputValidationKey.keyFor(uri, cookieName);
		InputValidationTarget target = cookieTargets.get(key);

		if(target != null) {
			return target;
		}

		for(HashMap<String, InputValidationTarget> targets : uriWildcardCookieTargets.matchAll(uri)) {
			target = targets.get(key.getName());

			if(target != null) {
				return target;
			}
		}

		return cookieTargetForAll.get(key.getName());
	}

	/**
	 * Searches the targets for a header with the specified name and the uri for which
	 * it should be matched to extract the target
	 *
	 * @param uri
	 * @param headerName
	 * @return required target or null if such doesn't exist
	 */
	InputValidationTarget getTargetForHeader(String uri, String headerName) {
		if(!hasInputValidationRules) {
			return null;
		}

        InputValidationKey key = InputValidationKey.keyFor(uri, headerName);
		InputValidationTarget target = headerTargets.get(key);

		if(target != null) {
			return target;
		}

		for(HashMap<String, InputValidationTarget> targets : uriWildcardHeaderTargets.matchAll(uri)) {
			target = targets.get(key.getName());

			if(target != null) {
				return target;
			}
		}

		return headerTargetForAll.get(key.getName());
	}

	InputValidationTarget getTargetForMethod(String uri) {
		if(!hasMethodValidationRules) {
			return null;
		}

		// Method lookups use METHOD as the target name, so only targets stored under that name are
		// found.
		InputValidationKey key = InputValidationKey.keyFor(uri, ArmrHttpValidationType.METHOD.name());
		InputValidationTarget target = methodTargets.get(key);

		if(target != null) {
			return target;
		}

		for(HashMap<String, InputValidationTarget> targets : uriWildcardMethodTargets.matchAll(uri)) {
			target = targets.get(key.getName());

			if(target != null) {
				return target;
			}
		}

		return methodTargetForAll.get(key.getName());
	}

	final boolean hasInputValidationRules() {
		return hasInputValidationRules;
	}

	final boolean hasMethodValidationRules() {
		return hasMethodValidationRules;
	}

	@SuppressWarnings({"OverlyComplexMethod"})
	public boolean commit() {
		//stages of a target n for all URIs are also added to every specific target with name n
		inlineStages(parameterTargetForAll.values(), parameterTargets);
		commit(parameterTargets.values());

		inlineStages(cookieTargetForAll.values(), cookieTargets);
		commit(cookieTargets.values());

		inlineStages(headerTargetForAll.values(), headerTargets);
		commit(headerTargets.values());
		inlineStages(methodTargetForAll.values(), methodTargets);
		commit(methodTargets.values());

		for(HashMap<String, InputValidationTarget> map : uriWildcardParameterTargets.getAllValues()) {
			commit(map.values());
		}

		for(HashMap<String, InputValidationTarget> map : uriWildcardCookieTargets.getAllValues()) {
			commit(map.values());
		}

		for(HashMap<String, InputValidationTarget> map : uriWildcardHeaderTargets.getAllValues()) {
			commit(map.values());
		}

		for(HashMap<String, InputValidationTarget> map : uriWildcardMethodTargets.getAllValues()) {
			commit(map.values());
		}

		commit(parameterTargetForAll.values());
		commit(cookieTargetForAll.values());
		commit(headerTargetForAll.values());
		commit(methodTargetForAll.values());

		return true;
	}

    private static void inlineStages(Collection<InputValidationTarget> allRequestsTargets,
                                     HashMap<InputValidationKey, InputValidationTarget> mapForSpecificTargets) {
		// Nothing to copy when this type has no all-URI targets.
		if(allRequestsTargets.isEmpty()) {
			return;
		}

		// if target with name n doesn't have specific URI and at the same time, there is at least one specific URI
		// target with name n, we copy validation stages from n to all specific targets with name n

        for(InputValidationTarget targetForAll : allRequestsTargets) {
            // The exact map is keyed by URI and name, so finding a name costs one full pass per
            // all-URI target.
            ArrayList<InputValidationTarget> specificTargets = getInputValidationTargetsByName(mapForSpecificTargets,
																							   targetForAll.getName());
            PipelineStage[] stagesToInline = targetForAll.getValidationStages();

			for(InputValidationTarget specificTarget : specificTargets) {
				specificTarget.addValidationStages(stagesToInline);
            }
        }
    }

    private static ArrayList<InputValidationTarget> getInputValidationTargetsByName
			(HashMap<InputValidationKey, InputValidationTarget> map, String targetName) {

		ArrayList<InputValidationTarget> targets = new ArrayList<>();

		for(InputValidationTarget target : map.values()) {
			if(target.getName().equals(targetName)) {
				targets.add(target);
			}
		}

		return targets;
	}

    private static void commit(Collection<InputValidationTarget> targets) {
		for(InputValidationTarget target : targets) {
			target.commit();
		}
	}

    @Override
	public boolean isEmpty() {
	    // True only when none of the twelve tables holds a target. The flags are not consulted.
	    return (parameterTargets.isEmpty() && cookieTargets.isEmpty() && headerTargets.isEmpty() &&
				methodTargets.isEmpty() && uriWildcardParameterTargets.isEmpty() && uriWildcardCookieTargets.isEmpty() &&
				uriWildcardHeaderTargets.isEmpty() && uriWildcardMethodTargets.isEmpty() && parameterTargetForAll.isEmpty() &&
				cookieTargetForAll.isEmpty() && headerTargetForAll.isEmpty() && methodTargetForAll.isEmpty());
	}

    /**
     * Empties every table and resets both flags, so lookups return null until rules are added
     * again.
     */
    void clearRules() {
		parameterTargets.clear();
		cookieTargets.clear();
		headerTargets.clear();
		methodTargets.clear();

		uriWildcardParameterTargets.clear();
		uriWildcardCookieTargets.clear();
		uriWildcardHeaderTargets.clear();
		uriWildcardMethodTargets.clear();

		parameterTargetForAll.clear();
		cookieTargetForAll.clear();
		headerTargetForAll.clear();
		methodTargetForAll.clear();

		// clear these flags so no new requests will use an outdated ARMR storage
		hasInputValidationRules = false;
		hasMethodValidationRules = false;
	}
}
