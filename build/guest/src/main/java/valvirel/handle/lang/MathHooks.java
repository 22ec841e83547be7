/*
 * Supplies intrinsic replacements for degree/radian conversion in Math and StrictMath. The
 * StrictMath versions call the Math ones, so both classes return identical results.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class MathHooks {
    private static final double PI = Math.PI;
    private static final double PI_DEG = 180.0;

    @IntrinsicImpl(alias = "java/lang/Math.toRadians(D)D")
    public static double Math_toRadians(double angdeg) {
        // Divides before multiplying; for example, 90 / 180 * PI gives PI / 2.
        return angdeg / PI_DEG * PI;
    }

    @IntrinsicImpl(alias = "java/lang/Math.toDegrees(D)D")
    public static double Math_toDegrees(double angrad) {
        // Multiplies before dividing; for example, PI * 180 / PI gives 180.
        return angrad * PI_DEG / PI;
    }

    @IntrinsicImpl(alias = "java/lang/StrictMath.toRadians(D)D")
    public static double StrictMath_toRadians(double angdeg) {
        return Math_toRadians(angdeg);
    }

    @IntrinsicImpl(alias = "java/lang/StrictMath.toDegrees(D)D")
    public static double StrictMath_toDegrees(double angrad) {
        return Math_toDegrees(angrad);
    }
}
