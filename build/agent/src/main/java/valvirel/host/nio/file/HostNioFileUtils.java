package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.AccessMode;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.zones.NSLRManager;

/**
 * Host-side helpers that turn guest-supplied names into java.nio.file host objects and back. The
 * lookup maps are filled once in the static initializer and are only read after that.
 */
@Inaccessible
public final class HostNioFileUtils
{
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final LogCategory LOG_CATEGORY = LogCategory.NIO;

    // todo: use sets instead of maps because order does not come into play

    // mapping for file open & copy options
    private static final HashMap<String, Enum> fileOptionEnums;

    // mapping for attribute views
    private static final HashMap<String, Class> attributeViewTypes;

    // mapping for watch events
    private static final HashMap<String, WatchEvent.Kind> watchEventKinds;

    // mapping for watch event modifiers
    private static final HashMap<String, WatchEvent.Modifier> watchEventModifiers;


    /**
     * Build the standard entries before merging the reflective extras. A missing extended class
     * only logs a warning, so the standard entries are always present.
     */
    static
    {
        // initialize field enum map
        fileOptionEnums = new HashMap<String, Enum>();
        // Keys are the enum constant names, such as "REPLACE_EXISTING". Copy, open and link
        // options share this one map, so toFileOptions checks each entry's class against the
        // requested type.
        fileOptionEnums.put(StandardCopyOption.ATOMIC_MOVE.name(), StandardCopyOption.ATOMIC_MOVE);
        fileOptionEnums.put(StandardCopyOption.COPY_ATTRIBUTES.name(), StandardCopyOption.COPY_ATTRIBUTES);
        fileOptionEnums.put(StandardCopyOption.REPLACE_EXISTING.name(), StandardCopyOption.REPLACE_EXISTING);
        fileOptionEnums.put(StandardOpenOption.APPEND.name(), StandardOpenOption.APPEND);
        fileOptionEnums.put(StandardOpenOption.CREATE.name(), StandardOpenOption.CREATE);
        fileOptionEnums.put(StandardOpenOption.CREATE_NEW.name(), StandardOpenOption.CREATE_NEW);
        fileOptionEnums.put(StandardOpenOption.DELETE_ON_CLOSE.name(), StandardOpenOption.DELETE_ON_CLOSE);
        fileOptionEnums.put(StandardOpenOption.DSYNC.name(), StandardOpenOption.DSYNC);
        fileOptionEnums.put(StandardOpenOption.READ.name(), StandardOpenOption.READ);
        fileOptionEnums.put(StandardOpenOption.SPARSE.name(), StandardOpenOption.SPARSE);
        fileOptionEnums.put(StandardOpenOption.SYNC.name(), StandardOpenOption.SYNC);
        fileOptionEnums.put(StandardOpenOption.TRUNCATE_EXISTING.name(), StandardOpenOption.TRUNCATE_EXISTING);
        fileOptionEnums.put(StandardOpenOption.WRITE.name(), StandardOpenOption.WRITE);
        fileOptionEnums.put(LinkOption.NOFOLLOW_LINKS.name(), LinkOption.NOFOLLOW_LINKS);

        // reflectively load extended options if they're present
        try
        {
            // Loaded by name so this class still loads on a JDK without that class. If the lookup
            // throws, the map keeps only the standard options above.
            initEnumMap(fileOptionEnums, Class.forName("com.sun.nio.file.ExtendedCopyOption"));
        }
        catch (Exception e)
        {
            VMLog.warn(LOG_CATEGORY, e);
        }

        // initialize attribute view enum map
        // TODO: use forName() here to load classes instead of the class literal to avoid compile-time oversight of this class for breaking compilation if class doesnt exist
        Class[] attributeTypes = new Class[]{
                AclFileAttributeView.class,
                AttributeView.class,
                BasicFileAttributeView.class,
                DosFileAttributeView.class,
                FileAttributeView.class,
                FileOwnerAttributeView.class,
                FileStoreAttributeView.class,
                PosixFileAttributeView.class,
                UserDefinedFileAttributeView.class,
        };
        attributeViewTypes = new HashMap<String, Class>();
        for (Class type : attributeTypes)
        {
            // Keyed by NSLRManager.getName rather than Class.getName. getFileAttributeClassForHost
            // looks up with the same function, so both places must stay in step.
            attributeViewTypes.put(NSLRManager.getName(type), type);
        }

        // initialize watch event enum map
        watchEventKinds = new HashMap<String, WatchEvent.Kind>();
        watchEventKinds.put(StandardWatchEventKinds.ENTRY_CREATE.name(), StandardWatchEventKinds.ENTRY_CREATE);
        watchEventKinds.put(StandardWatchEventKinds.ENTRY_DELETE.name(), StandardWatchEventKinds.ENTRY_DELETE);
        watchEventKinds.put(StandardWatchEventKinds.ENTRY_MODIFY.name(), StandardWatchEventKinds.ENTRY_MODIFY);
        watchEventKinds.put(StandardWatchEventKinds.OVERFLOW.name(), StandardWatchEventKinds.OVERFLOW);

        // initialize watch event modifier enum map
        watchEventModifiers = new HashMap<String, WatchEvent.Modifier>();
        try
        {
            // Both lookups share one try block. If ExtendedWatchEventModifier is missing,
            // SensitivityWatchEventModifier is not loaded either, and the map stays empty.
            initEnumMap(watchEventModifiers, Class.forName("com.sun.nio.file.ExtendedWatchEventModifier"));
            initEnumMap(watchEventModifiers, Class.forName("com.sun.nio.file.SensitivityWatchEventModifier"));
        }
        catch (Exception e)
        {
            VMLog.warn(LOG_CATEGORY, e);
        }
    }


