package com.zalnetra.control.firewall.data.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

/**
 * This class is used for data files that are replaced entirely each time.  It maintains the history
 * of this data using numbered files (hex00000000000000, hex00000000000001, etc.), old of which
 * get deleted.  These files are also checked that they contain valid data.  If a new file doesn't
 * contain valid data, then instead the previous file is used.
 *
 */
public final class CheckedDataStore {
	private static final String TMP_SUFFIX = ".tmp";
	
	private final File dir;
	private final String prefix;
	private final int keep;
	
	
	/**
	 * Construct a new checked data store.  Temporary files from older runs are deleted.
	 * @param dir The directory to maintain the history of files in.
	 * @param prefix The prefix to put before each filename, e.g. "LS".
	 * @param keep The number of historical files that will be kept.
	 */
	public CheckedDataStore(final File dir, final String prefix, final int keep) {
		this.dir = dir;
		this.prefix = prefix;
		this.keep = keep;
		
		dir.mkdirs();

		// remove any old temporary files
		final File[] files = dir.listFiles();
		// listFiles returns null when dir is not a readable directory, for example when mkdirs
		// failed.
		if (files != null) {
			for (final File file : files) {
				if (isValidFilename(file.getName(), prefix, TMP_SUFFIX)) {
					file.delete();
				}
			}
		}
	}
	
	
	/**
	 * Find the last historical file.
	 * @param lastName
	 *            The file name to ensure the returned file is older than (null means no limit). This is to ensure an old
	 *            file is earlier in sequence than a new file, even if this isn't normally the case.
	 * @return The file object, or null if not found.
	 */
	public File getLast(final String lastName) {
		final File[] files = dir.listFiles();
		File lastFile = null;
		if (files != null) {
			for (final File file : files) {
				final String name = file.getName();
				if (isValidFilename(name, prefix, "")) {
					// appendHexLong writes 16 zero-padded lower-case digits, so string order
					// matches index order for files named by this class.
					if ((lastName == null || name.compareTo(lastName) < 0)
							&& (lastFile == null || name.compareTo(lastFile.getName()) >= 0)) {
						lastFile = file;
					}
				}
			}
		}
		return lastFile;
	}
	
	
	/**
	 * Check the content of a file matches some expected content.
	 * @param file The file to check the content of.
	 * @param expectedContent The expected content.
	 * @return {@code true} if the content of the file matches the expected content.
	 */
	static boolean checkContent(final File file, final byte[] expectedContent) {
		boolean result = false;
		
		FileChannel channel = null;
		// Any I/O error while opening or reading counts as a mismatch.
		try {
			channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
			
			// Check file is correct size
			if (channel.size() == expectedContent.length) {
				// Check content of file matches expected content.
				final ByteBuffer buffer = ByteBuffer.allocate(1024);
				boolean ok = true;
				int offset = 0;
				// read returns -1 only at end of file. A read of 0 bytes just loops again.
				while (ok && channel.read((ByteBuffer) buffer.clear()) >= 0) {
					buffer.flip();
					// A file that grew after the size check delivers more bytes than remain
					// expected. This fails the match instead of indexing past the array.
					if (buffer.remaining() <= expectedContent.length - offset) {
						while (buffer.hasRemaining()) {
							if (expectedContent[offset] != buffer.get()) {
								ok = false;
								break;
							}
							offset++;
						}
					}
					else {
						ok = false;
					}
				}
				
				// A file that shrank after the size check ends early, which leaves offset short of
				// the length.
				if (ok && (offset == expectedContent.length)) {
					result = true;
				}
			}
		} catch (@SuppressWarnings("unused") IOException e) {
			// ignore this
		} finally {
			try {
				if (channel != null) channel.close();
			} catch (@SuppressWarnings("unused") IOException e1) {
				// ignore this
			}
		}
		return result;
	}
	
	
	/**
	 * Write data into the checked data store.
	 * <p>>To prevent the latest file becoming corrupt, the file is written to a temporary file,
	 * checked to be correct, then renamed as a new file.
	 * </p>
	 * <p>
	 * If the file can't be read back, or is different to the data, then the new file is not
	 * created, and the previous file is kept instead.
	 * </p>
	 * @param content The content to write.
	 * @return {@code true} If the latest file contains the data (whether or not it was actually
	 *         written).
	 */
	public boolean write(final byte[] content) {
		// This stays true when the latest file already holds this content and nothing is written.
		boolean result = true;
		
		File tmpFile = null;
		
		// If we have a previous file with the same data, then do nothing
		final File latestFile = getLast(null);
		if (latestFile == null || !checkContent(latestFile, content)) {
			try {
				tmpFile = writeTmp(content);
				if (checkContent(tmpFile, content)) {
					// work out the name of the new file
					final File last = getLast(null);
					long lastIndex = -1;
					if (last != null) {
						lastIndex = HexUtils.parseHexLong(last.getName(), prefix.length());
					}
					
					final StringBuilder newName = new StringBuilder(prefix.length() + 16);
					newName.append(prefix);
					// The new index is one past the highest existing one. With no file, lastIndex
					// -1 gives 0, so "LS" becomes "LS0000000000000000".
					HexUtils.appendHexLong(newName, lastIndex + 1);
					final File newFile = new File(dir, newName.toString());
					// renameTo reports failure by returning false, not by throwing. The previous
					// file then stays the latest.
					if (tmpFile.renameTo(newFile)) {
						// check it has written OK
						if (checkContent(newFile, content)) {
							// Passing the previous latest file limits deletion to files no newer
							// than it. clearOld keeps keep - 1 of those, so with the new file
							// about keep remain in total.
							clearOld(latestFile);
						}
						else {
							result = false;
							newFile.delete();  // remove the bad copy
						}
					}
					else {
						result = false;
					}
				}
				else {
					result = false;
				}
			} catch (@SuppressWarnings("unused") IOException e) {
				// ignore this (other than cleaning up tmpFile)
				result = false;
			} finally {
				// This runs on every path. After a successful rename the old temporary name no
				// longer exists, so the delete has nothing to remove.
				if (tmpFile != null) {
					tmpFile.delete();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Write a temporary history file, which may or may not survive.
	 * @param content The content of the file.
	 * @return The file object.
	 * @throws IOException File error.
	 */
	File writeTmp(final byte[] content) throws IOException {
		File tmpFile = null;
		FileOutputStream output = null;
		try {
			// A random 16-digit hex name is tried until createNewFile claims one unused in dir, so
			// concurrent writes don't share a temporary file.
			do {
				final StringBuilder tmpName = new StringBuilder(prefix.length() + 16 + TMP_SUFFIX.length());
				tmpName.append(prefix);
				HexUtils.appendHexLong(tmpName, ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
				tmpName.append(TMP_SUFFIX);
				tmpFile = new File(dir, tmpName.toString());
			} while (!tmpFile.createNewFile());
			output = new FileOutputStream(tmpFile);
			output.write(content);
			output.close();
			// Setting output to null stops the finally block from closing the stream a second
			// time. An error from the explicit close above still propagates.
			output = null;
		} finally {
			try {
				// This exception is swallowed so the one already being thrown is not hidden.
				if (output != null) output.close();
			} catch (@SuppressWarnings("unused") IOException e) {
				// ignore this because pending exception
			}
		}
		return tmpFile;
	}
	
	
	/**
	 * Delete history files older than what we should keep.
	 * @param latest Only delete files upto and including this one (null for no limit)
	 */
	void clearOld(final File latest) {
		final ArrayList<File> files = new ArrayList<File>();
		final File[] list = dir.listFiles();
		if (list != null) {
			for (final File file : list) {
				final String name = file.getName();
				if (isValidFilename(name, prefix, "")
						&& (latest == null || name.compareTo(latest.getName()) <= 0)) {
					files.add(file);
				}
			}
		}
		// File.compareTo compares pathnames. All names share dir and prefix and have 16
		// fixed-width digits, so this sorts oldest first.
		Collections.sort(files);
		// Deletes all but the newest keep - 1 listed files. For example, 5 files with keep 3
		// deletes indexes 0 to 2 and leaves 2. With fewer than keep files nothing is deleted.
		for (int i = 0; i < files.size() - keep + 1; i++) {
			files.get(i).delete();
		}
	}
	
	
	/**
	 * Check a filename to see if it can be one of our files, i.e. the correct prefix, suffix and
	 * hex digits in middle.
	 * @param name The filename.
	 * @param prefix The file prefix.
	 * @param suffix The file suffix.
	 * @return {@code true} if the format matches.
	 */
	public static boolean isValidFilename(final String name, final String prefix, final String suffix) {
		boolean result = true;
		// The length check runs first, so parseHexLong reads exactly the 16 characters between
		// prefix and suffix.
		if (name.length() != prefix.length() + 16 + suffix.length()) {
			result = false;
		}
		else if (!name.startsWith(prefix)) {
			result = false;
		}
		else if (!name.endsWith(suffix)) {
			result = false;
		}
		else {
			try {
				// The result is discarded; only the NumberFormatException for a non-hex character
				// matters here.
				HexUtils.parseHexLong(name, prefix.length());
			} catch (@SuppressWarnings("unused") Exception e) {
				result = false;
			}
		}
		return result;
	}
}
