// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (MQTT connection settings; receiveOfflineMsg maps to Paho cleanSession = !receiveOfflineMsg).
package com.aliyun.alink.linkkit.api;

public class IoTMqttClientConfig {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
    public boolean receiveOfflineMsg;
}
