/*
 * Carries one decoded security block: its time, a securityBlocks count, the server id type and
 * bytes, and optional DPI block info.
 */
package com.zalnetra.control.firewall.data.status;

import com.zalnetra.control.firewall.common.DPIStatusBlock;

public final class SecurityBlock {

    public final long time;
    public final long securityBlocks;
    public final int type;
    public final byte[] serverId;
    /**
     * Null when the first format was used or when no recognised TLS block info child was present.
     */
    public final DPIStatusBlock blockInfo;

    public SecurityBlock(
        long time,
        long securityBlocks,
        int type,
        byte[] serverId,
        DPIStatusBlock blockInfo
    ) {

        this.time = time;
        this.securityBlocks = securityBlocks;
        this.type = type;
        this.serverId = serverId;
        this.blockInfo = blockInfo;
    }
}
