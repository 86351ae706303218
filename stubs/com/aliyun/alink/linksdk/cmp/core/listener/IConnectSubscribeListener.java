// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (result of a subscribe).
package com.aliyun.alink.linksdk.cmp.core.listener;

import com.aliyun.alink.linksdk.tools.AError;

public interface IConnectSubscribeListener {
    void onSuccess();

    void onFailure(AError error);
}