    public static boolean isSymbolicLink(FileEntitySecurityWrapper<Path> entitySecurityWrapper)
    {
        return Files.isSymbolicLink(entitySecurityWrapper.getEntity());
    }

    // use reflection to initialize an enum map of values held in specified class
    @SuppressWarnings("unchecked")
    private static void initEnumMap(HashMap map, Class enumType) throws Exception
    {
        if (!Enum.class.isAssignableFrom(enumType))
        {
            VMLog.__assert(false, "not an enum type");
        }

        // get all the declared fields and loop over them
        Field[] fields = enumType.getDeclaredFields();
        // The filter keeps the enum constants. It skips the synthetic values array field, whose
        // type is enumType[] rather than enumType, and any instance fields.
        for (Field f : fields)
        {
            // only consider static references to this enum type
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == enumType)
            {
                // get the extended enum object and add it to the map
                Enum extendedEnum = (Enum) f.get(null);
                map.put(extendedEnum.name(), extendedEnum);
            }
        }
    }

    /**
     * Only null, any Number, String, Boolean or Character reach the guest. Any other type returns
     * null after the assertion.
     */
    static Object checkValueForGuest(Object hostType)
    {
        if (hostType == null) return null;

        Class clazz = hostType.getClass();
        if (!(hostType instanceof Number)
                && clazz != String.class
                && clazz != Boolean.class
                && clazz != Character.class)
        {
            VMLog.__assert(false, "Unexpected return type for java.nio.file.* related operation, type=" + clazz + ", ref=" + hostType);

            // ensures invalid values are not passed back to the guest
            return null;
        }
        return hostType;
    }

    /**
     * A null array throws NullPointerException. An unknown name throws IllegalArgumentException
     * from Enum.valueOf. An empty array gives an empty result.
     */
    static AccessMode[] toAccessModes(String[] accessModeNames)
    {
        AccessMode[] accessModes = new AccessMode[accessModeNames.length];
        for (int i = 0; i < accessModes.length; i++)
        {
            accessModes[i] = Enum.valueOf(AccessMode.class, accessModeNames[i]);
        }
        return accessModes;
    }

    /**
     * A null input gives null, not an empty set. Duplicate names collapse into one entry.
     */
    static Set toFileOptionSet(String[] optionNames, Class type)
    {
        if (optionNames == null) return null;

        Object[] options = toFileOptions(optionNames, type);
        HashSet set = new HashSet();
        for (Object option : options)
        {
            set.add(option);
        }
        return set;
    }

    static Object[] toFileOptions(String[] optionNames, Class type)
    {
        // The array is created with type as its runtime component type, so callers can cast the
        // result to LinkOption[] and similar. A plain Object[] would fail that cast.
        Object[] options = (Object[]) Array.newInstance(type, optionNames.length);
        for(int i = 0; i < options.length; i++)
        {
            Enum option = fileOptionEnums.get(optionNames[i]);
            // The name must be known and must belong to the requested type. For example,
            // "NOFOLLOW_LINKS" is accepted for LinkOption, but "REPLACE_EXISTING" for LinkOption
            // throws.
            if (option == null || !type.isAssignableFrom(option.getClass()))
            {
                throw new UnsupportedOperationException("Unsupported copy option");
            }
            options[i] = option;
        }
        return options;
    }

    static FileAttribute[] fileAttributesFromGuest(Object[][] attrPairs)
    {
        if (attrPairs == null) return null;

        FileAttribute[] forHost = new FileAttribute[attrPairs.length];
        // Each value must be a String[] of PosixFilePermission names, otherwise the cast throws
        // ClassCastException. Every pair becomes a POSIX permissions attribute.
        for (int i = 0; i < attrPairs.length; i++)
        {
            String name = (String)attrPairs[i][0];
            Object value = attrPairs[i][1];
            // todo: May be extended to include more attributes
            forHost[i] = PosixFilePermissions.asFileAttribute(toPosixFilePermissionSet((String[])value));
        }
        return forHost;
    }

    // todo: correct exception class? or custom widely-used one?
    // i think UOE is fine???
    static WatchEvent.Kind[] toWatchEventKinds(String[] kindNames)
    {
        WatchEvent.Kind[] events = new WatchEvent.Kind[kindNames.length];
        for (int i = 0; i < events.length; i++)
        {
            // An unknown kind name throws, with the name itself as the message.
            WatchEvent.Kind event = watchEventKinds.get(kindNames[i]);
            if (event == null)
            {
                throw new UnsupportedOperationException(kindNames[i]);
            }
            events[i] = event;
        }
        return events;
    }

    // TODO: see above case
    static WatchEvent.Modifier[] toWatchEventModifiers(String[] modifierNames)
    {
        WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[modifierNames.length];
        for (int i = 0; i < modifiers.length; i++)
        {
            // If the extended modifier classes failed to load, the map is empty and every name
            // throws here.
            WatchEvent.Modifier modifier = watchEventModifiers.get(modifierNames[i]);
            if (modifier == null)
            {
                throw new UnsupportedOperationException("Modifier not supported");
            }
            modifiers[i] = modifier;
        }
        return modifiers;
    }



    /*
     * conversion of PosixFilePermission
     */
    static String[] toPosixFilePermissionNames(Set<PosixFilePermission> perms)
    {
        if (perms == null) return null;

        // Output order follows the set's iteration order. For a HashSet that order is not fixed.
        String[] forHost = new String[perms.size()];
        Iterator<PosixFilePermission> iterator = perms.iterator();
        for (int i = 0; i < forHost.length; i++)
        {
            forHost[i] = iterator.next().name();
        }
        return forHost;
    }

    static Set<PosixFilePermission> toPosixFilePermissionSet(String[] permNames)
    {
        if (permNames == null) return null;

        HashSet<PosixFilePermission> forHost = new HashSet<PosixFilePermission>(permNames.length);
        for (String name : permNames)
        {
            // An unknown name throws IllegalArgumentException. Duplicates collapse.
            forHost.add(Enum.valueOf(PosixFilePermission.class, name));
        }
        return forHost;
    }


    static Class getFileAttributeClassForHost(Class guestClass)
    {
        // Returns null when no host view type is registered under the guest class's name.
        return attributeViewTypes.get(NSLRManager.getName(guestClass));
    }


    /**
     * Carries one event to the guest. hostPath is null for OVERFLOW events.
     */
    public static final class WatchEventStruct
    {
        public final Object hostWatchEvent;
        public final String watchEventKindName;
        public final FileEntitySecurityWrapper<Path> hostPath;

        WatchEventStruct(WatchEvent event, String kindName, FileEntitySecurityWrapper<Path> pathWrapper)
        {
            this.hostWatchEvent = event;
            this.watchEventKindName = kindName;
            this.hostPath = pathWrapper;
        }
    }

    // wrap watch events with path securitywrappers so guest VM can check on validity of path that accompanies watch event
    static WatchEventStruct[] toWatchEventStructs(List<WatchEvent<?>> list, WatchKey keyForEvents)
    {
        if (list == null) return null;

        // There is one slot per input event. A skipped event leaves null at its index, so indices
        // still match the input list and callers must tolerate null entries.
        WatchEventStruct[] structs = new WatchEventStruct[list.size()];
        for (int i = 0; i < structs.length; i++)
        {
            WatchEvent<?> event = list.get(i);


            // get kind name and confirm that it's a generally recognized kind
            // if not, then do NOT propagate the event in a WatchEventStruct
            String kindName = event.kind().name();
            // An identity comparison. A foreign kind that reuses a standard name does not match
            // the registered constant and is rejected.
            if (watchEventKinds.get(kindName) == event.kind())
            {
                // resolve and wrap security context
                FileEntitySecurityWrapper<Path> pathWrapper = null;
                Object context = event.context();
                if (context instanceof Path)
                {
                    // make sure the keyForEvents is also a Path
                    if (!(keyForEvents.watchable() instanceof Path))
                    {
                        VMLog.error(LOG_CATEGORY, "cannot resolve WatchEvent's path against non-Path watchable=" + keyForEvents.watchable());
                        continue;
                    }
                    else
                    {
                        // resolve context Path against watchable/directory
                        Path parentPath = (Path) keyForEvents.watchable();
                        // The event context is relative to the watched directory. It is resolved
                        // against the watchable so that the read check and the wrapper use the
                        // full path. Unreadable entries are dropped.
                        pathWrapper = getPathSecurityWrapper(parentPath.resolve((Path)context));

                        if (!pathWrapper.canRead()) continue;
                    }

                }
                else if (event.kind() != StandardWatchEventKinds.OVERFLOW)
                {
                    // OVERFLOW events have no Path context and are passed on with a null
                    // pathWrapper. Any other non-Path context is dropped.
                    VMLog.error(LOG_CATEGORY, "unknown context type=" + context);
                    continue;
                }

                // make struct wrapper here
                structs[i] = new WatchEventStruct(event, kindName, pathWrapper);
            }
            else
            {
                VMLog.error(LOG_CATEGORY, "Attempting to create a WatchEvent for an unknown Kind=" + event.kind());
            }
        }
        return structs;
    }

    /**
     * valueType is one of the constants below and determines how value is encoded. FILE_TIME
     * carries a Long of milliseconds, and SET_POSIX_FILE_PERMISSION carries a String[] of names.
     */
    public static final class AttributeValueStruct
    {


        public static final String FILE_TIME = "FileTime";
        public static final String BOOLEAN = "Boolean";
        public static final String USER_PRINCIPAL = "UserPrincipal";
        public static final String GROUP_PRINCIPAL = "GroupPrincipal";
        public static final String SET_POSIX_FILE_PERMISSION = "Set<PosixFilePermission>";
        public static final String LIST_ACL_ENTRY = "List<AclEntry>";

        public static final String INTEGER = "Integer";
        public static final String LONG = "Long";
        public static final String FILE_KEY = "FileKey";
        public static final String BYTE_ARRAY = "byte[]";

        public final String attribute;

        public final String valueType;

        public final Object value;

        public AttributeValueStruct(String attribute, String type, Object value)
        {
            this.attribute = attribute;
            this.valueType = type;
            this.value = value;
        }
    }

    // convert Map containing attribute name/value pairs into an AttributeValueStruct array for transport to replicated VM
    static AttributeValueStruct[] toAttributeValueStructs(Map<String, Object> map)
    {
        if (map == null) return null;

        AttributeValueStruct[] structs = new AttributeValueStruct[map.size()];

        // loop over entries of the map
        int i = 0;
        // i advances in the loop header, one slot per key. A value whose type is not recognised
        // leaves a null slot.
        for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext(); i++)
        {
            String attribute = iter.next();
            structs[i] = toAttributeValueStruct(attribute, map.get(attribute));
        }
        return structs;
    }

    static AttributeValueStruct toAttributeValueStruct(String attribute, Object value)
    {
        Object hostValue;
        String type;

        // GroupPrincipal is tested before UserPrincipal because GroupPrincipal extends
        // UserPrincipal. Swapping the two branches would tag groups as users.
        if (value instanceof FileTime)
        {
            type = AttributeValueStruct.FILE_TIME;
            // Sub-millisecond precision is lost. For example, a time of 1500 microseconds is sent
            // as 1 ms.
            hostValue = new Long(((FileTime)value).toMillis()); // todo: move convertToMillis into utils class
        }
        else if (value instanceof Boolean)
        {
            type = AttributeValueStruct.BOOLEAN;
            hostValue = value;
        }
        else if (value instanceof Integer)
        {
            type = AttributeValueStruct.INTEGER;
            hostValue = value;
        }
        else if (value instanceof Long)
        {
            type = AttributeValueStruct.LONG;
            hostValue = value;
        }
        else if (value instanceof GroupPrincipal)
        {
            type = AttributeValueStruct.GROUP_PRINCIPAL;
            hostValue = value; // todo: make alternate representation?
        }
        else if (value instanceof UserPrincipal)
        {
            type = AttributeValueStruct.USER_PRINCIPAL;
            hostValue = value;
        }
        else if (value instanceof Set)
        {
            // assume all members are PosixFilePermission
            type = AttributeValueStruct.SET_POSIX_FILE_PERMISSION;
            // Elements that are not PosixFilePermission fail with ClassCastException during
            // conversion.
            hostValue = toPosixFilePermissionNames((Set)value);
        }
        else if (value instanceof byte[])
        {
            type = AttributeValueStruct.BYTE_ARRAY;
            hostValue = value;
        }
        // todo: impl this when i try to implement AclFile
        else if (value instanceof List)
        {
            VMLog.__assert(false, "not done yet");
            hostValue = null; // todo: !!!
            type = null;
        }
        else if (attribute.equals("fileKey"))
        {
            // todo: this' gon be fun to try to figure out how i want to set up functionality to compare FileKey
            // todo: add to util function in NioFileUtils
            // but it's JAF and we dont have a backing object so i cant make an interface...lol
            type = AttributeValueStruct.FILE_KEY;
            // Reached only when the value matched none of the types above. A fileKey that is an
            // Integer or Long has already been tagged by its class.
            hostValue = value;
        }
        else
        {
            if (IS_DEBUG)
            {
                VMLog.__assert(false, "encountered type that host did not expect=" + attribute + " of type=" + (value != null ? value.getClass() : null));
            }
            // Unexpected types yield null, and fail an assertion only in debug builds.
            return null;
        }

        return new AttributeValueStruct(attribute, type, hostValue);
    }

    // todo: move to nslr manager
    // type = "Set<PosixFilePermission>", valueType=String[] of PosixFilePermission ex: [OWNER_READ, OWNER_WRITE, OWNER_EXECUTE]
    static Object fromAttributeValueStruct(AttributeValueStruct struct)
    {
        if (struct == null) return null;

        // A null valueType throws NullPointerException from the string switch.
        switch (struct.valueType)
        {
            case AttributeValueStruct.FILE_TIME:
                // The inverse of the FileTime branch above; value must be a Long of milliseconds.
                return FileTime.fromMillis((Long)struct.value); // long value was boxed to Long when AttributeVS was set up on host
            case AttributeValueStruct.BOOLEAN:
                return (Boolean)struct.value;
            case AttributeValueStruct.USER_PRINCIPAL:
                return (UserPrincipal)struct.value;
            case AttributeValueStruct.GROUP_PRINCIPAL: // todo: look at specifics of attribute name?
                return (GroupPrincipal)struct.value;
            case AttributeValueStruct.SET_POSIX_FILE_PERMISSION:
                return toPosixFilePermissionSet((String[])struct.value);
            case AttributeValueStruct.BYTE_ARRAY:
                return struct.value;
            case AttributeValueStruct.LIST_ACL_ENTRY:
                VMLog.__assert(false, "not done yet");
                // fall through
            case AttributeValueStruct.INTEGER:
                // fall through
            case AttributeValueStruct.LONG:
                // fall through
            case AttributeValueStruct.FILE_KEY:
                // fall through
            default:
                if (IS_DEBUG)
                {
                    VMLog.__assert(false, "guest passed us an unknown type=" + struct.valueType);
                }
                // Types the host does not accept back from the guest end here and are rejected
                // with ClassCastException.
                throw new ClassCastException();
        }
    }

    // todo: ditch in favor of generic wrapper method
    static FileEntitySecurityWrapper<Path> getPathSecurityWrapper(Path path)
    {
        // A null path, such as the parent of a root, gives a null wrapper.
        if (path == null) return null;

        // The wrapper records the path, its string form and whether it is absolute.
        final FileEntitySecurityWrapper<Path> pathSecurityWrapper = new FileEntitySecurityWrapper<Path>(path, path.toString(), path.isAbsolute());

        // todo: maybe i should just do this wrapping either in Zone top-level method
        // or when the guest obtains a BaseBackendObject to instantiate
        return pathSecurityWrapper;
    }
}
