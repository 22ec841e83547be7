package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Modifier;

import valvirel.core.utils.ArraysUtils;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.lunicore.LunicoreHelperBackend;

/**
 * Provides reflection answers for the inner classes of the guest's {@code java.lang.Character}
 * and {@code java.lang.String}.
 */
@Inaccessible
public final class LunicoreInnerClassHelper {

    /**
     * The array order is the order getClasses and getDeclaredClasses report; callers receive
     * clones, so these shared arrays stay unchanged.
     */
    private static final Class[] CHARACTER_INNER_CLASSES = {
            ClassHandle.loadBootstrapClass("java.lang.Character$Subset"),
            ClassHandle.loadBootstrapClass("java.lang.Character$UnicodeBlock"),
            ClassHandle.loadBootstrapClass("java.lang.Character$UnicodeScript"),
            ClassHandle.loadBootstrapClass("java.lang.Character$CharacterCache")
    };

    private static final Class[] STRING_INNER_CLASSES = {
            ClassHandle.loadBootstrapClass("java.lang.String$CaseInsensitiveComparator")
    };

    /**
     * Any class added to either array above is treated as a static member class by every method
     * below.
     */
    private static final LunicoreHelperBackend.FastClassList FAST_CLASS_LIST =
            new LunicoreHelperBackend.FastClassList(new Class[][] { CHARACTER_INNER_CLASSES, STRING_INNER_CLASSES });

    /**
     * @param guestClass the class to check
     * @return whether <code>guestClass</code> is one of the known inner classes of the guest's
     * {@code java.lang.Character} or {@code java.lang.String}
     */
    public static boolean isGuestInnerClassOfLunicore(final Class guestClass) {
        return FAST_CLASS_LIST.matches(guestClass);
    }

    public static boolean hasGuestInnerClasses(final Class guestClass) {
        return (guestClass == Character.class || guestClass == String.class);
    }

    public static int getModifiers(final Class guestClass, final int _default) {
        int ret = _default;
        // Bits in _default are kept; flags are only ORed in.
        if (isGuestInnerClassOfLunicore(guestClass)) {
            // All known inner classes are static; the String one and Character's CharacterCache
            // are also private.
            ret |= Modifier.STATIC;
            // Prefix test: only String's inner class name starts with "java.lang.String"; of
            // Character's classes only CharacterCache gets PRIVATE.
            final String name = ClassHandle.getName(guestClass);
            if (name.startsWith("java.lang.String") || name.equals("java.lang.Character$CharacterCache")) {
                ret |= Modifier.PRIVATE;
            }
        }
        return ret;
    }

    /**
     * Every '$' is replaced, e.g. "java.lang.Character$UnicodeBlock" becomes
     * "java.lang.Character.UnicodeBlock".
     */
    public static String getCanonicalName(final Class guestClass, final String _default) {
        return (isGuestInnerClassOfLunicore(guestClass) ?
                _default.replace('$', '.') :
                _default);
    }

    /**
     * Text after the first '$', e.g. "java.lang.String$CaseInsensitiveComparator" gives
     * "CaseInsensitiveComparator"; null for any other class.
     */
    public static String getSimpleName(final Class guestClass) {
        if (isGuestInnerClassOfLunicore(guestClass)) {
            final String name = ClassHandle.getName(guestClass);
            final int n = name.indexOf('$');
            return name.substring(n + 1, name.length());
        }
        return null;
    }

    public static boolean isMemberClass(final Class guestClass) {
        return isGuestInnerClassOfLunicore(guestClass);
    }

    /**
     * Null means the class is not one of the known inner classes.
     */
    public static Class getDeclaringClass(final Class guestClass) {
        if (isGuestInnerClassOfLunicore(guestClass)) {
            final String name = ClassHandle.getName(guestClass);
            if (name.startsWith("java.lang.Character")) {
                return Character.class;

            } else if (name.startsWith("java.lang.String")) {
                return String.class;
            }
        }
        return null;
    }

    /**
     * All known inner classes are member classes, so the enclosing class equals the declaring
     * class.
     */
    public static Class getEnclosingClass(final Class guestClass) {
        return getDeclaringClass(guestClass);
    }

    /**
     * For classes other than Character and String, _default is returned unchanged.
     */
    public static Class[] getClasses(final Class guestClass, Class[] _default) {
        if (hasGuestInnerClasses(guestClass)) {
            if (guestClass == Character.class) {
                // Copied without the private CharacterCache (last entry) so callers cannot alter
                // the shared array.
                _default = ArraysUtils.copyOf(CHARACTER_INNER_CLASSES, CHARACTER_INNER_CLASSES.length - 1);
            } else if (guestClass == String.class) {
                // String's only inner class is private, so no public member classes.
                _default = new Class[0];
            }
        }
        return _default;
    }

    public static Class[] getDeclaredClasses(final Class guestClass, Class[] _default) {
        if (hasGuestInnerClasses(guestClass)) {
            if (guestClass == Character.class) {
                _default = CHARACTER_INNER_CLASSES.clone();
            } else if (guestClass == String.class) {
                _default = STRING_INNER_CLASSES.clone();
            }
        }
        return _default;
    }
}
