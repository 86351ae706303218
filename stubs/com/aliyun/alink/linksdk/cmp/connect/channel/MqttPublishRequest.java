// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (an MQTT publish request; payloadObj is a String or a byte[]).
package com.aliyun.alink.linksdk.cmp.connect.channel;

import com.aliyun.alink.linksdk.cmp.core.base.ARequest;

public class MqttPublishRequest extends ARequest {
    public String topic;
    public int qos;
    public Object payloadObj;
}
