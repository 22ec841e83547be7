package renlera.api.constants;

import renlera.api.ArmrConstant;

/**
 * Words of the HTTP rules.
 */
public final class ArmrHttpConstants {

    /** The URIs left out of a CSRF or XSS rule ("exclude=[...]"). */
    public static final ArmrConstant EXCLUDE_KEY = new ArmrConstant("exclude");

    /** The hosts of a same-origin CSRF rule ("hosts=[...]"). */
    public static final ArmrConstant HOSTS_KEY = new ArmrConstant("hosts");

    /** The XSS policy setting ("policy=strict"). */
    public static final ArmrConstant POLICY_KEY = new ArmrConstant("policy");

    public static final ArmrConstant STRICT_KEY = new ArmrConstant("strict");

    /** The CSRF algorithm checking the Origin and Referer of requests. */
    public static final ArmrConstant SAME_ORIGIN_KEY = new ArmrConstant("same-origin");

    /** The CSRF algorithm with synchronizer tokens. */
    public static final ArmrConstant SYNCHRONIZED_TOKENS_KEY = new ArmrConstant("synchronized-tokens");

    private ArmrHttpConstants() {
    }
}
