/*
 * Manages configuration file names in one directory, each made of the prefix, 16 hex digits and
 * ".conf". nextFile hands out names from a process-wide counter with a ".tmp" suffix, and fixup
 * strips that suffix after a download, so only finished files match the parser. The constructor
 * cleans up old ".tmp" files and pushes the counter past existing ids. The listing methods
 * consider only names the parser accepts.
 */
package com.zalnetra.control.firewall.data.common.configuration;

import com.zalnetra.control.firewall.data.common.HexUtils;
import com.zalnetra.control.firewall.data.common.datausage.FileNames;
import com.zalnetra.control.firewall.data.common.datausage.SequentialFileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ConfigurationFiles extends FileNames {
	private final static String FILE_NAME_PREFIX = "zalnetra_";
	/**
	 * The length of FILE_NAME_PREFIX, because parse reads the hex id at this offset.
	 */
	private final static int FILE_NAME_PREFIX_LENGTH = FILE_NAME_PREFIX.length();
	private final static String FILE_NAME_SUFFIX = ".conf";
	/**
	 * Must stay equal to the length of FILE_NAME_SUFFIX, since FILE_NAME_LENGTH relies on it.
	 */
	private final static int FILE_NAME_SUFFIX_LENGTH = ".conf".length();
	private final static String TMP = ".tmp";
	// prefix + 16 hex digits + suffix
	static final int FILE_NAME_LENGTH = FILE_NAME_PREFIX_LENGTH + 16 + FILE_NAME_SUFFIX_LENGTH;
	
	/**
	 * Guards nextFileIndex across every instance, since the counter is static.
	 */
	private static final Object nextFileIndexLock = new Object();
	/**
	 * This counter is static and shared by all instances; constructors only ever raise it.
	 */
	private static long nextFileIndex = 0;

	private static final class FileNameParser {
		private long id;
		private boolean isValid;
		
		private static String getFileName(long id) {
			StringBuilder result = new StringBuilder(FILE_NAME_LENGTH);
			result.append(FILE_NAME_PREFIX);
			HexUtils.appendHexLong(result, id);
			result.append(FILE_NAME_SUFFIX);
			return result.toString();
		}

		/**
		 * The parser is reused across calls: id is only meaningful after a true result, and
		 * isValid is reset first so a failed parse never reports the previous name as valid.
		 */
		private boolean parse(String fileName) {
			isValid = false;
			// Valid names are exactly 9 + 16 + 5 = 30 characters long, so ".tmp" names never
			// parse.
			if(fileName.length() != FILE_NAME_LENGTH) {
				return false;
			}
			if(!fileName.startsWith(FILE_NAME_PREFIX)) {
				return false;
			}
			if(!fileName.endsWith(FILE_NAME_SUFFIX)) {
				return false;
			}
			try {
				// If the hex digits don't parse, the exception is swallowed and the name is
				// treated as not a configuration file.
				id = HexUtils.parseHexLong(fileName, FILE_NAME_PREFIX_LENGTH);
				isValid = true;
			} catch(Exception e) {
				// nop
			}
			return isValid;
		}
	}
	
	private final File dir;
	
	/**
	 * Deletes leftover prefixed ".tmp" files from unfinished writes. It then raises the shared
	 * numbering to at least one past the highest id found, so it never starts below 1.
	 */
	public ConfigurationFiles(File dir) {
		this.dir = dir;
		long _nextFileIndex = 0;
		File[] dirs = dir.listFiles();
		if(dirs != null && dirs.length > 0) {
			FileNameParser parser = new FileNameParser();
			for (int i = 0; i < dirs.length; i++) {
				File file = dirs[i];
				final String name = file.getName(); 
				if(name.startsWith(FILE_NAME_PREFIX) && name.endsWith(TMP)) {
					file.delete();
				} else if(parser.parse(name)) {
					// With files for ids 5 and 10 the local maximum is 10, so the shared counter
					// becomes at least 11.
					_nextFileIndex = Math.max(_nextFileIndex, parser.id);
				}
			}
		}
		synchronized (nextFileIndexLock) {
			nextFileIndex = Math.max(nextFileIndex, _nextFileIndex + 1);
		}
	}
	
	public long getLastConfigurationUpdate() {
		File[] files = dir.listFiles();
		if(files == null || files.length == 0) {
			return 0;
		}
		long result = 0;
		FileNameParser parser = new FileNameParser();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if(!parser.parse(f.getName())) {
				continue;
			}
			// File.lastModified gives 0 when the time cannot be read, which leaves result
			// unchanged; with no valid names the method returns 0.
			long t = f.lastModified();
			if(t > result)
				result = t;
		}
		return result;
	}
	
	@Override
	public File nextFile() {
		final long index;
		// Reading and incrementing under the lock gives concurrent callers distinct indices.
		synchronized (nextFileIndexLock) {
			index = nextFileIndex;
			nextFileIndex++;
		}
		// The ".tmp" name fails parse, so the file stays invisible to the listing methods until
		// its suffix is removed.
		return new File(dir, FileNameParser.getFileName(index) + TMP);
	}

	@Override
	public File fixup(File fileAfterDownload) {
		return SequentialFileNames.removeTmp(fileAfterDownload);
	}

	@Override
	public String toString() {
		return "FileNames [filesDir=" + dir + "]";
	}

	public ArrayList<File> getExistingFilesSorted() {
		File[] files = dir.listFiles();
		if(files == null || files.length == 0) {
			return new ArrayList<File>(0);
		}
		ArrayList<File> result = new ArrayList<File>(files.length);
		FileNameParser parser = new FileNameParser();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if(!parser.parse(f.getName())) {
				continue;
			}
			result.add(f);
		}
		// Only names that parsed are sorted, using the shared comparator from SequentialFileNames.
		Collections.sort(result, SequentialFileNames.FilenameComparator.INSTANCE);
		return result;
	}

}
