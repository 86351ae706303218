// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (device identity passed to LinkKit.init).
package com.aliyun.alink.dm.api;

public class DeviceInfo {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
}
