// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (push listener: incoming messages and connection state).
package com.aliyun.alink.linksdk.cmp.core.listener;

import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;

public interface IConnectNotifyListener {
    void onNotify(String connectId, String topic, AMessage message);

    boolean shouldHandle(String connectId, String topic);

    void onConnectStateChange(String connectId, ConnectState state);
}
