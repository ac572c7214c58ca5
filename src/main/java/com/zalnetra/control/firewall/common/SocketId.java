package com.zalnetra.control.firewall.common;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The unique ID of a socket on a particular location in the device. The device is
 * identified by additional means. IPv6 is supported.
 */
public final class SocketId
{

    /**
     * ports keeps the source port in the low 16 bits and the destination port in the high 16. len
     * is the number of bytes of ip in use: 8 for IPv4, 32 for IPv6, and 0 until an address is set.
     */
    private int ports, len, hash, ipchk;

    /**
     * As long as we support IPv6, we need to write the largest IPv6 address here.
     */
    public final byte[] ip = new byte[32];

    public SocketId()
    {

    }

    /**
     * Tells whether this ID describes an IPv4 socket, as opposed to IPv6.
     *
     * @return {@code true} for IPv4.
     */
    public boolean isIPv4()
    {
        return this.len == 8;
    }

    /**
     * Tells whether this ID describes an IPv6 socket, as opposed to IPv4.
     *
     * @return {@code true} for IPv6.
     */
    public boolean isIPv6()
    {
        return this.len == 32;
    }

    /**
     * Creates a deep copy of this object.
     *
     * @return the deep copy.
     */
    public SocketId copy()
    {
        SocketId copy = new SocketId();
        System.arraycopy(this.ip, 0, copy.ip, 0, ip.length);
        copy.ports = this.ports;
        copy.len = this.len;
        copy.hash = this.hash;
        copy.ipchk = this.ipchk;
        return copy;
    }

    /**
     * Reads at an absolute offset and then restores the position, so the caller's buffer is left
     * where it was.
     */
    private void set(ByteBuffer data, int offset, int hlen)
    {
        int pos = data.position();
        ((Buffer) data).position(offset);
        // Packets carry the source before the destination. The source goes to the second half of
        // ip and the destination to the first, so a return packet's addresses can be copied out in
        // order.
        data.get(this.ip, hlen, hlen);
        data.get(this.ip, 0, hlen);
        this.len = hlen * 2;
        this.ipchk = 0;
        // Sum of the big-endian 16-bit words of both addresses, left unfolded for a TCP/UDP
        // pseudo-header checksum. It is at most 16 * 65535, so it cannot overflow, and swapping
        // the addresses does not change it.
        for (int i = 0; i < this.len; i += 2)
            this.ipchk += ((this.ip[i] & 0xff) << 8) | (this.ip[i + 1] & 0xff);
        ((Buffer) data).position(pos);
    }

    /**
     * Reads the source and the destination IPv4 addresses found at the offset; the
     * destination address is kept first, the source address follows.
     */
    public void setIPv4(ByteBuffer data, int offset)
    {
        set(data, offset, 4);
    }

    /**
     * Reads the source and the destination IPv6 addresses found at the offset; the
     * destination address is kept first, the source address follows.
     */
    public void setIPv6(ByteBuffer data, int offset)
    {
        set(data, offset, 16);
    }

    /**
     * Writes the destination and then the source address, i.e. the addresses of a return packet.
     */
    public void getReturnIPs(byte[] out, int offset)
    {
        for (int i = 0; i < len; i++)
            out[offset + i] = this.ip[i];
    }

    public void getReturnIPs(ByteBuffer out, int offset)
    {
        // Absolute puts, so the position of out does not move.
        for (int i = 0; i < len; i++)
            out.put(offset + i, this.ip[i]);
    }

    public int getAddressesPartialChecksum()
    {
        return this.ipchk;
    }

    public int getPortsPartialChecksum()
    {
        // An unfolded sum of at most 131070.
        return getSrcport() + getDstport();
    }

    public void getIPDst(byte[] out)
    {
        // Copies only the first half, the destination: 4 bytes for IPv4, 16 for IPv6.
        for (int i = 0, n = len / 2; i < n; i++)
            out[i] = this.ip[i];
    }

    /**
     * Assuming IPv4 ID, return the destination IPv4 address.
     * @return a packed IP address.
     */
    public int getIPv4Dst()
    {
        // Packs big-endian, e.g. bytes 10, 0, 0, 1 give 0x0A000001. On an IPv6 ID this is the
        // first 4 bytes of the destination.
        return ((this.ip[0] & 0xff) << 24) | ((this.ip[1] & 0xff) << 16) |
                ((this.ip[2] & 0xff) << 8) | (this.ip[3] & 0xff);
    }

