/*
 * Selects directory entries named as prefix, dot, sixteen characters, dot, suffix, and the
 * constructor sorts the matching names.
 */
package com.zalnetra.control.firewall.data.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Maintain a transmit file store.  
 *
 */
public final class TxFileStore {
	private static final class TxFileStoreFilter implements FilenameFilter {
		private final String prefix;
		private final String suffix;
		private final int nameLength;
		
		TxFileStoreFilter(final String prefix, final String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
			// For prefix "tx" and suffix "dat" this is 2 + 1 + 16 + 1 + 3 = 23.
			nameLength = prefix.length() + 1 + 16 + 1 + suffix.length();
		}
		
		@Override
		public boolean accept(final File dir, final String name) {
			boolean result = true;
			
			if (name.length() != nameLength) {
				result = false;
			}
			else if (!name.startsWith(prefix)) {
				result = false;
			}
			else if (name.charAt(prefix.length()) != '.') {
				result = false;
			}
			else if (!name.endsWith(suffix)) {
				result = false;
			}
			else if (name.charAt(nameLength - suffix.length() - 1) != '.') {
				result = false;
			}
			
			return result;			
		}
		
	}

	
	public TxFileStore(final File dir, final String prefix, final String suffix) {
		// The filter drops every name whose length or dots do not fit.
		Arrays.sort(dir.list(new TxFileStoreFilter(prefix, suffix)));
	}
}
