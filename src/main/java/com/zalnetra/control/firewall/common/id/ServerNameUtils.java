/*
 * Static helpers that print length-prefixed label names as dotted text and fold bytes into the
 * form used for comparing names.
 */
package com.zalnetra.control.firewall.common.id;

public class ServerNameUtils {
    public static void printDNSName(final StringBuilder sb,
            final byte[] name, int i, int endi) {
    	boolean delimiterWritten = false;
    	while (i<endi) {
    		if (delimiterWritten) {
                sb.append('.');
            } else {
            	delimiterWritten = true;
            }
        	int len = name[i++]&0xff;
        	// A 255 length byte has no label bytes after it and is skipped, but the dot before it
        	// has already been written.
        	if (len==255) {
        		continue;
        	}
        	if (i+len>endi) {
        		return;
        	}
        	for (int j=0;j<len;j++, i++) {
        		sb.append((char) (name[i]&0xFF));
        	}
        }
    }

    public static void printDNSNameRFC1123(final StringBuilder sb,
            final byte[] name, int i, int endi) {
    	boolean delimiterWritten = false;
    	while (i<endi) {
    		if (delimiterWritten) {
                sb.append('.');
            } else {
            	delimiterWritten = true;
            }
        	int len = name[i++]&0xff;
        	if (i+len>endi) {
        		return;
        	}
        	for (int j=0;j<len;j++, i++) {
        		sb.append((char) (rfc1123(name[i])&0xFF));
        	}
        }
    }

    public static void printDNSNameDisplay(final StringBuilder sb,
            final byte[] name, int i, int endi) {
    	if (i>=endi) {
    		return;
    	}
		int len = name[i]&0xFF;
		if (len==255) {
			i++;
		}
		printDNSNameDisplay0(sb, name, i, endi);
	}

    /**
     * Prints the following labels first, so [1,'a',2,'b','c'] comes out as "bc.a"; the recursion
     * goes one level per label.
     */
    public static void printDNSNameDisplay0(final StringBuilder sb,
            final byte[] name, int i, int endi) {
    	if (i>=endi) {
    		return;
    	}
    	int startStr = i;
    	int nextpos = i;

    	int len = name[startStr]&0xFF;
		nextpos = startStr+1+len;

		// the following labels are printed first, giving the reversed order
		if (nextpos<endi) {
			// Calling printDNSNameDisplay here also skips a 255 byte at the start of each later
			// label.
			printDNSNameDisplay(sb, name, nextpos, endi);
			sb.append('.');
		}

    	if (nextpos>endi) {
    		return;
    	}
    	startStr++;
		for (i=0;i<len;i++, startStr++) {
			sb.append((char) (name[startStr]&0xFF));
        }
	}

    /**
     * Lower-case letters, digits, '-' and '_' pass through unchanged, upper-case letters fold to
     * lower-case, and every other byte becomes '@', so any two such bytes compare equal.
     */
    public static byte rfc1123(final byte b) {
        if ((b >= 'a' && b <= 'z') ||
            (b >= '0' && b <= '9')) {
            return b;
        }
        if ((b >= 'A' && b <= 'Z')) {
            return (byte) ('a' + (b - 'A'));
        }
        if ((b == '-') || (b == '_')) {
            return b;
        }
        return '@';
    }

}
