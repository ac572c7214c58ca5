/*
 * Supplies the device key to ConfigurationManager from a cached BaseConfiguration that is reloaded
 * through DeviceKey when it looks stale.
 */
package com.zalnetra.control.app.android.config;

import android.content.Context;

import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;

public final class VPNDeviceKeySource implements ConfigurationManager.DeviceKeySource {

    private BaseConfiguration baseConfiguration = null;
    private final Context context;

    public VPNDeviceKeySource(final Context context) {
        this.context = context;
    }

    @Override
    public String getDeviceKey() {
        final BaseConfiguration baseConfiguration = getBaseConfiguration();
        return (baseConfiguration != null) ? baseConfiguration.getDeviceKey() : null;
    }

    public boolean isInvalidDeviceKey() {
        final BaseConfiguration config = getBaseConfiguration();
        // A missing configuration counts as an invalid key.
        return (config != null) ? config.isInvalidDeviceKey() : true;
    }

    private BaseConfiguration getBaseConfiguration() {
        // Reloads when nothing is cached or the cached one lacks a public key.
        if (baseConfiguration == null ||
                baseConfiguration.getPkcs1PublicKey() == null) {
            baseConfiguration = DeviceKey.load(context);
        }
        // Reloads again when the cached configuration is not from the store's latest file. A
        // configuration read from configuration.props has no file, so it fails this check and is
        // reloaded on every call.
        if (!DeviceKey.isBaseConfiguration(context, baseConfiguration)) {
            baseConfiguration = DeviceKey.load(context);
        }
        return baseConfiguration;
    }
}
