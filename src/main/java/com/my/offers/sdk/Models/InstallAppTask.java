/*
 * Pairs an app package name with a start timestamp under Gson key names, and compares two such
 * records by value.
 */
package com.my.offers.sdk.Models;

import com.google.gson.annotations.SerializedName;

public class InstallAppTask {
    @SerializedName("packageName")
    public String packageName;
    @SerializedName("startTimestamp")
    public long startTimestamp;

    public InstallAppTask(String packageName, long startTimestamp) {
        this.packageName = packageName;
        this.startTimestamp = startTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both package name and timestamp match; null or any other type gives
        // false.
        if (o != null && o instanceof InstallAppTask) {
            InstallAppTask other = (InstallAppTask) o;
            if (other.packageName.equals(this.packageName) &&
                    other.startTimestamp == this.startTimestamp) {
                return true;
            }
        }
        return false;
    }
}
