/*
 * Converts guest java.nio.file values to and from the plain forms exchanged with the host layer,
 * and back again when host results return. Enum-based options, permissions, watch kinds and
 * modifiers travel as their constant names, FileTime travels as epoch milliseconds, and principals
 * travel as the reference held in their tag. Attribute maps from the host are rebuilt one struct
 * at a time through fromAttributeValueStruct, which picks the Windows or Unix principal factory by
 * host OS. Options, attributes, kinds and modifiers with no host form are rejected with an
 * exception before anything is handed over.
 */
package valvirel.handle.nio.file;

import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import sylara.unsafe.Inaccessible;

import java.nio.file.AccessMode;
import java.nio.file.OpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.nio.file.HostNioFileUtils;

@Inaccessible
public final class GuestNioFileUtils {

    /**
     * Builds a parallel array of enum constant names in the same order, e.g. {READ, WRITE} gives
     * {"READ", "WRITE"}; a null array throws NullPointerException at modes.length.
     */
    static String[] toAccessModeNames(final AccessMode[] modes) {

        String[] ret = new String[modes.length];

        for (int i=0; i<ret.length; i++) {
            ret[i] = modes[i].name();
        }

        return ret;
    }

    /**
     * Inverse of toPosixFilePermissionNames: each name is resolved with Enum.valueOf, so an
     * unknown name throws IllegalArgumentException, duplicate names collapse into one set element,
     * and a null array yields null.
     */
    static Set<PosixFilePermission> toPosixFilePermissionSet(final String[] perms) {

        if (perms == null) {
            return null;
        }

        HashSet<PosixFilePermission> ret = new HashSet<PosixFilePermission>(perms.length);

        for (String permName : perms) {
            ret.add(Enum.valueOf(PosixFilePermission.class, permName));
        }

        return ret;
    }

    /**
     * A null array gives null rather than an empty map; each struct is converted independently and
     * keyed by its attribute name, so a later struct with the same name replaces an earlier one.
     */
    static Map<String,Object> fromAttributeValueStructs(final HostNioFileUtils.AttributeValueStruct[] structs) {

        if (structs == null) {
            return null;
        }

        HashMap<String,Object> ret = new HashMap<String,Object>(structs.length);

        for (int i=0; i<structs.length; i++) {
            HostNioFileUtils.AttributeValueStruct struct = structs[i];

            Object guestValue = fromAttributeValueStruct(struct);

            if (guestValue != null) { //values that could not be converted are skipped
                ret.put(struct.attribute, guestValue);
            }
        }

        //this is an "export" map so no modifications after return
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Dispatches on the valueType string, whose spellings must match the ones written by
     * toAttributeValueStruct; the plain casts throw ClassCastException if the host value's class
     * disagrees with its declared type.
     */
    static Object fromAttributeValueStruct(final HostNioFileUtils.AttributeValueStruct struct) {

        if (struct == null) {
            return null;
        }

        Object ret;

        String valueType = struct.valueType;

        switch (valueType) {
        case "Integer":
            ret = (Integer) struct.value;
            break;
        case "Long":
            ret = (Long) struct.value;
            break;
        case "Boolean":
            ret = (Boolean) struct.value;
            break;
        case "FileTime":
            // The host sends times as epoch milliseconds, so e.g. 1500L becomes a FileTime 1.5
            // seconds after the epoch, with no sub-millisecond part.
            ret = FileTime.fromMillis((Long) struct.value);
            break;
        case "FileKey":
            ret = UnixAttributeViewHooks.newFileKey(struct.value);
            break;
        case "UserPrincipal":
            // Principal classes differ per platform, so the host OS, not the guest, decides which
            // factory wraps the host reference.
            if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
                ret = WindowsAttributeViewHooks.newUserPrincipal(struct.value);
            } else {
                ret = UnixAttributeViewHooks.newUserPrincipal(struct.value);
            }
            break;
        case "GroupPrincipal":
            if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
                ret = WindowsAttributeViewHooks.newGroupPrincipal(struct.value);
            } else {
                ret = UnixAttributeViewHooks.newGroupPrincipal(struct.value);
            }
            break;
        case "byte[]":
            ret = struct.value;
            break;
        case "Set<PosixFilePermission>":
            // Permissions arrive as an array of constant names and are turned back into an enum
            // set.
            ret = toPosixFilePermissionSet((String[])struct.value);
            break;
        case "List<AclEntry>":
            VMLog.__assert(false, "not done yet");
            ret = (Integer) struct.value;
            break;
        default:
            // If the assertion lets execution continue, the null result makes
            // fromAttributeValueStructs leave this attribute out.
            VMLog.__assert(false, "host passed us an unknown type=" + valueType);
            ret = null;
        }

