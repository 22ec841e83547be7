package valvirel.core.recompiler;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.TagAccess;

/**
 * The per-object slot that the recompiler adds to hooked classes as the field "tag" and hands to
 * the hooks. Each TagAccess owns one tag of an object's chain: the first is the object's own, further
 * ones are linked through nextTag. TagAccess finds these fields by type, so there is exactly one
 * instance field each of TagAccess, Tag, Object and long.
 */
@KeepClass
public final class Tag {
	/** The access that owns this tag, or null while the object's first tag is unclaimed. */
	@KeepClassMember
	public volatile TagAccess accessType;

	/** The next tag in the chain, or null at its end. */
	@KeepClassMember
	public volatile Tag nextTag;

	/** The object that the owning access keeps for the tagged object, such as a backend. */
	@KeepClassMember
	public volatile Object reference;

	/** The primitive value that the owning access keeps, as raw long bits. */
	@KeepClassMember
	public volatile long value;
}
