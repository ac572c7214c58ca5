/*
 * Writes a text log of raw packets to a file descriptor. Each printOut call appends a timestamp
 * line, then a line holding "000000 " followed by the text IPTCPHelpers.printRawPacket makes from
 * the buffer. Output is buffered and flushed at the latest when close() closes the writer, which
 * happens before the descriptor itself is closed.
 */
package com.zalnetra.control.app.android.firewall;

import android.os.ParcelFileDescriptor;

import com.zalnetra.control.firewall.base.IPTCPHelpers;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

final class PacketDump {

    private final ParcelFileDescriptor pfd;
    private final String name;
    private final Writer out;
    private final SimpleDateFormat df;

    PacketDump(String name, ParcelFileDescriptor pfd) {
        this.df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
        this.out = new OutputStreamWriter(new BufferedOutputStream(fileOutputStream)); // flush on close
        this.name = name;
        this.pfd = pfd;
    }

    public String getFileName() {
        return this.name;
    }

    void printOut(ByteBuffer buffer) {
        String text = IPTCPHelpers.printRawPacket(buffer);
        // The lock keeps lines from concurrent callers together and also guards the
        // SimpleDateFormat, which is not thread-safe; write errors are ignored.
        synchronized (this.out) {
            try {
                out.write(df.format(new Date()) + "\n");
                out.write("000000 " + text + "\n");
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    void close() {
        try {
            this.out.close();
        } catch (IOException ioe) {
            // ignore
        }
        try {
            this.pfd.close();
        } catch (IOException ioe) {
            // ignore
        }
    }
}
