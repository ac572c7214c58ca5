/*
 * Immutable record of an application's name, link, id, image link, vendor and description, set
 * once in the constructor and read through getters.
 */
package com.zalnetra.control.firewall.common;

public final class AppDescriptor {
    private final String name;
    private final String url;
    private final String appId;
    private final String imageUrl;
    private final String vendor;
    private final String description;

    public AppDescriptor(String name, String url, String appId, String imageUrl, String vendor, String description) {
        this.name = name;
        this.url = url;
        this.appId = appId;
        this.imageUrl = imageUrl;
        this.vendor = vendor;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVendor() {
        return vendor;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only name, url and appId appear in the text form.
     */
    @Override
    public String toString() {
        return "AppDescriptor [name=" + name + ", url=" + url + ", appId=" + appId + "]";
    }

}
