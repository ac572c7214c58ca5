/*
 * Holds the account id, device key, PKCS#1 public key bytes, server, invalid-key flag and source
 * file in final fields, and supplies the key as a ConfigurationManager.DeviceKeySource.
 */
package com.zalnetra.control.firewall.data.baseconfig;

import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;

import java.io.File;

/**
 * The <code>BaseConfiguration</code> holds all necessary information for
 * accessing the central server.
 */
public final class BaseConfiguration implements ConfigurationManager.DeviceKeySource {
    private final File file;
    private final boolean invalidDeviceKey;
    private final long accountId;
    private final String deviceKey;
    private final byte[] pkcs1PublicKey;
    private final String server;

    public BaseConfiguration(
            File file,
            long accountId,
            String deviceKey,
            byte[] pkcs1PublicKey,
            String server,
            boolean invalidDeviceKey) {
        this.file = file;
        this.accountId = accountId;
        this.deviceKey = deviceKey;
        this.pkcs1PublicKey = pkcs1PublicKey;
        this.server = server;
        this.invalidDeviceKey = invalidDeviceKey;
    }
    
    public BaseConfiguration(String deviceKey) {
    	// In the key-only form, the file, public key and server are null, the account id is -1 and
    	// the key counts as valid.
    	this(null, -1, deviceKey, null, null, false);
    }

    public File getFile() {
		return file;
	}
    
    public boolean isInvalidDeviceKey() {
		return invalidDeviceKey;
	}
    
    public long getAccountId() {
        return accountId;
    }
    
    @Override
    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * Returns the stored array itself, so a caller who changes it changes this object too.
     */
    public byte[] getPkcs1PublicKey() {
        return pkcs1PublicKey;
    }

    public String getServer() {
        return server;
    }
}
