/*
 * Pulls the base configuration out of a tagged binary stream. read clears every field and walks
 * the top-level tags. For the base configuration tag, it decodes the flags and account id from the
 * tag's own bytes, then reads the child tags into fields. The getters report what the most recent
 * read found.
 */
package com.zalnetra.control.firewall.data.baseconfig;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;

public final class BaseConfigurationParser {
    /**
     * These are the child tag ids and the flag bit; BaseConfigurationWriter writes using these
     * same constants.
     */
    static final int TAG_BASECONFIGURATION_DEVICEKEY = 0x01;
    static final int TAG_BASECONFIGURATION_PKCS1PUBLICKEY = 0x02;
    static final int TAG_BASECONFIGURATION_SERVER = 0x03;

    static final int FLAG_BASECONFIGURATION_INVALIDDEVICEKEY = 0x01;

    private int flags;
    private long accountId;
    private String deviceKey;
    private byte[] pkcs1PublicKey;
    private String server;

    public void read(InputStream in)
            throws InvalidTaggedBinaryFileException, IOException {
        read(null, in);
    }
    
    public void read(TaggedBinaryFilePullParser p, InputStream in)
            throws InvalidTaggedBinaryFileException, IOException {
        if (p==null) {
            p = new TaggedBinaryFilePullParser();
        }
        // Clearing the fields first keeps values from an earlier read out of this one; a child tag
        // that is absent leaves its field null.
        flags = 0;
        accountId = 0;
        deviceKey = null;
        pkcs1PublicKey = null;
        server = null;
        
        p.read(in, TopTags.TF20);

        for (int tt=p.next();tt!=TaggedBinaryFilePullParser.END_FILE;) {
            switch (tt) {
            case TaggedBinaryFilePullParser.START_TAG:
                // Only the base configuration tag is recognized. Any other tag is skipped whole.
                switch (p.getTagId()) {
                case TopTags.TAG_BASECONFIGURATION:
                    // The flags and then the account id must be decoded in the order the writer
                    // encoded them, before any child tag is read. A repeated base configuration
                    // tag overwrites only the values it carries.
                    flags = BinaryCoder.decodeUInt(p.getTagBuffer());
                    accountId = BinaryCoder.decodeULong(p.getTagBuffer());
                    parseBaseConfigurationTags(p);
                    break;
                }
                tt = p.nextSameLevelStart();
                break;
            default:
                tt = p.next();
            }
        }
    }

    private void parseBaseConfigurationTags(TaggedBinaryFilePullParser p) 
            throws InvalidTaggedBinaryFileException, IOException {
        
        // Stops at the first event that is not a child start tag; unknown child ids are ignored.
        for (int tt=p.next();tt==TaggedBinaryFilePullParser.START_TAG;tt=p.nextSameLevelStart()) {
            switch (p.getTagId()) {
            case TAG_BASECONFIGURATION_DEVICEKEY:
                deviceKey = p.decodeStringTag();
                break;
            case TAG_BASECONFIGURATION_PKCS1PUBLICKEY:
                // The key is whatever bytes remain in the tag buffer, copied into a new array.
                pkcs1PublicKey = new byte[p.getTagBuffer().remaining()];
                p.getTagBuffer().get(pkcs1PublicKey, 0, pkcs1PublicKey.length);
                break;
            case TAG_BASECONFIGURATION_SERVER:
                server = p.decodeStringTag();
                break;
            }
        }
    }

    public boolean isInvalidDeviceKey() {
		// For example, flags 0x03 has bit 0x01 set, so this returns true.
		return (flags & FLAG_BASECONFIGURATION_INVALIDDEVICEKEY)!=0;
	}
    
    public long getAccountId() {
        return accountId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public byte[] getPkcs1PublicKey() {
        return pkcs1PublicKey;
    }

    public String getServer() {
        return server;
    }
}