    /**
     * Sets source and destination ports; the source port is kept in the low half.
     */
    public void setPorts(int src, int dst)
    {
        // The hash covers the addresses as they are now, so setPorts or setNoPorts must follow
        // setIPv4 or setIPv6; otherwise equals and hashCode use a stale hash. A destination port
        // above 0x7fff makes ports negative, which getDstport undoes with >>>.
        this.ports = (src & 0xffff) | (dst << 16);

        int hash = this.ports;
        for (int i = 0; i < len; i++)
            hash = hash * 19 + this.ip[i];
        this.hash = hash;
    }

    /**
     * Sets source and destination ports read in network byte order.
     */
    public void setPorts(ByteBuffer p, int offset)
    {
        // Absolute reads with the source port first, as in TCP and UDP headers; the buffer
        // position does not move.
        setPorts(((p.get(offset + 0) & 0xff) << 8) | (p.get(offset + 1) & 0xff),
                 ((p.get(offset + 2) & 0xff) << 8) | (p.get(offset + 3) & 0xff));
    }

    /**
     * Sets (source 0, destination 0).
     */
    public void setNoPorts()
    {
        setPorts(0, 0);
    }

    /**
     * Writes ports as (dst high, dst low, src high, src low).
     */
    public void getReturnPorts(byte[] out, int offset)
    {
        // In the return packet our destination port becomes the source, so it is written first.
        out[offset++] = (byte) (getDstport() >> 8);
        out[offset++] = (byte) (getDstport());
        out[offset++] = (byte) (getSrcport() >> 8);
        out[offset++] = (byte) (getSrcport());
    }

    public int getSrcport()
    {
        return this.ports & 0x0000ffff;
    }

    public int getDstport()
    {
        return (this.ports & 0xffff0000) >>> 16;
    }

    /**
     * Assuming, this instance is a default pointer to the remote destination,
     * provide its socket address.
     *
     * @return the destination address that is already set.
     */
    public InetSocketAddress getDestinationAddress()
    {
        if (getDstport() < 0) return null;
        byte[] dst = null;
        // Any other len, including 0 before an address is set, gives null.
        if (this.len == 8)
        {
            dst = new byte[4];
            System.arraycopy(this.ip, 0, dst, 0, 4);
        }
        else if (this.len == 32)
        {
            dst = new byte[16];
            System.arraycopy(this.ip, 0, dst, 0, 16);
        }
        if (dst == null) return null;
        try {
            return new InetSocketAddress(InetAddress.getByAddress(dst), getDstport());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public int hashCode()
    {
        return this.hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof SocketId)) return false;
        SocketId rhs = (SocketId) obj;
        if (this.hash != rhs.hash) return false;
        if ((this.ports != rhs.ports) || (this.len != rhs.len))
            return false;
        // Only the first len bytes are compared. Bytes past them may still hold an earlier, longer
        // address and are ignored here, in the hash and in output.
        for (int i = 0; i < len; i++)
            if (this.ip[i] != rhs.ip[i])
                return false;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SocketId[");
        // Prints the source (second half) first, then the destination.
        if (this.len == 8)
        {
            appendIPv4(sb, this.ip, 4);
            sb.append("/");
            sb.append(getSrcport());
            sb.append(" -> ");
            appendIPv4(sb, this.ip, 0);
            sb.append("/");
            sb.append(getDstport());
        }
        else if (this.len == 32)
        {
            appendIPv6(sb, this.ip, 16);
            sb.append("/");
            sb.append(getSrcport());
            sb.append(" -> ");
            appendIPv6(sb, this.ip, 0);
            sb.append("/");
            sb.append(getDstport());
        }
        else
        {
            for (int i = 0; i < this.len; i++)
            {
                if (i > 0) sb.append('_');
                sb.append(this.ip[i] & 0xff);
            }
            sb.append("/");
            sb.append(getSrcport());
            sb.append("/");
            sb.append(getDstport());
        }
        sb.append("]");
        return sb.toString();
    }

    private static void appendIPv4(StringBuilder sb, byte[] ip, int offset)
    {
        for (int i = 0; i < 4; i++)
        {
            if (i > 0) sb.append('.');
            sb.append(ip[offset + i] & 0xff);
        }
    }

    private static void appendIPv6(StringBuilder sb, byte[] ip, int offset)
    {
        for (int i = 0; i < 16; i += 2)
        {
            if (i > 0) sb.append(':');
            sb.append(Integer.toHexString(
                    ((ip[offset + i] & 0xff) << 8) | (ip[offset + i + 1] & 0xff)));
        }
    }
}
