/*
 * Holds a newest-version answer. With only getters, its fields get values by reflective binding
 * such as Gson's, and missing ints stay 0.
 */
package com.ixdalio.rx.network.app;

public class LatestVersion
{
    private String desc;
    private int build;
    private int min_build;
    private String version;
    private String download_url;

    public String getDesc() { return desc; }
    public int getBuild() { return build; }
    public int getMin_build() { return min_build; }
    public String getVersion() { return version; }
    public String getDownload_url() { return download_url; }
}
