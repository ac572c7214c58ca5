package com.zalnetra.control.firewall.data.baseconfig;

import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>BaseConfigurationWriter</code> writes the information for
 * accessing the central server as tagged binary file.
 */
public final class BaseConfigurationWriter {
    private final TaggedBinaryFileWriter writer;

    public BaseConfigurationWriter(TaggedBinaryFileWriter writer) {
        this.writer = writer;
    }
    
    public BaseConfigurationWriter() {
        this(new TaggedBinaryFileWriter());
    }

    public void write(
            OutputStream out,
            long accountId,
            String deviceKey,
            byte[] pkcs1PublicKey,
            String server, boolean invalidDeviceKey) throws IOException {
        
        // Same magic number that BaseConfigurationParser expects.
        writer.open(out, TopTags.TF20);
        
        // The outer tag. The parser decodes flags, then the account id, from its start, so
        // this order must stay.
        writer.startTag(TopTags.TAG_BASECONFIGURATION, 0x01);
        
        int flags = 0;

        if (invalidDeviceKey) {
        	flags |= BaseConfigurationParser.FLAG_BASECONFIGURATION_INVALIDDEVICEKEY;
        }
        
        BinaryCoder.encodeUInt(writer.getBuffer(), flags);
        
        BinaryCoder.encodeULong(writer.getBuffer(), accountId);

        writer.addStringTag(BaseConfigurationParser.TAG_BASECONFIGURATION_DEVICEKEY, deviceKey);

        // A null key (one saved before PKCS#1 keys) writes no tag, as a null string does.
        if (pkcs1PublicKey != null) {
            writer.startTag(BaseConfigurationParser.TAG_BASECONFIGURATION_PKCS1PUBLICKEY, pkcs1PublicKey.length);
            writer.getBuffer().put(pkcs1PublicKey);
            writer.endTag(false);
        }

        writer.addStringTag(BaseConfigurationParser.TAG_BASECONFIGURATION_SERVER, server);

        // Closes the outer tag before the stream is closed.
        writer.endAllTags(true);
        writer.close();
    }

}