        return ret;
    }

    /**
     * A null value gives a null struct. GroupPrincipal is tested before UserPrincipal because
     * GroupPrincipal extends UserPrincipal, so the reverse order would send groups as users.
     */
    static HostNioFileUtils.AttributeValueStruct toAttributeValueStruct(final String attrName, final Object value) {

        if (value == null) {
            return null;
        }

        String type;
        Object _value;

        if (value instanceof FileTime) {
            type = "FileTime";
            _value = ((FileTime) value).toMillis();
        } else
        if (value instanceof Boolean) {
            type = "Boolean";
            _value = value;
        } else
        if (value instanceof GroupPrincipal) {
            type = "GroupPrincipal";
            // The guest principal is not sent; its tag's reference, set when the principal was
            // created from a host value, is sent instead.
            _value = TagAccessor.getTag(value).reference;
        } else
        if (value instanceof UserPrincipal) {
            type = "UserPrincipal";
            _value = TagAccessor.getTag(value).reference;
        } else
        if (value instanceof Set) {
            type = "Set<PosixFilePermission>";
            _value = toPosixFilePermissionNames((Set<PosixFilePermission>) value);
        } else
        if (value instanceof byte[]) {
            type = "byte[]";
            _value = value;
        } else
        if (value instanceof List) {
            VMLog.__assert(false, "not done yet");
            type = null;
            _value = null;
        } else {
            // Any other value class has no host form and is rejected here.
            throw new ClassCastException();
        }

        return new HostNioFileUtils.AttributeValueStruct(attrName, type, _value);
    }

    /**
     * A null set passes through as null; otherwise the names follow the set's iteration order.
     */
    static String[] toFileOptionNames(final Set<OpenOption> fileOptions) {

        if (fileOptions == null) {
            return null;
        }

        return toFileOptionNames(fileOptions.toArray(new Object[0]));
    }

    //Takes an array of OpenOption or CopyOption as those are compatible
    static String[] toFileOptionNames(final Object[] fileOptions) {

        String[] ret = new String[fileOptions.length];

        for (int i=0; i<ret.length; i++) {
            Object opt = fileOptions[i];

            if (opt instanceof Enum) {
                ret[i] = ((Enum) opt).name();
            } else {
                // only enum options can be passed to the host by name
                throw opt == null ? new NullPointerException() : new UnsupportedOperationException("Unsupported copy option");
            }
        }

        return ret;
    }

    /**
     * Only permission attributes may be given at creation time; each becomes a pair {name,
     * permission names}, e.g. posix:permissions with {OWNER_READ} gives {"posix:permissions",
     * {"OWNER_READ"}}. The first other attribute aborts the whole conversion, and a null array
     * yields null.
     */
    static Object[][] fileAttributesToHost(final FileAttribute[] attrs) {

        if (attrs == null) {
            return null;
        }

        Object[][] ret = new Object[attrs.length][2];

        for (int i=0; i<attrs.length; i++) {
            FileAttribute attr = attrs[i];
            String attrName = attr.name();

            if (!attrName.equals("posix:permissions") && !attrName.equals("unix:permissions")) {
                throw new UnsupportedOperationException("'" + attr.name() + "' not supported as initial attribute");
            }

            ret[i][0] = attrName;
            ret[i][1] = toPosixFilePermissionNames((Set<PosixFilePermission>) attr.value());
        }

        return ret;
    }

    static String[] toWatchEventKindNames(final WatchEvent.Kind[] evts) {
        String[] ret = new String[evts.length];

        for (int i=0; i<ret.length; i++) {
            WatchEvent.Kind evt = evts[i];

            // Identity comparison admits only the four standard kinds; any other kind is refused
            // by name, and a null element gets its own message.
            if (evt == StandardWatchEventKinds.ENTRY_CREATE
             || evt == StandardWatchEventKinds.ENTRY_MODIFY
             || evt == StandardWatchEventKinds.ENTRY_DELETE
             || evt == StandardWatchEventKinds.OVERFLOW) {
                ret[i] = evt.name();
            } else {
                throw evt == null ? new NullPointerException("An element in event set is 'null'") : new UnsupportedOperationException(evt.name());
            }
        }

        return ret;
    }

    static String[] toWatchEventModifierNames(final WatchEvent.Modifier[] mods) {
        String[] ret = new String[mods.length];

        for (int i=0; i<ret.length; i++) {
            WatchEvent.Modifier mod = mods[i];

            // Only constants of the two com.sun.nio.file modifier enums are accepted, e.g.
            // SensitivityWatchEventModifier.HIGH becomes "HIGH".
            if (mod instanceof ExtendedWatchEventModifier || mod instanceof SensitivityWatchEventModifier) {
                ret[i] = mod.name();
            } else {
                throw mod == null ? new NullPointerException() : new UnsupportedOperationException("Modifier not supported");
            }
        }

        return ret;
    }

    /**
     * The array is sized from perms.size() and filled from one iterator, so its order is the set's
     * iteration order; an empty set gives an empty array and null gives null.
     */
    static String[] toPosixFilePermissionNames(final Set<PosixFilePermission> perms) {

        if (perms == null) {
            return null;
        }

        String[] ret = new String[perms.size()];

        Iterator<PosixFilePermission> ite = perms.iterator();

        for (int i=0; i<ret.length; i++) {
            ret[i] = ite.next().name();
        }

        return ret;
    }
}
