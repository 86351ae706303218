// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (parameters for LinkKit.init).
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.dm.api.DeviceInfo;

public class LinkKitInitParams {
    public DeviceInfo deviceInfo;
    public IoTMqttClientConfig mqttClientConfig;
}
