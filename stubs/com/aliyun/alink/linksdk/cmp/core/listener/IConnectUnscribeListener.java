// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (result of an unsubscribe).
package com.aliyun.alink.linksdk.cmp.core.listener;

import com.aliyun.alink.linksdk.tools.AError;

public interface IConnectUnscribeListener {
    void onSuccess();

    void onFailure(AError error);
}
