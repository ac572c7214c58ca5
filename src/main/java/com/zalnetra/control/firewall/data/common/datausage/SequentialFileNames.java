/*
 * Hands out sequentially numbered data-usage files in one directory, named through
 * DeviceDataUsageFileName with a '.tmp' ending until fixup renames them. The next index is static
 * and shared by every instance, guarded by one lock. Only a constructor that runs while the
 * counter is still 0 scans its directory: it finishes leftover '.tmp' files, deletes empty ones
 * except the newest, and continues after the highest index found. getExistingFilesSorted lists
 * only finished names, in name order.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SequentialFileNames {

    private final File dir;

    private static final Object nextFileIndexLock = new Object();
    private static long nextFileIndex = 0;

    public SequentialFileNames(File dir) {
        super();
        this.dir = dir;
        synchronized (nextFileIndexLock) {
            // The scan runs only while the counter is unset, so instances for other directories
            // reuse the first directory's numbering. Example: existing indices 3 and 7 give a next
            // index of 8; an empty or unlistable directory gives 1.
            if (nextFileIndex <= 0) {
                nextFileIndex = fixExistingFiles(dir.listFiles());
                ++nextFileIndex;
            }
        }
    }

    public File nextFile() {
        long fIndex;
        synchronized (nextFileIndexLock) {
            fIndex = nextFileIndex;
            ++nextFileIndex;
        }
        // The '.tmp' ending pushes the name past the length that parse accepts, so
        // getExistingFilesSorted skips the file until fixup removes the ending.
        String fileName = DeviceDataUsageFileName.getFileName(fIndex, System.currentTimeMillis()) + ".tmp";
        return new File(dir, fileName);
    }

    public File fixup(File file) {
        return removeTmp(file);
    }

    @Override
    public String toString() {
        return "FileNames [filesDir=" + dir + "]";
    }

    private static long fixExistingFiles(File[] files) {
        long maxIndex = 0;
        if (files != null && files.length > 0) {
            DeviceDataUsageFileName nameParts = new DeviceDataUsageFileName();
            File lastValidFile = null;
            for (int i = 0; i < files.length; ++i) {
                File fixedFile = removeTmp(files[i]);
                files[i] = fixedFile;
                if (nameParts.parse(fixedFile.getName())) {
                    // Uses >=, so lastValidFile ends up as the file with the highest index, and
                    // among equal indices the one listed last.
                    if (nameParts.getFileIndex() >= maxIndex) {
                        maxIndex = nameParts.getFileIndex();
                        lastValidFile = fixedFile;
                    }
                } else {
                    files[i] = null;
                }
            }
            for (int i = 0; i < files.length; ++i) {
                // Deletes zero-length finished files but keeps the newest one; File.length also
                // reports 0 for a file that no longer exists.
                if (files[i] != null && files[i].length() == 0 && files[i] != lastValidFile) {
                    files[i].delete();
                }
            }
        }
        return maxIndex;
    }

    public ArrayList<File> getExistingFilesSorted() {
        File[] files = dir.listFiles();
        ArrayList<File> result = new ArrayList<File>(files != null ? files.length : 0);
        if (files != null && files.length != 0) {
            DeviceDataUsageFileName nameParts = new DeviceDataUsageFileName();
            for (int i = 0; i < files.length; ++i) {
                if (nameParts.parse(files[i].getName())) {
                    result.add(files[i]);
                }
            }
            // Accepted names share the same prefix and place the 16-character index field at the
            // same offset, so name order sorts by that field's text first.
            Collections.sort(result, FilenameComparator.INSTANCE);
        }
        return result;
    }

    public static final class FilenameComparator implements Comparator<File> {

        public static final FilenameComparator INSTANCE = new FilenameComparator();

        @Override
        public int compare(File o1, File o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            return name1.compareTo(name2);
        }
    }

    /**
     * Strips a trailing '.tmp' by renaming the file on disk. If the rename fails, the original
     * File is returned; its name then fails parse, so the scans ignore it.
     */
    public static File removeTmp(File f) {
        final String fileName = f.getName();
        if (!fileName.endsWith(".tmp")) {
            return f;
        }
        String newNameStr = fileName.substring(0, fileName.length() - 4);
        File result = new File(f.getParentFile(), newNameStr);
        if (f.renameTo(result)) {
            return result;
        }
        return f;
    }
}
