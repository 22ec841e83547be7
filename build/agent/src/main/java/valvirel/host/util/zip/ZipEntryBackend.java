/*
 * Represents one zip entry for the guest: a host ZipEntry plus, for the manifest of the
 * container's rt.jar, the replacement manifest bytes taken from its ZipFileBackend. The static
 * accessors take the entry as a plain Object and cast it to ZipEntryBackend, so callers hold
 * entries as opaque objects, and most of them forward to the host entry. Only getSize, and
 * ZipFileBackend.getInputStream through hasVirtualManifest, see the replacement bytes; time, CRC,
 * compressed size and the other fields come from the host entry.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * The internal Oceanic class which represents the guest container entry and provides the correct
 * mapping to a backend counterpart
 *
 * <h3>Reference class signature</h3>
 *
 * {@include Hierarchy.md java.util.zip.ZipEntry}
 *
 * @see ZipFileBackend
 */
@Inaccessible
public final class ZipEntryBackend
{
    /**
     * Package-private so ZipFileBackend can open the host stream for this entry directly.
     */
    final ZipEntry    entry;
    private byte[]    virtualManifest;

    /**
     * The entry is new rather than read from the archive, but the file's replacement manifest
     * still applies when the name is META-INF/MANIFEST.MF.
     */
    public static Object newHostEntry(final ZipFileBackend fileBackend, String name)
    {
        return new ZipEntryBackend(fileBackend, new ZipEntry(name));
    }

    ZipEntryBackend(ZipFileBackend fileBackend, ZipEntry entry)
    {
        this.entry = entry;

        byte[] vManifest = fileBackend.getVirtualManifest();

        // The name must match exactly; with no replacement manifest on the file every entry
        // behaves as its host entry.
        if (vManifest != null && entry.getName().equals("META-INF/MANIFEST.MF")) {
            this.virtualManifest = vManifest;
        }
    }

    boolean hasVirtualManifest()
    {
        return this.virtualManifest != null;
    }

    InputStream getVirtualManifestInputStream()
    {
        // Each call returns a fresh stream positioned at the start of the same byte array.
        return new ByteArrayInputStream(this.virtualManifest);
    }

    public static String getName(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getName();
    }

    public static void setTime(Object hostEntry, long time)
    {
        ((ZipEntryBackend) hostEntry).entry.setTime(time);
    }

    public static long getTime(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getTime();
    }

    public static void setSize(Object hostEntry, long size)
    {
        ((ZipEntryBackend) hostEntry).entry.setSize(size);
    }

    /**
     * @param hostEntry the original entry
     * @return the size of the ZipEntry expressed in bytes or the size of the overridden entry
     */
    public static long getSize(Object hostEntry)
    {
        final ZipEntryBackend backend = (ZipEntryBackend) hostEntry;

        // For a 1200-byte replacement manifest this returns 1200, whatever size the host entry
        // records.
        if (backend.virtualManifest == null) {
            return backend.entry.getSize();
        }

        return backend.virtualManifest.length;
    }

    public static long getCompressedSize(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getCompressedSize();
    }

    public static void setCompressedSize(Object hostEntry, long csize)
    {
        ((ZipEntryBackend) hostEntry).entry.setCompressedSize(csize);
    }

    public static void setCrc(Object hostEntry, long crc)
    {
        ((ZipEntryBackend) hostEntry).entry.setCrc(crc);
    }

    public static long getCrc(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getCrc();
    }

    public static void setMethod(Object hostEntry, int method)
    {
        ((ZipEntryBackend) hostEntry).entry.setMethod(method);
    }

    public static int getMethod(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getMethod();
    }

    public static void setExtra(Object hostEntry, byte[] extra)
    {
        ((ZipEntryBackend) hostEntry).entry.setExtra(extra);
    }

    public static byte[] getExtra(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getExtra();
    }

    public static void setComment(Object hostEntry, String comment)
    {
        ((ZipEntryBackend) hostEntry).entry.setComment(comment);
    }

    public static String getComment(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.getComment();
    }

    public static boolean isDirectory(Object hostEntry)
    {
        return ((ZipEntryBackend) hostEntry).entry.isDirectory();
    }
}
