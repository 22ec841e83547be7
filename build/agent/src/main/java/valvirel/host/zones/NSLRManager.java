package valvirel.host.zones;

import sylara.unsafe.Inaccessible;

import java.security.SecureRandom;

import valvirel.core.config.Flag;

/**
 * Name space layout randomisation: guest classes of the java package that are not kernel classes
 * live on the host under a package prefix drawn at random for each run (oceanic.NSLRBits bits),
 * so host code cannot be confused with them. Encoding turns the java prefix into that prefix,
 * decoding turns it back.
 */
@Inaccessible
public final class NSLRManager {

    private static final String JAVA = "java";
    private static final String ENCODED_PREFIX = createPrefix();

    private NSLRManager() {
    }

    private static String createPrefix() {
        if (!Flag.getBoolean("oceanic.UseNSLR")) {
            return "nslr_java";
        }
        Integer bits = Flag.getInteger("oceanic.NSLRBits");
        int digits = Math.max(1, ((bits == null ? 96 : bits.intValue()) + 3) / 4);
        SecureRandom random = new SecureRandom();
        StringBuilder prefix = new StringBuilder("nslr");
        for (int i = 0; i < digits; i++) {
            prefix.append(Character.forDigit(random.nextInt(16), 16));
        }
        return prefix.toString();
    }

    /**
     * The package that replaces "java" in encoded names.
     */
    public static String getEncodedPrefix() {
        return ENCODED_PREFIX;
    }

    /**
     * Encodes a dotted or slashed class name; kernel classes and names outside java keep their name.
     */
    public static String encodeName(String name) {
        if (name == null || !isJavaName(name, 0) || KernelClassVerifier.isKernelClass(name)) {
            return name;
        }
        return ENCODED_PREFIX.concat(name.substring(JAVA.length()));
    }

    /**
     * Encodes the java class names of a descriptor or signature that are not kernel classes.
     */
    public static String encodeDescriptor(String desc) {
        if (desc == null) {
            return null;
        }
        int index = nextDecodedPrefix(desc, 0);
        if (index < 0) {
            return desc;
        }
        StringBuilder buffer = new StringBuilder(desc.length() + 32);
        int copied = 0;
        while (index >= 0) {
            int end = index;
            while (end < desc.length() && desc.charAt(end) != ';' && desc.charAt(end) != '<') {
                end++;
            }
            if (!KernelClassVerifier.isKernelClass(desc.substring(index, end))) {
                buffer.append(desc, copied, index).append(ENCODED_PREFIX);
                copied = index + JAVA.length();
            }
            index = nextDecodedPrefix(desc, end);
        }
        if (copied == 0) {
            return desc;
        }
        return buffer.append(desc, copied, desc.length()).toString();
    }

    /**
     * Returns where the next "java/" class name starts at or after from: at the start of the
     * string or after an 'L' of a descriptor; -1 if none.
     */
    public static int nextDecodedPrefix(String desc, int from) {
        int index = desc.indexOf("java/", from);
        while (index > 0 && desc.charAt(index - 1) != 'L') {
            index = desc.indexOf("java/", index + 1);
        }
        return index;
    }

    public static String decodeName(String name) {
        return decodeAnyCompatibleJava$(name);
    }

    public static String decodeName(Class clazz) {
        return decodeName(clazz.getName());
    }

    public static String decodeDescriptor(String desc) {
        return decodeAnyCompatibleJava$(desc);
    }

    /**
     * The name of a class as the guest sees it.
     */
    public static String getName(Class clazz) {
        return decodeName(clazz.getName());
    }

    /**
     * Decodes every encoded name in any text (names, descriptors, messages). The same instance
     * comes back when there is nothing to decode.
     */
    public static String decodeAnyCompatibleJava$(String text) {
        if (text == null || text.indexOf(ENCODED_PREFIX) < 0) {
            return text;
        }
        StringBuilder buffer = new StringBuilder(text.length());
        int copied = 0;
        int index = text.indexOf(ENCODED_PREFIX);
        while (index >= 0) {
            buffer.append(text, copied, index).append(JAVA);
            copied = index + ENCODED_PREFIX.length();
            index = text.indexOf(ENCODED_PREFIX, copied);
        }
        return buffer.append(text, copied, text.length()).toString();
    }

    private static boolean isJavaName(String name, int start) {
        int next = start + JAVA.length();
        return name.startsWith(JAVA, start) && name.length() > next
            && (name.charAt(next) == '.' || name.charAt(next) == '/');
    }
}
