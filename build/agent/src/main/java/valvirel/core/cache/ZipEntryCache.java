/*
 * Looks up entries of a zip file and, after enough missed lookups, builds a cache of all entry
 * names that screens out names not in the archive. While profiling, each lookup that returns null
 * counts as a miss. When misses reach the threshold, the cache is built, and from then on a name
 * failing its contains check returns null without reading the file. A threshold of zero or less
 * leaves profiling off and the cache unbuilt.
 */
package valvirel.core.cache;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;

public final class ZipEntryCache {

	private static final int ZIP_ENTRY_CACHE_THRESHOLD = Flag.getInteger("oceanic.ZipEntryCacheThreshold");
	
	private final ZipFile zipFile;
	/**
	 * Assigned only after preload and optimise finish, so a reader sees either no cache or a
	 * complete one.
	 */
	private volatile HashcodeCache entryCache;
	
	private boolean isProfiling;
	private int missCount;
	
	public ZipEntryCache(ZipFile file) {
		zipFile = file;
		
		// if this flag is set to <= 0 this entry cache will 
		// remain inactive
		if (ZIP_ENTRY_CACHE_THRESHOLD > 0) isProfiling = true;		
	}
	
	public ZipFile getZipFile() {
		return zipFile;
	}
	
	public JarFile getJarFile() {
		return (JarFile)zipFile;
	}
	
	public ZipEntry getEntry(String name) {
		HashcodeCache cache = entryCache;
		// Until the cache is built, every lookup goes to the file.
		if (cache == null || cache.contains(name)) {
			return getEntrySlow(name);
		}
		
		return null;
	}
	
	public JarEntry getJarEntry(String name) {
		return (JarEntry)getEntry(name);
	}
	
	private ZipEntry getEntrySlow(String name) {
		ZipEntry entry = zipFile.getEntry(name);
		if (isProfiling) updateStats(entry);
		
		return entry;
	}
	
	private void updateStats(ZipEntry entry) {
		if (entry == null) missCount++;
		
		// Example: with threshold 3, the third miss builds the cache and counting stops.
		if (missCount >= ZIP_ENTRY_CACHE_THRESHOLD) {
			activateCache();
			isProfiling = false;
		}
	}
	
	private void activateCache() {
		HashcodeCache cache = new HashcodeCache();
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
			Object entry = e.nextElement();
			cache.preload(entry);	
			
			// folder entries end with '/', also cache their name without
			// the trailing slash so lookups of the bare folder name hit
			String name = ((ZipEntry)entry).getName();
			int lastIndexOfSlash = name.lastIndexOf("/");
			// Example: "lib/" also preloads "lib".
			if (lastIndexOfSlash == name.length() - 1) {
				ZipEntry entryWithoutSlash = new ZipEntry(name.substring(0, lastIndexOfSlash));
				cache.preload(entryWithoutSlash);
			}
		}
		
		cache.optimise();
		entryCache = cache;		
		
		// With the IO self test enabled, checks that every entry is reported present.
		if (BuiltInSelfTest.IO.isEnabled()) testAllCacheHits();
	}
	
	private void testAllCacheHits() {
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
			Object entry = e.nextElement();
			if (!entryCache.contains(entry)) {
				BuiltInSelfTest.IO.fail("ZipEntry cache failure for entry '" + entry + "'");
			}
		}
	}
}
