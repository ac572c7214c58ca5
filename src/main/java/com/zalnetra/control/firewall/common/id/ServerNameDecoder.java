/*
 * Reads a name stored as length-prefixed labels in a byte-array range, without copying the array.
 * set fixes the range and rewinds a label cursor. labelLength, peekLabel, copyLabel and nextString
 * look at the label under the cursor, and next or nextString move past it. equals and hashCode
 * compare names case-insensitively through ServerNameUtils.rfc1123.
 */
package com.zalnetra.control.firewall.common.id;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The <code>ServerNameDecoder</code> provides the decoding for fully
 * qualified domain names as used by the DNS (fragment of RFC 1035 4.1.3)
 * subsystem.
 * <p>
 * The name is stored as sequence of length and value pairs, with the
 * length stored in the first byte of each label.
 */
public final class ServerNameDecoder {
    /**
     * The array is kept by reference, so when a ServerNameEncoder passes in its buffer, later
     * changes to that buffer show through here.
     */
    private byte[] name;
    private int begin;
    private int end;

    /* --- Construction --- */

    public void set(final byte[] name, final int begin, final int length) {
        this.name = name;
        this.begin = begin;
        // end is exclusive, and the caller must keep begin..begin+length inside name, because
        // reads index straight into it.
        this.end = begin + length;
        reset();
    }

    public void set(final byte[] name) {
        set(name, 0, name.length);
    }

    /* --- Get information --- */

    public int length() {
        return end - begin;
    }

    public void putName(final ByteBuffer b) {
        b.put(this.name, begin, end - begin);
    }

    // Writes the labels in reverse order into the space following the current position.
    public void putDNSName(final ByteBuffer out) {
        // Each label's bytes keep their order, but the label order is reversed. For bytes
        // [1,'a',2,'b','c'] at position p, end0 starts at p+5, "a" goes to p+3 and "bc" to p,
        // giving [2,'b','c',1,'a'], and the position ends at p+5.
        int pos = out.position()+end;
        int end0 = pos-begin;
        
        for (int i=begin;i<end;) {
        	int labelLen = name[i]&0xFF;
        	end0 -= (labelLen+1);
        	((Buffer) out).position(end0);
        	out.put(name[i++]);
        	out.put(name, i, labelLen);
        	i += labelLen;
        }
        ((Buffer) out).position(pos-begin);
    }
    
    public byte[] copyName() {
        byte[] data = new byte[end - begin];
        System.arraycopy(this.name, this.begin, data, 0, end - begin);
        return data;
    }

    public void reset() {
        this.pos = this.begin;
    }

    public int labelLength() {
    	if (pos>=end) {
    		return -1;
    	}
    	return (name[pos]&0xFF);
    }
    
    public void next() {
    	if (pos>=end) {
    		return;
    	}
    	int len = name[pos++]&0xff;
    	// The label length is not checked against end, so pos can pass end; every cursor method
    	// tests pos>=end, so that reads as exhausted.
    	pos += len;
    }
    
    /**
     * Counts the leading bytes of the cursor label that match data, mapping only the label side
     * through rfc1123, and leaves the cursor in place. For label "WwX" and data "wwy" the count is
     * 2.
     */
    public int peekLabel(final byte[] data, final int data_off, final int data_len) {
    	int pos = this.pos;
    	if (pos>=end) {
    		return 0;
    	}
    	int labelLen = name[pos]&0xFF;
    	
    	int i;
    	
    	for (i=0, pos++;i<data_len && i<labelLen && pos<end;i++, pos++) {
    		if (ServerNameUtils.rfc1123(name[pos])!=data[data_off+i]) {
    			return i;
    		}
    	}
    	return i;
    }
    
    /**
     * Copies the length byte and the label and returns the count, which is label length + 1 unless
     * the range ends first; the cursor stays put.
     */
    public int copyLabel(final byte[] data, final int off) {
    	int pos = this.pos;
    	if (pos>=end) {
    		return 0;
    	}
    	int i;
    	int labelLen = (name[pos]&0xff)+1;
    	
    	for (i=0;i<labelLen && pos<end;i++) {
    		data[off+i] = name[pos++];
    	}
    	return i;
    }

    
    public String nextString() {
    	StringBuilder sb = new StringBuilder();

    	if (pos>=end) {
    		return null;
    	}
    	int labelLen = name[pos]&0xFF;

    	pos++;
        // When this returns null, the cursor has already moved past the length byte.
        if (pos + labelLen > end) { 
        	return null;
		}

        for (int i=0;i<labelLen;i++, pos++) {
            sb.append((char) (name[pos] & 0xFF));
        }
        return sb.toString();
    }
    
    private int pos;

    
    /**
     * The clone owns a copy of just the range, starting at index 0, and its cursor starts at the
     * first label.
     */
    public ServerNameDecoder fullClone() {
    	int len = end-begin;
    	byte[] data = new byte[len];
    	
    	for (int i=0;i<len;i++) {
    		data[i] = name[begin+i];
    	}
    	ServerNameDecoder clone = new ServerNameDecoder();
    	
    	clone.set(data, 0, len);
    	
    	return clone;
    }
    
    @Override
    public int hashCode() {
        int l = end - begin;
        // Mapped bytes keep this consistent with equals, so "WWW" and "www" get the same hash.
        int res = l;
        for (int i=begin;i<end;i++) {
        	res = 31 * res + ServerNameUtils.rfc1123(name[i]);
        }
        return res;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ServerNameDecoder)) {
            return false;
        }
        ServerNameDecoder that = (ServerNameDecoder) obj;
        if (end - begin != that.end - that.begin) return false;
        for (int i=begin, j=that.begin;i<end;i++, j++) {
            if (ServerNameUtils.rfc1123(this.name[i]) != ServerNameUtils.rfc1123(that.name[j])) {
                return false;
            }
        }
        return true;
    }

    /* --- Presentation --- */

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
        ServerNameUtils.printDNSName(sb, name, begin, end);
        return sb.toString();
    }

    public String toStringRFC1123() {
        StringBuilder sb = new StringBuilder();
        ServerNameUtils.printDNSNameRFC1123(sb, name, begin, end);
        return sb.toString();
    }

    public String toDisplayString() {
    	StringBuilder sb = new StringBuilder();
        ServerNameUtils.printDNSNameDisplay(sb, name, begin, end);
        return sb.toString();
    }

}
