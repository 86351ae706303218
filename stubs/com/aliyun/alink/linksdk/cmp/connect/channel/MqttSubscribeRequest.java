// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (an MQTT subscribe or unsubscribe request).
package com.aliyun.alink.linksdk.cmp.connect.channel;

import com.aliyun.alink.linksdk.cmp.core.base.ARequest;

public class MqttSubscribeRequest extends ARequest {
    public String topic;
    public boolean isSubscribe;
}
